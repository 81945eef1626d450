package ixvilor.movil.simdia;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * TextView that shows a date as year-MM-dd text and opens a date dialog when tapped, writing the
 * chosen date back into itself.
 */
public class DateDisplayPicker extends TextView implements
		DatePickerDialog.OnDateSetListener {
	private Context context;

	// constructors
	public DateDisplayPicker(Context context) {
		super(context);
		this.context = context;
		setupClickListener();
	}

	public DateDisplayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupClickListener();
	}

	public DateDisplayPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupClickListener();
	}

	// Listener to bring up date picker
	private void setupClickListener() {
		this.setOnClickListener(new PickerClickListener(this));
	}

	// Create and display the dialog
	final void showDatePicker() {
		DatePickerDialog dialog = null;
		Calendar calendar = Calendar.getInstance();
		String[] myDate = null;

		// Empty text opens the dialog on today's date; otherwise the text is split on "-" and read
		// as year, month and day. Text that does not read so also opens it on today's date.
		if (this.getText().toString().compareTo("") == 0) {

			dialog = new DatePickerDialog(context, this, calendar
					.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
					.get(Calendar.DAY_OF_MONTH));

		} else {
			try {
				myDate = this.getText().toString().split("-");
				int myYear = Integer.valueOf(myDate[0]);
				// The text holds months 1–12, but the dialog expects 0–11.
				int myMonth = Integer.valueOf(myDate[1]) - 1;
				int myDay = Integer.valueOf(myDate[2]);
				dialog = new DatePickerDialog(context, this, myYear, myMonth,
						myDay);
			} catch (Exception ex) {
				ex.printStackTrace();
				dialog = new DatePickerDialog(context, this, calendar
						.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
						.get(Calendar.DAY_OF_MONTH));
			}
		}
		dialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is 0-based, so values below 9 (months 1–9) get a leading zero: 8 prints "09"
		// and 9 prints "10".
		this.setText(String.format("%s-%s-%s", year,
				monthOfYear < 9 ? "0" + (monthOfYear + 1) : (monthOfYear + 1),
				dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));

	}
}

/*
 * Checks the mostrar screen opened from the optRevisar menu entry, over the seeded traps and three
 * captures dated 2026-12-01 to 2026-12-03. Each table is read back as the HTML last loaded into
 * the WebView, and its rows are counted by their row classes. The tests cover the catalog spinner
 * switching tables, the date filter of fnGenerar and the date pickers behind the date fields.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MostrarTest {
	mostrar activity;

	@Before
	public void start() {
		setImei("356938035643809");
		seedTraps();
		seedCapture("2026-12-01", 1);
		seedCapture("2026-12-02", 2);
		seedCapture("2026-12-03", 0);
		activity = Robolectric.buildActivity(mostrar.class, fromMenu(R.id.optRevisar)).setup().get();
		idle();
	}

	String html() {
		// Reads the HTML through the WebView shadow, which keeps the last loadDataWithBaseURL
		// call.
		return shadowOf((WebView) activity.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	static int rows(String html) {
		// Only data rows carry a class, so splitting on it gives one piece more than there are
		// rows: three rows give four pieces, hence 3.
		return html.split("<tr class=").length - 1;
	}

	@Test
	public void spinnerShowsCapturesTrapsAndPhenologies() {
		String html = html();
		assertEquals(3, rows(html));
		// The opening capture table alternates row classes and gives each status cell its c_
		// class, as buildHtml does for a highlighted column.
		assertTrue(html.contains("<tr class='par'><td>2</td><td>2</td>"));
		assertTrue(html.contains("<td class='c_Enviado'>Enviado</td>"));
		assertTrue(html.contains("<td class='c_Por_enviar'>Por enviar</td>"));
		assertTrue(html.contains("<td class='c_Eliminado'>Eliminado</td>"));
		// The date fields show only for captures and start at the earliest and latest capture
		// dates.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.divFechas).getVisibility());
		assertEquals("2026-12-01", text(activity, R.id.txtInicio));
		assertEquals("2026-12-03", text(activity, R.id.txtFin));

		Spinner spinner = activity.findViewById(R.id.cboTablas);
		// Entry 1 shows the trap table and hides the dates; entry 2 shows the phenologies.
		spinner.setSelection(1);
		idle();
		assertEquals(4, rows(html()));
		assertTrue(html().contains("Trampa Lejana"));
		assertEquals(View.GONE, activity.findViewById(R.id.divFechas).getVisibility());
		spinner.setSelection(2);
		idle();
		assertEquals(6, rows(html()));
		assertTrue(html().contains("BROTACIÓN"));
	}

	@Test
	public void generarFiltersCapturesByDate() {
		((TextView) activity.findViewById(R.id.txtInicio)).setText("2026-12-02");
		// The generated table keeps the captures from 2026-12-02 on and has no # column.
		activity.fnGenerar(null);
		assertEquals(2, rows(html()));
		assertFalse(html().contains("<th>#</th>"));

		((TextView) activity.findViewById(R.id.txtFin)).setText("2026-12-01");
		// An end before the start is refused with validateDateRange's toast, and the last table
		// stays.
		activity.fnGenerar(null);
		assertEquals("Rango de fechas no válido", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(html()));
	}

	@Test
	public void datePickerOpensOnTheShownDateAndWritesTheChosenOne() {
		TextView start = activity.findViewById(R.id.txtInicio);
		start.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2026, dialog.getDatePicker().getYear());
		// DatePicker months count from 0, so 11 is December.
		assertEquals(11, dialog.getDatePicker().getMonth());
		assertEquals(1, dialog.getDatePicker().getDayOfMonth());
		dialog.updateDate(2027, 0, 5);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		// The chosen date is written back zero-padded as yyyy-MM-dd.
		assertEquals("2027-01-05", start.getText().toString());

		// Text that is no date opens the dialog on today's date.
		start.setText("5 de enero");
		start.performClick();
		dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), dialog.getDatePicker().getYear());
	}
}

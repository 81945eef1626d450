/*
 * Forwards a click on any view to the date picker it was built with, which opens its dialog.
 */
package ixvilor.movil.simdia;

import android.view.View;

class PickerClickListener implements View.OnClickListener {
	final DateDisplayPicker picker;

	PickerClickListener(DateDisplayPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(View v) {
		this.picker.showDatePicker();
	}
}

/*
 * Opens the records for a tapped row of the nearby-points list. The location id is read from
 * column 0 of the activity's grid at that position.
 */
package ixvilor.movil.simdia;

import android.view.View;
import android.widget.AdapterView;

class SeleccionItemClickListener implements AdapterView.OnItemClickListener {
	final SeleccionLocationListener owner;

	SeleccionItemClickListener(SeleccionLocationListener owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.activity.openRecordsForLocation(Integer
				.valueOf(owner.activity.grid[position][0]));
	}
}

/*
 * Reloads mostrar's web view whenever the spinner selection changes. The selected item's text goes
 * to queryByOption, and the returned HTML is shown. Clearing the selection does nothing.
 */
package ixvilor.movil.simdia;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	final mostrar owner;

	SpinnerSelectionListener(mostrar owner) {
		this.owner = owner;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Set page according to the selected item
			owner.showHtml(owner.webView, owner.queryByOption(owner.spinner
					.getSelectedItem().toString()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}

/*
 * Responds to location updates for the seleccion screen. While is_GPS is set, each fix is
 * displayed and its coordinates and accuracy are written into AppConfig.values. Those values are
 * then read back to query nearby traps, which are listed on screen. Tapping a listed row goes
 * through SeleccionItemClickListener, which reads the grid built here. Losing the provider clears
 * the flags, resets the accuracy to 10000 and clears the fields. Enabling it sets is_GPS again, so
 * the next fix is processed.
 */
package ixvilor.movil.simdia;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

//Define a listener that responds to location updates
public class SeleccionLocationListener implements LocationListener {

	final seleccion activity;

	public SeleccionLocationListener(seleccion activity) {
		this.activity = activity;
	}

	// obtiene lat y lon y busca los puntos cercanos
	@Override
	public void onLocationChanged(Location loc) {
		// While is_GPS is false, a fix only shows the GPS message.
		try {
			if (activity.is_GPS) {
				TextView txtLatitud = (TextView) activity.findViewById(R.id.txtLat);
				TextView txtLongitud = (TextView) activity.findViewById(R.id.txtLon);
				TextView txtAccuracy = (TextView) activity.findViewById(R.id.txtAcc);
				txtLatitud.setText(String
						.valueOf(activity.coordinateFormat.format(loc.getLatitude())));
				txtLongitud.setText(String
						.valueOf(activity.coordinateFormat.format(loc.getLongitude())));
				txtAccuracy.setText(String
						.valueOf(activity.coordinateFormat.format(loc.getAccuracy())));
				activity.cur_accuracy = loc.getAccuracy();
				activity.actualizaAccuracy();

				// The trap query below reads latitude and longitude back from these entries, so
				// they must be written first. A key missing from AppConfig.columns makes indexOf
				// return -1. The write then throws, and the catch skips the rest of this fix.
				AppConfig.values[Arrays.asList(AppConfig.columns)
						.indexOf(activity.col_longitud)] = String.valueOf(loc
						.getLongitude());
				AppConfig.values[Arrays.asList(AppConfig.columns)
						.indexOf(activity.col_latitud)] = String.valueOf(loc
						.getLatitude());

				AppConfig.values[Arrays.asList(AppConfig.columns)
						.indexOf(activity.col_accuracy)] = String.valueOf(loc
						.getAccuracy());

				Cursor cursor = activity.dbHelper.getNearbyTraps(
						Double.valueOf(AppConfig.values[Arrays.asList(
								AppConfig.columns).indexOf(
								activity.col_latitud)]),
						Double.valueOf(AppConfig.values[Arrays.asList(
								AppConfig.columns).indexOf(
								activity.col_longitud)]));

				activity.lpuntos = (ListView) activity
						.findViewById(R.id.listPoints);
				// An empty result clears the list adapter. A non-empty cursor goes to
				// showNearbyList, which returns the grid that the item listener indexes by row
				// position.
				if (cursor.moveToFirst()) {
					activity.grid = null;
					// Longitude is passed before latitude here, while getNearbyTraps above takes
					// latitude first.
					activity.grid = activity.helper.showNearbyList(cursor,
							activity.lpuntos, Float.valueOf(AppConfig.values[Arrays
											.asList(AppConfig.columns)
											.indexOf(activity.col_longitud)]),
									Float.valueOf(AppConfig.values[Arrays
									                                   .asList(AppConfig.columns)
									                                   .indexOf(activity.col_latitud)]));
					// A new click listener is attached on every fix that has results. It reads
					// activity.grid only at click time, so it always sees the latest list.
					activity.lpuntos.setOnItemClickListener(new SeleccionItemClickListener(this));
				} else {
					activity.lpuntos.setAdapter(null);
					cursor.close();
				}
			} else {
				activity.helper.setTextToViews(
						activity.getString(R.string.msg_GPS_activado));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		activity.helper.showToast(
				activity.getString(R.string.msg_habilitar_GPS));
		activity.helper.setTextToViews(
				activity.getString(R.string.msg_habilitar_GPS),
				activity.infoLabel);
		activity.is_GPS = false;
		activity.listo = false;
		activity.cur_accuracy = 10000;
		activity.setStateProcessing(false);
		activity.borraCampos();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// listo is cleared on enabling as well as on disabling.
		activity.listo = false;
		activity.is_GPS = true;
		activity.helper.showToast(
				activity.getString(R.string.msg_GPS_activado));
		activity.helper.setTextToViews(
				activity.getString(R.string.msg_GPS_activado),
				activity.infoLabel);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

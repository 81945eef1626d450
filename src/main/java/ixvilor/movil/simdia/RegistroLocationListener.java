package ixvilor.movil.simdia;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

public class RegistroLocationListener implements LocationListener {

	final registro activity;

	public RegistroLocationListener(registro activity) {
		this.activity = activity;
	}

	/**
	 * Each fix sets the flags and shows the coordinates and accuracy. It also stores them in
	 * AppConfig.values under the activity's keys.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		try {
			activity.isGPSEnabled = true;
			activity.locationFound = true;
			TextView txtLatitud = (TextView) activity.findViewById(R.id.txtLat);
			TextView txtLongitud = (TextView) activity.findViewById(R.id.txtLon);
			TextView txtAccuracy = (TextView) activity.findViewById(R.id.txtAcc);
			txtLatitud.setText(String
					.valueOf(activity.decimalFormat.format(loc.getLatitude())));
			txtLongitud.setText(String
					.valueOf(activity.decimalFormat.format(loc.getLongitude())));
			txtAccuracy.setText(String
					.valueOf(activity.decimalFormat.format(loc.getAccuracy())));
			// The reported accuracy is stored before updatePrecision reads it.
			activity.currentAccuracy = loc.getAccuracy();
			activity.updatePrecision();
			// A key missing from columns makes indexOf return -1. The resulting exception is
			// caught, and the remaining steps, including the distance update, are skipped.
			AppConfig.values[Arrays.asList(AppConfig.columns)
					.indexOf(activity.latKey)] = String.valueOf(loc
					.getLatitude());
			AppConfig.values[Arrays.asList(AppConfig.columns)
					.indexOf(activity.lonKey)] = String.valueOf(loc
					.getLongitude());
			AppConfig.values[Arrays.asList(AppConfig.columns)
					.indexOf(activity.accuracyKey)] = String.valueOf(loc
					.getAccuracy());

			// check distance to the trap
			if (activity.qrLoaded) {
				activity.updateDistance(activity.txtVal4View);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Losing the provider clears the coordinates and flags, disables the form and resets the
	 * accuracy to 10000.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		activity.helper.showToast(
				activity.getString(R.string.msg_habilitar_GPS));
		activity.helper.setTextToViews(
				activity.getString(R.string.msg_habilitar_GPS),
				activity.lblOrigenData, activity.lblPosData);
		activity.isGPSEnabled = false;
		activity.locationFound = false;
		activity.currentAccuracy = 10000;
		activity.precisionOk = false;
		activity.setFormEnabled(false);
		activity.clearCoords();
	}

	@Override
	public void onProviderEnabled(String provider) {
		activity.precisionOk = false;
		activity.isGPSEnabled = true;
		activity.helper.showToast(activity.getString(R.string.msg_GPS_activado));
		if (activity.qrLoaded) {
			if (activity.precisionOk) {
				activity.helper.setTextToViews("",
						activity.lblOrigenData, activity.lblPosData);
				activity.setFormEnabled(true);
			} else {
				activity.helper.setTextToViews(
						activity.getString(R.string.edo_esperando_precision),
						activity.lblOrigenData,
						activity.lblPosData);
				activity.setFormEnabled(false);
			}
		} else {
			// Until a QR code is read, the form stays disabled and the user is asked to read one.
			activity.helper.setTextToViews(
					activity.getString(R.string.msg_esperando_lectura_QR),
					activity.lblOrigenData,
					activity.lblPosData);
			activity.setFormEnabled(false);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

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
	 * AppConfig.menuValues under the activity's keys.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		try {
			activity.gpsEnabled = true;
			activity.positionReceived = true;
			TextView txtLatitud = (TextView) activity.findViewById(R.id.txtLat);
			TextView txtLongitud = (TextView) activity.findViewById(R.id.txtLon);
			TextView txtAccuracy = (TextView) activity.findViewById(R.id.txtAcc);
			txtLatitud.setText(String
					.valueOf(activity.coordFormat.format(loc.getLatitude())));
			txtLongitud.setText(String
					.valueOf(activity.coordFormat.format(loc.getLongitude())));
			txtAccuracy.setText(String
					.valueOf(activity.coordFormat.format(loc.getAccuracy())));
			// The reported accuracy becomes the precision limit before updatePrecision reads it.
			activity.precisionLimit = loc.getAccuracy();
			activity.updatePrecision();
			// A key missing from menuNames makes indexOf return -1. The resulting exception is
			// caught, and the remaining steps, including the distance update, are skipped.
			AppConfig.menuValues[Arrays.asList(AppConfig.menuNames)
					.indexOf(activity.latKey)] = String.valueOf(loc
					.getLatitude());
			AppConfig.menuValues[Arrays.asList(AppConfig.menuNames)
					.indexOf(activity.lonKey)] = String.valueOf(loc
					.getLongitude());
			AppConfig.menuValues[Arrays.asList(AppConfig.menuNames)
					.indexOf(activity.accKey)] = String.valueOf(loc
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
	 * precision limit to 10000.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		activity.helper.showToast(
				activity.getString(R.string.msg_habilitar_GPS));
		activity.helper.setTextToViews(
				activity.getString(R.string.msg_habilitar_GPS),
				activity.infoTopView, activity.infoBottomView);
		activity.gpsEnabled = false;
		activity.positionReceived = false;
		activity.precisionLimit = 10000;
		activity.precisionOk = false;
		activity.setFormEnabled(false);
		activity.clearCoords();
	}

	@Override
	public void onProviderEnabled(String provider) {
		activity.precisionOk = false;
		activity.gpsEnabled = true;
		activity.helper.showToast(activity.getString(R.string.msg_GPS_activado));
		if (activity.qrLoaded) {
			if (activity.precisionOk) {
				activity.helper.setTextToViews("",
						activity.infoTopView, activity.infoBottomView);
				activity.setFormEnabled(true);
			} else {
				activity.helper.setTextToViews(
						activity.getString(R.string.edo_esperando_precision),
						activity.infoTopView,
						activity.infoBottomView);
				activity.setFormEnabled(false);
			}
		} else {
			// Until a QR code is read, the form stays disabled and the user is asked to read one.
			activity.helper.setTextToViews(
					activity.getString(R.string.msg_esperando_lectura_QR),
					activity.infoTopView,
					activity.infoBottomView);
			activity.setFormEnabled(false);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

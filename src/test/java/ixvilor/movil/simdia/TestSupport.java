/*
 * Shared Robolectric set-up for the screen tests. It sets the device IMEI and GPS state through
 * shadows of the system services, writes traps and captures straight into db_SIMDIA, feeds
 * location fixes, and opens a screen through the seleccion launcher's menu. Each helper that makes
 * the app post work idles the main looper before it returns.
 */
package ixvilor.movil.simdia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Device and data set-up shared by the screen tests. */
final class TestSupport {
	/** The fix the traps below are placed around. */
	static final double LAT = 29.08, LON = -110.95;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setImei(String imei) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static SQLiteDatabase db() {
		// Each call opens a new helper on db_SIMDIA at version 10; SubirDatosTest reads this same
		// file back byte for byte.
		return new DatabaseHelper(app(), "db_SIMDIA", null, 10).getWritableDatabase();
	}

	/** Traps 1 (100 m north) and 2 (about 146 m east) inside the 200 m box, 3 outside, 4 inactive. */
	static void seedTraps() {
		// At about 111 320 m per degree, 0.0009 degrees of latitude is about 100 m. 0.0015 degrees
		// of longitude times cos 29.08° (0.874) is about 146 m. Trap 3's 0.003 is about 334 m, and
		// trap 4 would be about 56 m away but has status 0.
		Object[][] traps = { { 1, "Trampa Norte", 1, LAT + 0.0009, LON, "Campo 1" },
				{ 2, "Trampa Este", 1, LAT, LON + 0.0015, "Campo 2" },
				{ 3, "Trampa Lejana", 1, LAT + 0.003, LON, "Campo 3" },
				{ 4, "Trampa Retirada", 0, LAT + 0.0005, LON, "Campo 1" } };
		for (Object[] trap : traps) {
			// Values bind in order to id, name, status, y (the latitude), x (the longitude) and
			// campo.
			db().execSQL("INSERT INTO trampas (id, name, status, y, x, campo) VALUES (?, ?, ?, ?, ?, ?)", trap);
		}
	}

	static void seedCapture(String fecha, int status) {
		// Every capture is for trap 1 at LAT/LON with imei '1', and fechaHora is 10:00 of that
		// day, for example 2026-12-01 10:00:00.
		db().execSQL("INSERT INTO capturas (imei, fecha, fechaHora, longitud, latitud, accuracy, status,"
				+ " trampa_id, captura, fenologia_id, instalada) VALUES ('1', ?, ?, ?, ?, 5, ?, 1, 7, 239, 1)",
				new Object[] { fecha, fecha + " 10:00:00", LON, LAT, status });
	}

	static void fix(double lat, double lon, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(loc);
		// Lets listeners that are handed the fix through the main looper run before the caller
		// asserts.
		idle();
	}

	static void setGps(boolean enabled) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher, picks the menu item and answers the intent of the screen it opens. */
	static Intent fromMenu(int item) {
		seleccion home = Robolectric.buildActivity(seleccion.class).setup().get();
		idle();
		shadowOf(home).clickMenuItem(item);
		// This is null if the click started no activity, and the caller's buildActivity then gets
		// null.
		return shadowOf(home).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		// Throws if the id is not in the layout or the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

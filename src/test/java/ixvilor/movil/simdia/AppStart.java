/*
 * Runs the launcher screen under Robolectric the way a device would reach it. The web service is
 * started and an IMEI set, then the activity the launcher intent resolves to is created and one
 * GPS fix is delivered. Finally the screen's labels, coordinates and list items are printed. The
 * IMEI can be overridden with -Dimei, like the coordinates.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/**
 * The start, left out of the test run: does the host's part for the launcher screen (a device
 * IMEI, one GPS fix at -Dlat and -Dlon, the web service stand-in of stubs/) and prints what the
 * screen then shows.
 * mvn -B test -Dtest=AppStart -Dlat=29.08 -Dlon=-110.95
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		WebService.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		// Resolving from the manifest, instead of naming a class, makes the run follow whatever
		// activity the launcher entry points to.
		ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
		// Set before setup, since the start screen reads it while it is created.
		setImei(System.getProperty("imei", "356938035643809"));
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// The fix comes after setup so the screen has already registered its location listener;
		// the accuracy is 5 m.
		fix(Double.parseDouble(System.getProperty("lat", String.valueOf(LAT))),
				Double.parseDouble(System.getProperty("lon", String.valueOf(LON))), 5);

		System.out.println("== " + launcher.activityInfo.name);
		System.out.println(text(activity, R.id.lblInfoTop));
		System.out.println(text(activity, R.id.lblUbicInfo));
		System.out.println(text(activity, R.id.txtLat) + ", " + text(activity, R.id.txtLon) + " (" + text(activity, R.id.txtAcc) + " m)");
		ListView list = activity.findViewById(R.id.listPoints);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}

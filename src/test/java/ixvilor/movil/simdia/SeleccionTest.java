/*
 * Covers the seleccion start screen from its creation, beginning with the trap sync from the web
 * service and the list of nearby traps after a GPS fix. It checks the two ways into registro: a
 * tapped list item with method list, and a scanned QR with method qr. It also covers the fallback
 * to a store search when no scanner app resolves, GPS provider switching, and the sync and exit
 * menu entries. A fresh screen is built before each test with the service running and an IMEI set.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Process;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class SeleccionTest {
	seleccion activity;

	/** The trap table starts empty, so the start syncs it from the web service (stubs/datos.tsv). */
	@Before
	public void start() throws Exception {
		// The service must run before setup, because the screen syncs the trap table while it
		// starts.
		WebService.start();
		setImei("356938035643809");
		activity = Robolectric.buildActivity(seleccion.class).setup().get();
	}

	@Test
	public void startSyncsTheTrapsAndShowsActiveOnesAndQrPrompt() {
		// The label counts 5 active traps although the sync writes 6 rows, and exactly one
		// location listener is registered.
		assertEquals("Trampas activas: 5", text(activity, R.id.lblUbicInfo));
		assertEquals(activity.getString(R.string.msg_esperando_lectura_QR2), text(activity, R.id.lblInfoTop));
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void startWithoutImeiFinishes() {
		// Without an IMEI the screen ends itself during start.
		setImei(null);
		assertTrue(Robolectric.buildActivity(seleccion.class).setup().get().isFinishing());
	}

	@Test
	public void gpsFixListsTrapsInsideTheBoxWithTheirDistance() {
		fix(LAT, LON, 5);
		assertEquals("29.08", text(activity, R.id.txtLat));
		assertEquals("-110.95", text(activity, R.id.txtLon));
		assertEquals("5", text(activity, R.id.txtAcc));
		// listo turns true on a 5 m fix and false again on a 50 m one.
		assertTrue(activity.listo);
		ListView list = activity.findViewById(R.id.listPoints);
		// Four traps fall inside the search box. Item 0 reads name - distance, and its grid row
		// holds id 1.
		assertEquals(4, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().matches("Trampa Norte - 99[.,]\\d+ m"));
		assertEquals("1", activity.grid[0][0]);

		fix(LAT, LON, 50);
		assertFalse(activity.listo);
	}

	@Test
	public void tapOnListedTrapOpensItsRecord() {
		fix(LAT, LON, 5);
		ListView list = activity.findViewById(R.id.listPoints);
		// Position 1 opens registro with grid[1][0] as id_ubic, which is why showNearbyList
		// returns the grid in list order.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("list", intent.getStringExtra("method"));
		assertEquals(Integer.parseInt(activity.grid[1][0]), intent.getIntExtra("id_ubic", 0));

		registro record = Robolectric.buildActivity(registro.class, intent).setup().get();
		assertEquals("Campo 2", text(record, R.id.txtVal1));
		assertEquals("Trampa Este", text(record, R.id.txtVal2));
		// registro shows the coordinates as ( lon, lat ) and today's date as yyyy-MM-dd.
		assertEquals("( -110.9485, 29.08 )", text(record, R.id.txtVal3));
		assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), text(record, R.id.txtVal5));
	}

	@Test
	public void qrResultOpensRecordForThatTrap() {
		activity.fnLeerQR(null);
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The scan result goes on to registro as method qr, carrying the code as read.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "2&a&Trampa Este&b&29.08&-110.9485&Campo 2&5"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("qr", intent.getStringExtra("method"));
		assertEquals("Trampa Este", text(Robolectric.buildActivity(registro.class, intent).setup().get(), R.id.txtVal2));
	}

	@Test
	public void withoutScannerAppItSendsToTheMarket() {
		// With activity checks on, the scanner intent resolves to nothing and only the store
		// search is registered. fnLeerQR therefore shows msg_error_no_lector and starts that
		// search.
		shadowOf(app()).checkActivities(true);
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=barcode%20scanner%20zxing%20team")), market);
		activity.fnLeerQR(null);
		assertEquals(activity.getString(R.string.msg_error_no_lector), ShadowToast.getTextOfLatestToast());
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void gpsProviderOffAndOnIsShown() {
		fix(LAT, LON, 5);
		// GPS off clears the coordinates and listo; GPS on is announced both in a toast and in the
		// top label.
		setGps(false);
		assertEquals(activity.getString(R.string.msg_habilitar_GPS), text(activity, R.id.lblInfoTop));
		assertEquals("", text(activity, R.id.txtLat));
		assertFalse(activity.listo);
		setGps(true);
		assertEquals(activity.getString(R.string.msg_GPS_activado), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.msg_GPS_activado), text(activity, R.id.lblInfoTop));
	}

	@Test
	public void menuActualizarUbicacionesSyncsTheTraps() {
		// Two traps are deleted and the label cleared, so the menu sync visibly restores both: 6
		// rows, a recomputed label, and a toast with the count syncTable returned.
		db().delete("trampas", "id IN (5, 6)", null);
		((TextView) activity.findViewById(R.id.lblUbicInfo)).setText("");
		// Idling lets the work queued by the start finish first.
		idle();
		shadowOf(activity).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals(6, DatabaseUtils.queryNumEntries(db(), "trampas"));
		assertEquals("Trampas activas: 5", text(activity, R.id.lblUbicInfo));
		assertEquals("6 ubicaciones actualizadas", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuSalirEndsTheProcess() {
		idle();
		// Salir both finishes the screen and kills the app's own process.
		shadowOf(activity).clickMenuItem(R.id.optSalir);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}

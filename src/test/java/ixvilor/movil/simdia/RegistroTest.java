/*
 * Drives the registro capture screen through its GPS, QR, validation and save paths. Each test
 * starts the web service, whose recorded readings show what a save sent, sets a device IMEI and
 * seeds the traps. fix delivers a GPS reading with a given accuracy in metres, and formEnabled
 * reads the state of btnGlobal. save fills the captures count and the phenology spinner position,
 * taps Guardar and returns the latest toast.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
	WebService service;

	@Before
	public void start() throws Exception {
		service = WebService.start();
		setImei("356938035643809");
		seedTraps();
		// A new process: no reading saved yet.
		AppConfig.savedLat = AppConfig.savedLon = AppConfig.savedAccuracy = 0;
	}

	static registro open(Intent intent) {
		return Robolectric.buildActivity(registro.class, intent).setup().get();
	}

	static registro openTrap(int id) {
		// These are the same extras seleccion sends when a listed trap is tapped.
		return open(new Intent(app(), registro.class).putExtra("method", "list").putExtra("id_ubic", id));
	}

	static boolean formEnabled(registro activity) {
		return activity.findViewById(R.id.btnGlobal).isEnabled();
	}

	/** Fills the form, taps Guardar and answers the toast it shows. */
	static String save(registro activity, String captures, int phenology) {
		((EditText) activity.findViewById(R.id.txtCapturas)).setText(captures);
		((Spinner) activity.findViewById(R.id.cboFenologia)).setSelection(phenology);
		activity.fnGuardar(null);
		// This is the latest toast, which may be older than this save; tests that expect a
		// repeated text reset ShadowToast first.
		return ShadowToast.getTextOfLatestToast();
	}

	static long captures() {
		return DatabaseUtils.queryNumEntries(db(), "capturas");
	}

	static long withStatus(int status) {
		return DatabaseUtils.queryNumEntries(db(), "capturas", "status = " + status);
	}

	@Test
	public void gpsFixShowsDistanceAndEnablesTheFormOnlyWhenPrecise() {
		registro activity = openTrap(1);
		// Without a fix the form stays disabled; a 5 m fix enables it and a 30 m fix disables it
		// again.
		assertFalse(formEnabled(activity));
		fix(LAT, LON, 5);
		assertEquals("29.08", text(activity, R.id.txtLat));
		assertEquals(activity.getString(R.string.msg_listo), text(activity, R.id.lblInfoTop));
		// Shows the distance to trap 1 in metres and its compass point; the decimal separator
		// depends on the locale.
		assertTrue(text(activity, R.id.txtVal4).matches("99[.,]\\d+ m\\. \\| Dir: N"));
		assertTrue(formEnabled(activity));

		fix(LAT, LON, 30);
		assertFalse(formEnabled(activity));
	}

	@Test
	public void preciseFixWithoutTrapAsksForTheQr() {
		registro activity = open(new Intent(app(), registro.class));
		fix(LAT, LON, 5);
		// Without a trap, a precise fix still leaves the form off, waiting for a QR.
		assertEquals(activity.getString(R.string.msg_esperando_lectura_QR), text(activity, R.id.lblInfoBottom));
		assertFalse(formEnabled(activity));
	}

	@Test
	public void qrReadOnTheCaptureScreenLoadsItsTrap() {
		// The controller is kept so the lifecycle can be driven by hand around the scan.
		ActivityController<registro> screen = Robolectric.buildActivity(registro.class,
				new Intent(app(), registro.class).putExtra("method", "list").putExtra("id_ubic", 2)).setup();
		registro activity = screen.get();
		activity.fnLeerQR(null);
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, scan.requestCode);
		// As Android runs it: the scanner stops the screen, answers, then the screen comes back.
		screen.pause().stop();
		// Stopping unregisters the location listener, and restarting registers exactly one again,
		// so no duplicate survives the round trip.
		assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "88&x&Trampa QR Dos&y&29.0700&-110.9400&Campo 8&4"));
		screen.restart().resume();
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		// The code's fields, split by &, fill the screen: the third is the trap name, the seventh
		// the field label.
		assertEquals("Trampa QR Dos", text(activity, R.id.txtVal2));
		assertEquals("Campo 8", text(activity, R.id.txtVal1));
		// A fix at the code's coordinates with 5 m accuracy enables the form.
		fix(29.07, -110.94, 5);
		assertTrue(formEnabled(activity));
	}

	@Test
	public void shortOrNonNumericQrIsRefused() {
		// One code has too few &-separated fields and the other a non-numeric first field. Both
		// are refused, and even a precise fix leaves no trap loaded.
		for (String qr : new String[] { "123&a&Trampa A&b&29.1", "abc&a&Trampa A&b&29.1&-110.9&Campo 4&5" }) {
			registro activity = open(new Intent(app(), registro.class).putExtra("method", "qr").putExtra("qr", qr));
			assertEquals(activity.getString(R.string.msg_error_QR), ShadowToast.getTextOfLatestToast());
			fix(29.1, -110.9, 5);
			assertFalse(activity.qrLoaded);
			assertFalse(formEnabled(activity));
		}
	}

	@Test
	public void eachFailingCheckBlocksTheSaveWithItsMessage() {
		// Each failing check shows its own message and stores nothing, as the count of 0 after
		// them confirms.
		registro noTrap = open(new Intent(app(), registro.class));
		registro activity = openTrap(1);
		assertEquals(activity.getString(R.string.msg_esperando_posicion), save(activity, "12", 1));
		fix(LAT, LON, 30);
		assertEquals(activity.getString(R.string.msg_precision), save(activity, "12", 1));
		assertEquals(activity.getString(R.string.msg_error_no_QR), save(noTrap, "12", 1));
		fix(LAT, LON, 5);
		// Empty, non-numeric, decimal and 1001 are all refused; the reset keeps an earlier
		// identical toast from passing the check.
		for (String bad : new String[] { "", "abc", "2.5", "1001" }) {
			ShadowToast.reset();
			assertEquals("Verificar capturas", save(activity, bad, 1));
		}
		// Phenology position 0 is the spinner's empty entry, so it counts as no phenology.
		assertEquals(activity.getString(R.string.msg_valida_6), save(activity, "12", 0));
		setGps(false);
		assertEquals(activity.getString(R.string.msg_habilitar_GPS), save(activity, "12", 1));
		assertEquals(0, captures());

		setGps(true);
		fix(LAT, LON, 5);
		save(activity, "12", 1);
		assertEquals(1, captures());
		// A second screen for the same trap, saving the same values, is turned away with
		// msg_esperando_cambios and adds no row.
		registro again = openTrap(1);
		fix(LAT, LON, 5);
		assertEquals(activity.getString(R.string.msg_esperando_cambios), save(again, "12", 1));
		assertEquals(1, captures());
	}

	@Test
	public void guardarSendsTheReadingOnlineAndKeepsItPendingOffline() {
		registro activity = openTrap(1);
		fix(LAT, LON, 5);
		((ToggleButton) activity.findViewById(R.id.sw_instalada)).setChecked(true);
		// Readings are counted before the save, so the new one is found by index whatever the
		// service already holds.
		int received = service.readings.size();
		assertEquals(activity.getString(R.string.msg_insertado_linea), save(activity, "12", 1));
		assertTrue(activity.isFinishing());
		Map<String, String> reading = service.readings.get(received);
		assertEquals("1", reading.get("trampa_id"));
		assertEquals("12", reading.get("captura"));
		// Spinner position 1 maps to phenology id 239, and the checked toggle to instalada 1.
		assertEquals("239", reading.get("fenologia_id"));
		assertEquals("1", reading.get("instalada"));
		assertEquals("356938035643809", reading.get("imei"));
		// A reading the service took is stored with status 1.
		assertEquals(1, withStatus(1));

		// No active network makes the save local: the row gets status 2, the screen still
		// finishes, and the service receives nothing new.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity = openTrap(2);
		fix(LAT, LON + 0.0001, 5);
		assertEquals(activity.getString(R.string.msg_insertado_local), save(activity, "3", 2));
		assertTrue(activity.isFinishing());
		assertEquals(1, withStatus(2));
		assertEquals(received + 1, service.readings.size());
	}

	@Test
	public void readingRefusedByTheServiceStaysPending() {
		// With an empty IMEI the service takes no reading, and the capture stays in status 2 with
		// none in status 1.
		setImei("");
		registro activity = openTrap(1);
		fix(LAT, LON, 5);
		int received = service.readings.size();
		save(activity, "12", 1);
		assertEquals(received, service.readings.size());
		assertEquals(1, withStatus(2));
		assertEquals(0, withStatus(1));
	}

	@Test
	public void menuActualizarReloadsThePhenologiesFromTheService() {
		registro activity = openTrap(1);
		// Idling first lets start-up work finish before the menu reloads the spinner.
		idle();
		shadowOf(activity).clickMenuItem(R.id.optActualizar);
		Spinner spinner = activity.findViewById(R.id.cboFenologia);
		// Eight entries: the empty first one plus seven phenologies, the last of them MADURACIÓN.
		assertEquals(8, spinner.getCount());
		assertEquals("MADURACIÓN", spinner.getItemAtPosition(7));
	}

	@Test
	public void gpsProviderOffAndOnDisablesTheForm() {
		registro activity = openTrap(1);
		fix(LAT, LON, 5);
		// Turning GPS off clears the coordinates and disables the form. Turning it back on waits
		// for accuracy until a new fix arrives.
		setGps(false);
		assertEquals(activity.getString(R.string.msg_habilitar_GPS), text(activity, R.id.lblInfoTop));
		assertEquals("", text(activity, R.id.txtLat));
		assertFalse(formEnabled(activity));
		setGps(true);
		assertEquals(activity.getString(R.string.edo_esperando_precision), text(activity, R.id.lblInfoBottom));
		assertFalse(formEnabled(activity));
		fix(LAT, LON, 5);
		assertTrue(formEnabled(activity));
	}
}

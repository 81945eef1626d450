/*
 * Robolectric tests of the SubirDatos screen, opened the way the launcher's menu would open it,
 * against the in-process WebService. That service is started once per JVM and keeps everything it
 * receives across all tests. start seeds four traps and three captures (two with status 2, one
 * with status 1), builds the screen, and makes AsyncTask work run inline. Assertions on the
 * service compare against list sizes read before the action, not against absolute counts.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest {
	WebService service;
	SubirDatos activity;

	@Before
	public void start() throws Exception {
		service = WebService.start();
		setImei("356938035643809");
		seedTraps();
		seedCapture("2026-12-01", 2);
		seedCapture("2026-12-02", 2);
		seedCapture("2026-12-03", 1);
		activity = Robolectric.buildActivity(SubirDatos.class, fromMenu(R.id.optSubir)).setup().get();
		// Runs whatever the screen posted to the main looper while starting up.
		idle();
		// From here on, AsyncTask work runs inline on the calling thread instead of on a
		// background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void showsHowManyRecordsWaitToBeSent() {
		assertEquals("Hay un total de 2 registros sin subir", text(activity, R.id.lblConteo));
	}

	@Test
	public void cargarDatosSendsThePendingRecords() {
		// These are baselines, because earlier tests may already have added to the service's
		// shared lists.
		int received = service.readings.size(), calls = service.readingFields.size();
		activity.fnCargarDatos(null);
		idle();
		assertEquals(received + 2, service.readings.size());
		// The second reading of this run is the 12-02 capture; the status 1 capture of 12-03 is
		// not counted or sent.
		assertEquals("2026-12-02", service.readings.get(received + 1).get("fecha"));
		// Each record is sent with only its own 14 columns and id_bd_cel.
		assertEquals(List.of(15, 15), service.readingFields.subList(calls, calls + 2));
		assertEquals("2 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		// Records that were sent stop counting as pending, so a second run finds nothing and shows
		// the zero-records message without needing idle().
		assertEquals("Hay un total de 0 registros sin subir", text(activity, R.id.lblConteo));

		activity.fnCargarDatos(null);
		assertEquals(activity.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedRecordStaysPendingAndEachRunCountsItsOwn() {
		// An empty IMEI makes the stub's saveReading answer success 0, so only the 12-01 capture
		// is stored.
		db().execSQL("UPDATE capturas SET imei = '' WHERE fecha = '2026-12-02'");
		activity.fnCargarDatos(null);
		idle();
		assertEquals("1 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		activity.fnCargarDatos(null);
		idle();
		// The second run retries the refused record, and it is refused again; the toast counts
		// only this run's successes, not the earlier 1.
		assertEquals("0 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
		assertEquals("Hay un total de 1 registros sin subir", text(activity, R.id.lblConteo));
	}

	@Test
	public void withoutNetworkNothingIsSent() {
		// With no active network the run must end in the error toast and leave the service's
		// readings unchanged.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int received = service.readings.size();
		activity.fnCargarDatos(null);
		assertEquals(activity.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(received, service.readings.size());
	}

	@Test
	public void subirArchivoSendsTheDatabaseFile() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(activity.getString(R.string.msg_ok_file_upload), ShadowToast.getTextOfLatestToast());
		// The service must hold exactly the bytes of the app's db_SIMDIA file, sent with the IMEI
		// set in start.
		assertArrayEquals(Files.readAllBytes(Paths.get(app().getDatabasePath("db_SIMDIA").getPath())), service.file);
		assertEquals("356938035643809", service.fileImei);
	}

	@Test
	public void uploadRefusedWithoutImeiShowsTheError() {
		// With an empty device IMEI the upload must show the error message; the stub's saveFile
		// answers ERROR whenever the IMEI part is empty.
		setImei("");
		shadowOf(activity).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(activity.getString(R.string.msg_error_file_upload), ShadowToast.getTextOfLatestToast());
	}
}

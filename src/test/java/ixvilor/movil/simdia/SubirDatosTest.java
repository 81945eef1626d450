package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest {
	SubirDatos activity;

	@Before
	public void start() {
		setImei("356938035643809");
		seedTraps();
		seedCapture("2026-12-01", 2);
		seedCapture("2026-12-02", 2);
		seedCapture("2026-12-03", 1);
		seleccion home = Robolectric.buildActivity(seleccion.class).setup().get();
		idle();
		shadowOf(home).clickMenuItem(R.id.optSubir);
		activity = Robolectric.buildActivity(SubirDatos.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void showsHowManyRecordsWaitToBeSent() {
		assertEquals("Hay un total de 2 registros sin subir", text(activity, R.id.lblConteo));
	}
}

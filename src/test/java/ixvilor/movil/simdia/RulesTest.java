/*
 * Exercises the helpers directly rather than through a screen. The nearby-traps query of
 * DatabaseHelper runs on seeded rows, buildHtml on in-memory MatrixCursors, and validateDateRange
 * and directionFromBearing on fixed inputs. Each test builds its own data, so the helper field
 * needs only the application context.
 */
package ixvilor.movil.simdia;

import static ixvilor.movil.simdia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens rest on: the search box, the HTML tables, the date range, the compass. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	SimdiaHelper helper = new SimdiaHelper(app());

	@Test
	public void nearbyTrapsAreThoseInsideThe200MetreBox() {
		seedTraps();
		// 0.0019 degrees east is under 200 m at this latitude, but the box counts 111000 m a degree.
		db().execSQL("INSERT INTO trampas (id, name, status, y, x) VALUES (5, 'Trampa Borde', 1, ?, ?)",
				new Object[] { LAT, LON + 0.0019 });
		// A new DatabaseHelper with the same name and version opens the same database the seeds
		// wrote.
		Cursor cursor = new DatabaseHelper(app(), "db_SIMDIA", null, 10).getNearbyTraps(LAT, LON);
		List<Integer> ids = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		// The edge trap 5 is left out, and the order of the ids is part of the check.
		assertEquals(List.of(1, 2, 4), ids);
	}

	@Test
	public void tablesAlternateRowsAndMarkTheStatusCell() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "id", "Status" });
		cursor.addRow(new Object[] { 5, "Enviado" });
		cursor.addRow(new Object[] { 6, "Por enviar" });
		cursor.addRow(new Object[] { 7, "3" });
		// Rows alternate non, par, non from row 1, and the numeric status "3" still gets the class
		// c_3.
		String html = helper.buildHtmlTableHighlightedNumbered(cursor, "<style></style>", "Status", true);
		assertTrue(html.contains("<tr><th>#</th><th>id</th><th>Status</th></tr>"
				+ "<tr class='non'><td>1</td><td>5</td><td class='c_Enviado'>Enviado</td></tr>"
				+ "<tr class='par'><td>2</td><td>6</td><td class='c_Por_enviar'>Por enviar</td></tr>"
				+ "<tr class='non'><td>3</td><td>7</td><td class='c_3'>3</td></tr>"));

		cursor = new MatrixCursor(new String[] { "id", "Nombre" });
		cursor.addRow(new Object[] { 239, "BROTACIÓN" });
		// Without numbering there is no # column, and the accented letter is written as is.
		assertTrue(helper.buildHtmlTable(cursor, "")
				.contains("<tr><th>id</th><th>Nombre</th></tr><tr class='non'><td>239</td><td>BROTACIÓN</td></tr>"));
	}

	@Test
	public void dateRangeNeedsTwoDatesInOrder() {
		assertTrue(helper.validateDateRange("2026-01-01", "2026-01-31"));
		// Equal dates make a valid range, and a passing check shows no toast.
		assertTrue(helper.validateDateRange("2026-01-31", "2026-01-31"));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(helper.validateDateRange("2026-02-01", "2026-01-31"));
		assertEquals("Rango de fechas no válido", ShadowToast.getTextOfLatestToast());
		// Empty text and month 13 fail to parse and are refused.
		assertFalse(helper.validateDateRange("", "2026-01-31"));
		assertFalse(helper.validateDateRange("2026-13-01", "2026-12-31"));
	}

	@Test
	public void bearingGivesTheNearestOfEightPoints() {
		// The pairs sit around the 22.5° boundaries: 22/45 rounds to 0 (N) and 23/45 to 1 (NE).
		// -23 wraps to 337, and 7.49 rounds to 7 (NO).
		float[] bearings = { 0, 22, 23, 90, 135, 180, -180, -135, -90, -45, -23 };
		String[] points = { "N", "N", "NE", "E", "SE", "S", "S", "SO", "O", "NO", "NO" };
		for (int i = 0; i < bearings.length; i++) {
			assertEquals(points[i], helper.directionFromBearing(bearings[i]));
		}
	}
}

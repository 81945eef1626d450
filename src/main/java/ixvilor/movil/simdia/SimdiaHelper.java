/*
 * Collects what several screens need from one object built on a Context: toasts, network and
 * device checks, form checks, spinner and list adapters filled from the local SQLite database,
 * HTML tables rendered from cursors, and the web service calls. The database is opened through
 * DatabaseHelper on the application context, and every cursor a method receives or queries is
 * closed by that method before it returns. The remote side goes through getJsonFromUrl, which
 * posts a form and parses the JSON answer. syncTable builds on it to replace a local table in one
 * transaction, and syncTableUbic adds the toast. showNearbyList reads rowLimit, which stays
 * unbounded until configureRowLimit copies AppConfig.maxRecords.
 */
package ixvilor.movil.simdia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared by the screens: messages, device data, form checks, the local catalogs, the HTML tables
 * of mostrar and the calls to the web service.
 */
public class SimdiaHelper {
	/**
	 * Context for the toasts, adapters and system-service lookups; only the database is opened on
	 * its application context.
	 */
	Context context;
	DatabaseHelper dbHelper;
	/**
	 * Base of every web service call; syncTable and uploadFile append the method name, as in
	 * serverUrl + "sincronizaTabla".
	 */
	String serverUrl = "http://server.example/android.php/simdia/";
	/**
	 * Distances for showNearbyList get grouping commas and at most two decimals, so 1234.567
	 * becomes 1,234.57. The separators follow the default locale, which is why the tests accept
	 * either . or , before the decimals.
	 */
	DecimalFormat dfDist = new DecimalFormat("#,###,###.##");
	/** Most traps showNearbyList lists; configureRowLimit sets it. */
	int rowLimit = Integer.MAX_VALUE;

	public SimdiaHelper(Context context) {
		this.context = context;
		// Database name and version are fixed here; RulesTest opens the same name and version to
		// read the same data.
		dbHelper = new DatabaseHelper(context.getApplicationContext(), "db_SIMDIA", null, 10);
	}

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void setTextToViews(String text, TextView... views) {
		for (TextView view : views) {
			view.setText(text);
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline instead of failing.
		return info != null && info.isConnected();
	}

	public String getImei() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The columns of capturas go into AppConfig.columns and their types into columnTypes, in table
	 * order; every value is emptied.
	 */
	public void loadColumnMetadata() {
		Cursor cursor = dbHelper.getTableInfo();
		// Stops at whichever runs out first, the arrays or the table's rows. Extra columns are
		// ignored, and missing ones leave the tail of the arrays untouched.
		for (int i = 0; i < AppConfig.columns.length && cursor.moveToNext(); i++) {
			AppConfig.columns[i] = cursor.getString(cursor.getColumnIndex("name"));
			AppConfig.columnTypes[i] = cursor.getString(cursor.getColumnIndex("type"));
			// Values are reset to empty text, not null.
			AppConfig.values[i] = "";
		}
		cursor.close();
	}

	public void configureRowLimit() {
		// Until this is called, rowLimit is Integer.MAX_VALUE and showNearbyList lists every row.
		rowLimit = AppConfig.maxRecords;
	}

	/**
	 * The spinner shows the names of the table, after an empty first entry that stands for no
	 * choice.
	 */
	public void loadSpinnerFromDb(DatabaseHelper db, String table, Spinner spinner) {
		List<String> names = new ArrayList<String>();
		// Position 0 is this empty entry, so catalog row n sits at spinner position n+1 and a
		// selection of 0 means nothing chosen; RegistroTest's msg_valida_6 case saves with 0.
		names.add("");
		Cursor cursor = db.getCatalog(table);
		while (cursor.moveToNext()) {
			// Column 1 is taken as the display name; column 0 is not used here.
			names.add(cursor.getString(1));
		}
		cursor.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Lists the traps of the cursor (id, name, x, y) with their distance from the given point.
	 * Row i of the returned grid is item i of the list: trap id, name and distance in metres.
	 */
	public String[][] showNearbyList(Cursor cursor, ListView list, float lon, float lat) {
		// The cap keeps grid and items as long as the rows actually read. An empty cursor gives
		// count 0 and the loop never runs, so a failing moveToFirst has no effect.
		int count = Math.min(cursor.getCount(), rowLimit);
		String[][] grid = new String[count][];
		String[] items = new String[count];
		float[] distance = new float[1];
		cursor.moveToFirst();
		for (int i = 0; i < count; i++, cursor.moveToNext()) {
			// Arguments go start lat, start lon, end lat, end lon: column 3 is the trap's latitude
			// (y) and column 2 its longitude (x). The metres land in distance[0].
			Location.distanceBetween(lat, lon, cursor.getDouble(3), cursor.getDouble(2), distance);
			// grid keeps the raw id so a tap on item i can open trap grid[i][0], as SeleccionTest
			// does.
			grid[i] = new String[] { cursor.getString(0), cursor.getString(1), dfDist.format(distance[0]) };
			items[i] = grid[i][1] + " - " + grid[i][2] + " m";
		}
		cursor.close();
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		return grid;
	}

	/**
	 * Id of the latest capture of the trap on that date with that status, or -1 when there is none.
	 */
	public int queryInt(DatabaseHelper db, String fecha, String trapId, String status) {
		Cursor cursor = db.getLastCaptureId(fecha, trapId, status);
		// Only the first row is read, so the query's ordering decides which capture counts as
		// latest.
		int id = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return id;
	}

	public boolean validateNotEmpty(String value, String msg) {
		// Text made only of whitespace counts as empty.
		if (value.trim().length() == 0) {
			showToast(msg);
			return false;
		}
		return true;
	}

	/** True when the text is a whole number that Integer.valueOf reads. */
	public boolean isNumeric(String value) {
		try {
			// Accepts an optional sign but no decimals or spaces, and fails beyond int range: "-5"
			// passes, while "2.5" and "" do not.
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean validateRange(float value, String msg, float min, float max) {
		// Both bounds are inclusive.
		if (value < min || value > max) {
			showToast(msg);
			return false;
		}
		return true;
	}

	/** Both dates must read as yyyy-MM-dd and the first must not come after the second. */
	public boolean validateDateRange(String start, String end) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Non-lenient parsing rejects impossible dates such as month 13 instead of rolling them
		// into the next year.
		format.setLenient(false);
		try {
			// Equal dates pass, since only a start strictly after the end fails. A parse error
			// falls through to the same toast.
			if (!format.parse(start).after(format.parse(end))) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		showToast("Rango de fechas no válido");
		return false;
	}

	/** One of the eight compass points, in Spanish initials, for a bearing in degrees. */
	public String directionFromBearing(float bearing) {
		String[] points = { "N", "NE", "E", "SE", "S", "SO", "O", "NO" };
		// The bearing is first brought into 0..360, so -23 becomes 337. Dividing by 45 and
		// rounding picks the nearest point: 337/45 = 7.49 → 7 → NO. The final % 8 turns values
		// near 360 (350/45 = 7.78 → 8) back into N.
		return points[Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
	}

	/**
	 * The four public variants differ only in which column and numbered they pass to buildHtml; a
	 * null column means no cell is highlighted.
	 */
	public String buildHtmlTable(Cursor cursor, String css) {
		return buildHtml(cursor, css, null, false);
	}

	public String buildHtmlTableNumbered(Cursor cursor, String css, boolean numbered) {
		return buildHtml(cursor, css, null, numbered);
	}

	public String buildHtmlTableHighlighted(Cursor cursor, String css, String column) {
		return buildHtml(cursor, css, column, false);
	}

	public String buildHtmlTableHighlightedNumbered(Cursor cursor, String css, String column,
			boolean numbered) {
		return buildHtml(cursor, css, column, numbered);
	}

	/**
	 * Rows alternate between the classes non and par. Each cell of the highlighted column gets the
	 * class c_ plus its text, with spaces as underscores, so "Por enviar" is c_Por_enviar.
	 */
	private String buildHtml(Cursor cursor, String css, String column, boolean numbered) {
		StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'>" + css
				+ "</head><body><table><tr>");
		String[] names = cursor.getColumnNames();
		// A name the cursor lacks also yields -1, which matches no column index, so nothing is
		// highlighted.
		int highlighted = column == null ? -1 : cursor.getColumnIndex(column);
		if (numbered) {
			html.append("<th>#</th>");
		}
		for (String name : names) {
			html.append("<th>").append(TextUtils.htmlEncode(name)).append("</th>");
		}
		html.append("</tr>");
		// Counting starts at 1, so the first data row is non and shows 1 in the # column. The loop
		// expects the cursor before its first row; rows already passed are skipped.
		for (int row = 1; cursor.moveToNext(); row++) {
			html.append("<tr class='").append(row % 2 == 0 ? "par" : "non").append("'>");
			if (numbered) {
				html.append("<td>").append(row).append("</td>");
			}
			for (int i = 0; i < names.length; i++) {
				// SQL NULL becomes empty text, which in the highlighted column gives the bare
				// class c_.
				String value = cursor.isNull(i) ? "" : cursor.getString(i);
				// Only spaces are replaced in the class name; the cell text itself is
				// HTML-escaped.
				html.append(i == highlighted ? "<td class='c_" + value.replace(' ', '_') + "'>" : "<td>")
						.append(TextUtils.htmlEncode(value)).append("</td>");
			}
			html.append("</tr>");
		}
		// The cursor is consumed and closed here, so callers must not reuse it.
		cursor.close();
		return html.append("</table></body></html>").toString();
	}

	/**
	 * Posts the pairs as a form and reads the answer as JSON. Returns null when the call or the
	 * answer fails.
	 */
	public JSONObject getJsonFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				// Names and values are URL-encoded as UTF-8 and joined with &, with none in front:
				// the single pair (tabla, trampas) gives tabla=trampas.
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
						.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read timeouts come from two separate AppConfig fields, one in
			// milliseconds and one in seconds.
			conn.setConnectTimeout((int) AppConfig.timeoutMillis);
			conn.setReadTimeout(AppConfig.timeoutSeconds * 1000);
			// Output must be enabled before getOutputStream, and writing a body makes the request
			// a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// The \A delimiter makes the whole body one token. An empty body becomes "", which
			// JSONObject rejects, so the method returns null. An error HTTP status makes
			// getInputStream throw, with the same result.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			String answer = in.hasNext() ? in.next() : "";
			in.close();
			return new JSONObject(answer);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must handle null; syncTable does so through its own catch.
			return null;
		}
	}

	/**
	 * Replaces the rows of the table with those the web service answers for it. Returns how many
	 * rows it now holds, or -1 when there is no usable answer, which leaves the table as it was.
	 */
	public int syncTable(String table) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tabla", table));
		JSONObject json = getJsonFromUrl(serverUrl + "sincronizaTabla", params);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The delete and the inserts share one transaction. endTransaction in finally commits only
		// if setTransactionSuccessful was reached, so any failure keeps the old rows.
		db.beginTransaction();
		try {
			// Rows are read before the delete, so a null answer or one without rows throws here
			// and the table is never touched.
			JSONArray rows = json.getJSONArray("rows");
			db.delete(table, null, null);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ContentValues values = new ContentValues();
				// Every key of the row object is written as text into the column of the same name.
				// A key that is no column makes insertOrThrow fail and the whole replace roll
				// back.
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					values.put(key, row.getString(key));
				}
				db.insertOrThrow(table, null, values);
			}
			db.setTransactionSuccessful();
			// An empty rows array still succeeds: the table ends empty and 0 is returned.
			return rows.length();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	/** syncTable for the trap table; msgShowed tells the result in a toast. */
	public void syncTableUbic(String table, boolean msgShowed) {
		int rows = syncTable(table);
		if (msgShowed) {
			// A negative count means failure; otherwise it is the number of rows written, as in "6
			// ubicaciones actualizadas".
			showToast(rows < 0 ? "No se pudieron actualizar las ubicaciones" : rows + " ubicaciones actualizadas");
		}
	}

	/** Sends the file with the IMEI through FileUploader; true when the server answers OK. */
	public boolean uploadFile(String path, String imei) throws IOException {
		File file = new File(path);
		FileUploader uploader = new FileUploader(serverUrl + "subeArchivo", imei, file.getName());
		// A missing file throws FileNotFoundException here, before any request is made.
		uploader.file = new FileInputStream(file);
		return uploader.upload();
	}
}

/*
 * Activity that shows how many capturas rows have status 2 and lets the user act on them. onCreate
 * loads the column arrays from AppConfig, counts the status-2 rows and prints that count.
 * fnCargarDatos, called from a view, checks for a network, queries the same rows and hands the
 * open cursor to InsertRecordsTask. The options menu either uploads the database file by its path
 * along with the device id, or opens mostrar with request code 3.
 */
package ixvilor.movil.simdia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class SubirDatos extends Activity {
	TextView lblConteo;
	String[] columnNames, columnValues;
	String[] columnTypes;
	/**
	 * fnCargarDatos overwrites pageSize with pendingCount.
	 */
	int batchSize = 40, pageSize = 200, step = 1, counter = 0,
			pendingCount;
	DatabaseHelper dbHelper;
	JSONObject jsonData;
	SimdiaHelper helper;

	public int countByStatus(int status) {
		Cursor cursor;
		int result = 0;
		String query = "SELECT COUNT(id) from capturas Where Status = " + status;
		// Every helper here uses the name db_SIMDIA and version 10, so they all open the same file
		// without triggering onUpgrade. This call also replaces the dbHelper field.
		dbHelper = new DatabaseHelper(getApplicationContext(),
				"db_SIMDIA", null, 10);

		cursor = dbHelper.getReadableDatabase().rawQuery(query, null);

		if (cursor.moveToFirst()) {
			// Stays 0 when the cursor has no row.
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	public void initArrays() {
		try {
			// Names and types point at the shared AppConfig arrays rather than copies, so writes
			// through them change AppConfig. Only the values array is new, with one empty string
			// per column.
			this.columnValues = new String[AppConfig.columns.length];
			this.columnNames = AppConfig.columns;
			this.columnTypes = AppConfig.columnTypes;

			for (int i = 0; i < AppConfig.columns.length; i++) {
				this.columnValues[i] = "";
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showPendingCount() {
		lblConteo = (TextView) findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de " + pendingCount
				+ " registros sin subir");
	}

	public void fnCargarDatos(View v) {
		if (helper.isNetworkAvailable()) {
			try {
				dbHelper = new DatabaseHelper(getApplicationContext(),
						"db_SIMDIA", null, 10);

				dbHelper.getReadableDatabase();
				Cursor c = dbHelper.getCapturesByStatus(2);
				// pendingCount is the figure counted in onCreate, so rows changed since then are
				// not reflected in pageSize.
				pageSize = pendingCount;
				if (c.getCount() > 0) {

					if (c.moveToFirst()) {
						// The cursor is left open and positioned on its first row;
						// InsertRecordsTask takes it over from here.
						new InsertRecordsTask(this).execute(new Cursor[] { c });
					} else {
						helper.showToast(getString(R.string.msg_error_cero_registros));
					}
				} else {
					c.close();
					helper.showToast(getString(R.string.msg_error_cero_registros));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			helper.showToast(getString(R.string.msg_error_no_connection));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_sd);
			initArrays();
			helper = new SimdiaHelper(getApplicationContext());
			dbHelper = new DatabaseHelper(getApplicationContext(),
					"db_SIMDIA", null, 10);

			// Must be set before showPendingCount, which prints it.
			pendingCount = countByStatus(2);
			showPendingCount();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (AppConfig.debug)
				helper.showToast(ex.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sd_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		switch (item.getItemId()) {

		// optRevisar reaches the end of the switch and starts mostrar with request code 3. The
		// file upload returns before that, whether it worked or not.
		case R.id.optRevisar:
			break;

		case R.id.optSubirArchivo:
			try {
				dbHelper = new DatabaseHelper(getApplicationContext(),
						"db_SIMDIA", null, 10);
				String path = dbHelper.getReadableDatabase().getPath();
				// A null device id throws inside the try, so it is reported the same way as a
				// failed upload.
				if (helper.uploadFile(path, mngr.getDeviceId().toString())) {
					helper.showToast(getString(R.string.msg_ok_file_upload));
				} else {
					helper.showToast(getString(R.string.msg_error_file_upload));
				}
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				if (AppConfig.debug) {
					helper.showToast(ex.getMessage());
				} else {
					helper.showToast(getString(R.string.msg_error_file_upload));
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivityForResult(new Intent(this.getApplicationContext(),
				mostrar.class), 3);
		return true;
	}

}

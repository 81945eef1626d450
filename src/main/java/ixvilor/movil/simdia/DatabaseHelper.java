/*
 * Opens the local SQLite database through SQLiteOpenHelper and wraps reads and writes on three
 * kinds of table: capturas, the catalog tables named in extraTables, and the trap table named by
 * AppConfig.trapTableName. onCreate builds these tables and seeds fenologias. onUpgrade drops and
 * rebuilds them, so stored rows are lost on a version change. Most query methods return an open
 * Cursor, which the caller must close, or null when SQLite throws. The insert and update methods
 * write and then close the connection, and report failure as -1 or false.
 */
package ixvilor.movil.simdia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

public class DatabaseHelper extends SQLiteOpenHelper {
	Context context;

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {

		super(context, name, factory, version);
		this.context = context;
		// Fills the static extraTables slot before any getWritableDatabase call can trigger
		// onCreate, which reads it. The array holds one name, so each new helper rewrites slot 0
		// with the same value.
		index = 0;
		extraTables[index] = "fenologias";
		index++;
	}

	/**
	 * Maps each character of acentos to the one at the same position in permitidas, so both
	 * strings must stay the same length. For example, "Fenologías" becomes "Fenologias".
	 */
	public static String removeAccents(String text) {

		String acentos = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
		String permitidas = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
		for (int i = 0; i < acentos.length(); i++) {
			text = text.replace(acentos.charAt(i), permitidas.charAt(i));
		}
		return text;
	}

	static String[] extraTables = new String[1];
	/**
	 * Shared loop counter over extraTables. onCreate and onUpgrade reset it to 0 before each loop,
	 * because the constructor leaves it at 1.
	 */
	int index = 0;
	String sql = "";
	String trapIdColumn = "trampa_id";

	/**
	 * Copies each name/value pair into ContentValues as strings and lets SQLite column affinity
	 * convert the numeric columns. Returns the new row id, or -1 when insert fails or any
	 * exception is thrown, including one from a null name or value.
	 */
	public long insertCapture(List<NameValuePair> params) {
		long result = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				values.put(params.get(i).getName().toString(),
						params.get(i).getValue().toString());
			}

			result = db.insert("capturas", null, values);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return (result);

	}

	public Cursor getTableInfo() {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery(" PRAGMA table_info('capturas')",
					null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return (cursor);
	}

	public Cursor getCapturesByStatus(int status) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT * FROM capturas WHERE status = " + status
					, null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return (cursor);
	}

	public Cursor getNearbyTraps(Double latitude, Double longitude) {
		Cursor cursor = null;
		// convertir metros en grados
		Double m = 111000.0;
		Double latInDeg = AppConfig.latRangeMeters / m;
		Double lonInDeg = AppConfig.lonRangeMeters / m;

		String t = AppConfig.trapTableName;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT " + "id, "
							+ "name, " + "x, " + "y " + "FROM " + t
							+ " WHERE x BETWEEN (" + longitude + " - "
							+ lonInDeg + " ) AND (" + longitude + " + "
							+ lonInDeg + " )  AND y BETWEEN (" + latitude
							+ " - " + latInDeg + " ) AND (" + latitude
							+ " + " + latInDeg + " ) ", null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public Cursor getCatalog(String table) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			// Orders by the second selected column, name. listCatalog builds the same query.
			cursor = dbConnection.rawQuery("SELECT id, name from " + table
					+ " order by 2", null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public Cursor getRowById(String table, String id) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT * FROM " + table
					+ " WHERE id = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public Cursor getLastCaptureId(String fecha, String id, String status) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			// Returns at most one row: the highest id among captures with that date, trap and
			// status.
			cursor = dbConnection.rawQuery("SELECT id from capturas"
					+ " WHERE fecha = ? AND " + trapIdColumn + " = ?"
					+ " AND status = ? ORDER BY 1 DESC LIMIT 1 ",
					new String[] { String.valueOf(fecha), String.valueOf(id),
							String.valueOf(status) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return (cursor);
	}

	public Cursor countRows(String table, boolean activeOnly) {
		Cursor cursor = null;
		String w = "";
		if (activeOnly) {
			// The constant WHERE 1 = 1 lets this optional filter be appended with a leading AND.
			w = " AND status = 1 ";
		}
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT COUNT(1) FROM " + table
					+ " WHERE 1 = 1 " + w, null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public boolean updateCapture(int id, List<NameValuePair> params) {
		boolean result = false;
		int rowsChanged = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				values.put(params.get(i).getName().toString(),
						params.get(i).getValue().toString());
			}
			rowsChanged = db.update("capturas", values, " id=" + id,
					null);
			db.close();
			// True only when exactly one row matched the id. Zero rows or an exception gives
			// false.
			result = (rowsChanged == 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (result);

	}

	/**
	 * Receives the database from onCreate or onUpgrade, because calling getWritableDatabase inside
	 * those callbacks is not allowed. Only the name fenologias, compared case-insensitively, gets
	 * the seed INSERT. The rows use fixed ids, so running it twice on the same table hits the
	 * primary key and returns false.
	 */
	public boolean insertPhenologies(SQLiteDatabase db, String table) {
		boolean result = false;
		try {
			String sql = "";
			if (table.toUpperCase().compareTo(("fenologias").toUpperCase()) == 0) {
				sql = "INSERT INTO fenologias (id, name) VALUES "
						+ "('239','BROTACIÓN'),('245','FLORACIÓN'),"
						+ "('243','DESARROLLO (CRECIMIENTO)'),('244','DORMANCIA'),"
						+ "('246','FRUCTIFICACIÓN'),('999','DESCANSO');";
			}
			db.execSQL(sql);
			result = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (result);
	}

	public String lookupIdByName(String table, String val) {
		Cursor cursor = null;
		String result = "";
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT id from " + table
					+ " WHERE name = ? LIMIT 1 ",
					new String[] { String.valueOf(val) });

			// With LIMIT 1 the loop runs at most once. Result stays "" when no name matches, and
			// becomes "-1" on an SQLite error.
			if (cursor.moveToFirst()) {
				do {
					result = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLiteException ex) {
			result = "-1";
			ex.printStackTrace();
		}
		return (result);
	}

	public boolean executeScript(String script) {
		boolean result = false;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			// Every semicolon ends a statement, including one inside a quoted literal. A trailing
			// ';' adds no empty piece because split drops trailing empty strings. Statements run
			// one by one with no transaction, so a failure leaves the earlier ones applied and
			// returns false.
			String[] scripts = script.split(";");
			for (int i = 0; i < scripts.length; i++) {
				dbConnection.execSQL(scripts[i]);
			}
			result = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return (result);
	}

	public Cursor listCatalog(String table) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery("SELECT id, name from " + table
					+ " order by 2", null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public Cursor runQuery(String query) {
		Cursor cursor = null;
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery(query, null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	public Cursor getDisplayList(String table) {
		Cursor cursor = null;
		// Stripping accents lets an accented table name such as "fenologías" reach the table
		// fenologias.
		String sql = "SELECT id, name as Nombre FROM " + removeAccents(table);
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery(sql, null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (cursor);
	}

	/**
	 * Applies the given SQL aggregate, such as MIN or MAX, to capturas.fecha.
	 */
	public String getAggregateDate(String function) {
		Cursor cursor = null;
		String result = null;

		String sql = "SELECT " + function + "(fecha) as Fecha FROM capturas";
		try {
			SQLiteDatabase dbConnection = this.getWritableDatabase();
			cursor = dbConnection.rawQuery(sql, null);
			// An aggregate without GROUP BY always yields one row, so on an empty table this
			// branch still runs and reads the NULL value as null.
			if(cursor.moveToFirst()){
				result = cursor.getString(0);
			}
			else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date date = Calendar.getInstance().getTime();
				result = format.format(DateFormat.getDateTimeInstance().format(date)).toString();
			}
			cursor.close();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return (result);
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// status is the column that getCapturesByStatus, countRows and getLastCaptureId filter on,
		// and trampa_id is the column matched through trapIdColumn.
		sql = "CREATE TABLE IF NOT EXISTS capturas";
		sql += "("; 
        sql += "id integer primary key autoincrement,";
        sql += "imei text,";
        sql += "fecha text,";
        sql += "fechaHora text,";
        sql += "longitud real,";
        sql += "latitud real,";
        sql += "accuracy real,";
        sql += "distancia_qr real,";
        sql += "updated text,";
        sql += "status int,";
        sql += "trampa_id int,";
        sql += "captura int,";
        sql += "fenologia_id int,";
        sql += "instalada int";
        sql += ")";
		db.execSQL(sql);
		index = 0;
		while (index < extraTables.length) {
			String val = extraTables[index];
			sql = "CREATE TABLE IF NOT EXISTS " + val + "  (";
			sql += "id integer primary key,";
			sql += "name text)";
			db.execSQL(sql);
			index++;
		}

		// The trap table uses y for latitude and x for longitude, the columns getNearbyTraps
		// compares.
		if (AppConfig.createTrapTable) {
			sql = "CREATE TABLE IF NOT EXISTS " + AppConfig.trapTableName
					+ " (id INTEGER PRIMARY KEY, name TEXT, "
					+ "status INT, y REAL, x REAL, campo TEXT);";
			db.execSQL(sql);
		}
		insertPhenologies(db, "fenologias");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Ignores oldVersion and newVersion. Every upgrade discards all captures and catalog rows.
		String s = "drop table if exists capturas;";
		db.execSQL(s);
		index = 0;
		while (index < extraTables.length) {
			String val = extraTables[index];
			sql = "DROP TABLE IF EXISTS " + val + ";";
			db.execSQL(sql);
			index++;
		}
		sql = "CREATE TABLE IF NOT EXISTS capturas";
		sql += "("; 
        sql += "id integer primary key autoincrement,";
        sql += "imei text,";
        sql += "fecha text,";
        sql += "fechaHora text,";
        sql += "longitud real,";
        sql += "latitud real,";
        sql += "accuracy real,";
        sql += "distancia_qr real,";
        sql += "updated text,";
        sql += "status int,";
        sql += "trampa_id int,";
        sql += "captura int,";
        sql += "fenologia_id int,";
        sql += "instalada int";
        sql += ")";
		db.execSQL(sql);

		index = 0;
		while (index < extraTables.length) {

			String val = extraTables[index];
			sql = "CREATE TABLE IF NOT EXISTS " + val + "  (";
			sql += "id integer primary key,";
			sql += "name text)";
			db.execSQL(sql);
			index++;
		}
		if (AppConfig.createTrapTable) {
			// The trap table is dropped and rebuilt only when createTrapTable is set; otherwise
			// its rows survive the upgrade.
			sql = "DROP TABLE IF EXISTS " + AppConfig.trapTableName + ";";
			db.execSQL(sql);
			sql = ""
					+ "CREATE TABLE IF NOT EXISTS "
					+ AppConfig.trapTableName
					+ " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, campo TEXT);";
			db.execSQL(sql);
		}
		insertPhenologies(db, "fenologias");

	}

}

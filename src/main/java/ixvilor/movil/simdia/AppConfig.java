/*
 * Static settings and shared state held as public fields. The shown code reads the trap table name
 * and its create flag, the search ranges in metres, the column arrays and the debug flag.
 */
package ixvilor.movil.simdia;

public final class AppConfig {
	public static int timeoutSeconds = 60;
	public static boolean enabled = true;
	public static final Float minAccuracy = 20f;
	/**
	 * Half-widths of the trap search box in metres. DatabaseHelper.getNearbyTraps divides each by
	 * 111000 to get degrees, so 200 becomes about 0.0018.
	 */
	public static double latRangeMeters = 200, lonRangeMeters = 200;
	public static long timeoutMillis = 10000;
	public static double unsetLatitude = -9999, unsetLongitude = -9999,
			unsetDistance = -9999;
	/**
	 * Fixed at 14 slots. SubirDatos.initArrays sizes its value array to match and loops over
	 * columns.length.
	 */
	public static final String[] columns = new String[14];
	public static final String[] values = new String[14];
	public static final String[] columnTypes = new String[14];
	public static float gpsAccuracy = 0;
	public static float gpsSpeed = 0;
	public static float gpsBearing = 0;
	public static String currentUser = "";
	public static String currentPassword = "";
	public static int maxRecords = 20;
	
	public static final String[] tableNames = new String[1];
	public static boolean debug = false;
	public static boolean createTrapTable = true;
	public static String trapTableName = "trampas";
	public static float trapLat, trapLon, qrDistance;
	public static String trapName, trapField;
	public static double savedLat, savedLon, savedAccuracy;
}

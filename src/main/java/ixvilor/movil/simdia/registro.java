package ixvilor.movil.simdia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture screen for one trap. The trap is chosen by a QR scan or from the local location list.
 * Each record value sits in AppConfig.values at the same index as its column name in
 * AppConfig.columns. The record is first stored locally, then sent when a network is available.
 */
public class registro extends Activity {

	DecimalFormat decimalFormat = new DecimalFormat("#.####");
	DecimalFormat decimalFormat1 = new DecimalFormat("#.##");
	DecimalFormat df = new DecimalFormat("#,###,###.##");
	Context context;
	
	Spinner cboFenologia;
	ToggleButton toggleButton;
	
	public boolean qrLoaded = false;
	public boolean isGPSEnabled = false;
	LocationManager locationManager;
	RegistroLocationListener locationListener;
	
	public boolean locationFound = false;
	/**
	 * Starts far above any required accuracy, so updatePrecision keeps the form disabled until
	 * currentAccuracy drops to AppConfig.minAccuracy or below.
	 */
	float currentAccuracy = 10000;

	TextView lblOrigenData;
	TextView lblPosData;
	TextView txtVal1View;
	TextView txtVal2View;
	TextView txtVal3View;
	TextView txtVal4View;
	TextView txtVal5View;
	TextView distanceView;
	String method;
	Button btnGlobal;
	
	String qr = "";
	long savedId = -1;
	
	String qrDir = "";

	DatabaseHelper db;
	SimdiaHelper helper;

	float tempLat = 0;
	float tempLon = 0;
	float tempAcc = 0;
	int tempCount = 0;
	String tempText = "";
	
	boolean precisionOk = false;

	//Nombres de columnas usadas en el registro
	String latKey = "latitud";
	String lonKey = "longitud";
	String accuracyKey = "accuracy";
	String distanceKey = "distancia_qr";
	String trapKey = "trampa_id";
	
	public void clearCoords(){
		TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
		
		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
	}
	
	/**
	 * Actualizar precision
	 */
	final void updatePrecision(){
		
		// The form is enabled only when precision is good and a trap is loaded. precisionOk
		// records the precision result for showData and validateForm.
		if(currentAccuracy <= AppConfig.minAccuracy){
			precisionOk = true;
			setFormEnabled(true);
			if(qrLoaded == false){
				helper.setTextToViews(getString(R.string.msg_esperando_lectura_QR), lblOrigenData, lblPosData);						
				setFormEnabled(false);
			}else{
				helper.setTextToViews(getString(R.string.msg_listo), lblOrigenData, lblPosData);	
			}
		}else{
			precisionOk = false;
			setFormEnabled(false);
			if(lblOrigenData.getText().toString().equals("") || lblOrigenData.getText().toString().equals(getString(R.string.msg_listo))){
				helper.setTextToViews(getString(R.string.msg_precision), lblOrigenData, lblPosData);
			}						
		}
	}
	
	/**
	 * Click handler. It saves only after validateForm passes, showing messages for failed checks.
	 */
	public void fnGuardar (View v){
		if(validateForm(true)){
			saveRecord();
		}
	}
	
	/**
	 * Abrir pantalla para subir datos
	 */
	private void openUpload(){
		Intent i = new Intent(getApplicationContext(), SubirDatos.class);
		startActivityForResult(i, 2);
	}
	
	/**
	 * Abrir pantalla para revisar registros
	 */
	private void openReview(){
		Intent i = new Intent(getApplicationContext(), mostrar.class);
		startActivityForResult(i, 3);
	}
	
	/**
	 * Inicializar interfaz y objetos asociados
	 */
	private void initScreen(){
		try {
			context = this;
			helper = new SimdiaHelper(context);
			// Database name and version must match the helper reopened in save().
			db = new DatabaseHelper(getApplicationContext(), "db_SIMDIA", null, 10);
			
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			//Listener que se ejecuta mientras la pantalla este activa; reemplaza al anterior
			if(locationListener != null){
				locationManager.removeUpdates(locationListener);
			}
			locationListener = new RegistroLocationListener(this);
			
			//Obtener actualizaciones de ubicación del GPS
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				isGPSEnabled = true;
			}
			else{
				isGPSEnabled = false;
			}
			
			//Usar punto como separador decimal y coma como separador de miles
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			decimalFormat = new DecimalFormat("#.####",otherSymbols);	
	        decimalFormat1 = new DecimalFormat("#.##",otherSymbols);	
	        
	        //Cargar nombres fisicos de columnas
	        helper.loadColumnMetadata();	
	        
	        //Inicializar controles
	        lblOrigenData = (TextView) findViewById(R.id.lblInfoTop);
			lblPosData = (TextView) findViewById(R.id.lblInfoBottom);
				
			//Forzar estatus 
			precisionOk = false;
	        
	        //Actualizar estado segun la precision
	        updatePrecision();
			btnGlobal = (Button) findViewById(R.id.btnGlobal);
			
			//Inicializar valores de etiquetas
			((TextView) findViewById(R.id.txtVal1)).setText("---");
			((TextView) findViewById(R.id.txtVal2)).setText("---");
			((TextView) findViewById(R.id.txtVal3)).setText("---");
			((TextView) findViewById(R.id.txtVal4)).setText("---");
			((TextView) findViewById(R.id.txtVal5)).setText("---");
			
			distanceView = (TextView) findViewById(R.id.txtVal4);
			
			//Forzar IMEI
			AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("imei")	] = helper.getImei();
			
			//Obligar ingreso de un valor positivo para el ID
			AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("id")	] = "-1"; 
			
			
			//Limpiar seleccion Spinner
			cboFenologia = (Spinner) findViewById(R.id.cboFenologia);
			
			//Cargar tabla especifica en spinner
			helper.loadSpinnerFromDb(db, "fenologias", cboFenologia);
			
			
			
			//Limpiar campo de capturas
			EditText txtCapturas = (EditText) findViewById(R.id.txtCapturas);
			
			txtCapturas.setText("0");
			txtCapturas.clearFocus();
			
			//Limpiar seleccion TOGGLE
			toggleButton = (ToggleButton) findViewById(R.id.sw_instalada);
			toggleButton.setChecked(false);
			
			locationFound = false;
			qrLoaded = false;

			// qrLoaded was just cleared, so the waiting-for-QR message is always shown here.
			if(!qrLoaded){
				helper.setTextToViews( getString(R.string.msg_esperando_lectura_QR), lblOrigenData, lblPosData);
			}
			
			//Ocultar teclado
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
		} catch (Exception e) {
			e.printStackTrace();
			setFormEnabled(false);
		}
	}
	
	/**
	 * Mostrar datos al interfaz
	 */
	private boolean showData(){
		boolean b = true;
		
		try {
			// Zero coordinates only produce a warning; loading continues.
			if(AppConfig.trapLat == 0 || AppConfig.trapLon == 0 ){
				helper.showToast("Latitud y/o Longitud erronea en QR");
			}	
			
			//Mostrar datos en interfaz
			txtVal1View = (TextView) findViewById(R.id.txtVal1);
			txtVal2View = (TextView) findViewById(R.id.txtVal2);
			txtVal3View = (TextView) findViewById(R.id.txtVal3);
			txtVal4View = (TextView) findViewById(R.id.txtVal4);
			txtVal5View = (TextView) findViewById(R.id.txtVal5);
					
			txtVal1View.setText( AppConfig.trapField );
			txtVal2View.setText( AppConfig.trapName );
			// Shown as (longitude, latitude).
			txtVal3View.setText( "( "+ decimalFormat.format(AppConfig.trapLon) +", "+ decimalFormat.format(AppConfig.trapLat) +" )" );
			txtVal5View.setText( DateFormat.format("yyyy-MM-dd", new Date()).toString() );
			
			if(isGPSEnabled && locationFound){
				updateDistance(distanceView);
				
				if(precisionOk == false){		
					setFormEnabled(false);
					helper.setTextToViews(getString(R.string.msg_precision), lblOrigenData, lblPosData);
				}else{
					setFormEnabled(true);
					helper.setTextToViews(getString(R.string.msg_listo), lblOrigenData, lblPosData);
				}
			}else{
				//Desactivar formulario
				setFormEnabled(false);
				if(isGPSEnabled){
					helper.setTextToViews(getString(R.string.msg_esperando_posicion), lblOrigenData, lblPosData);
				}else{
					helper.setTextToViews(getString(R.string.msg_habilitar_GPS), lblOrigenData, lblPosData);
				}
			}

			//Verificar si ya existe
			savedId = helper.queryInt(db, AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("fecha")	], AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf(trapKey)	], "3");
			if(savedId > 0){
				AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("id")	] = String.valueOf(savedId);
			}
		} catch (Exception e) {
			b = false;
			e.printStackTrace();
		}
		
		return b;
	}

	public void setFormEnabled(boolean enabled){
		try {
			EditText txtCapturas = (EditText) findViewById(R.id.txtCapturas);
			txtCapturas.setClickable(enabled);
			txtCapturas.setEnabled(enabled);
			
			Spinner cboFenologia = (Spinner) findViewById(R.id.cboFenologia);
			cboFenologia.setClickable(enabled);
			cboFenologia.setEnabled(enabled);
			
			ToggleButton sw_instalada = (ToggleButton) findViewById(R.id.sw_instalada);
			sw_instalada.setClickable(enabled);
			sw_instalada.setEnabled(enabled);
			
			Button btnGlobal = (Button) findViewById(R.id.btnGlobal);
			btnGlobal.setClickable(enabled);
			btnGlobal.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Obtener las coordenadas como valores double
	 */
	private void parseCoords(){
		// Snapshot of the coordinates used by the saved record, which coordsChanged compares
		// against. On a parse error the previous snapshot remains.
		try {
			AppConfig.savedLat = Double.valueOf(	AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("latitud") ].toString()	);
			AppConfig.savedLon = Double.valueOf(	AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("longitud") ].toString()	);
			AppConfig.savedAccuracy = Double.valueOf(	AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("accuracy") ].toString()	);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Validar que existan cambios en coordenadas
	 */
	private boolean coordsChanged(){
		// The comparison is textual against String.valueOf(double). A stored "29" differs from the
		// saved 29.0, whose text is "29.0".
		return(	
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("latitud") ].toString().compareTo(	String.valueOf(AppConfig.savedLat) 	) != 0  || 
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("longitud") ].toString().compareTo( 	String.valueOf(AppConfig.savedLon) 	) != 0  || 
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("accuracy") ].toString().compareTo( 	String.valueOf(AppConfig.savedAccuracy) 	) != 0 
				);
	}
	
	/**
	 * Determinar si existen coordenadas validas en el sistema
	 */
	private boolean hasCoords(){
		// True only when all three values are non-empty and not exactly "0". A value of "0.0"
		// passes.
		return(
				/* Si al menos una es invalida */
				( AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("latitud") ].toString().compareTo( "" ) == 0  || 
				  AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("latitud") ].toString().compareTo( "0" ) == 0  ||
				  AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("longitud") ].toString().compareTo( "" ) == 0  || 
				  AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("longitud") ].toString().compareTo( "0" ) == 0  ||
				  AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("accuracy") ].toString().compareTo( "" ) == 0  ||
				  AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("accuracy") ].toString().compareTo( "0" ) == 0 
				  ) == false
				  );
	}

	/**
	 * Grabar los datos, ignorando errores
	 */
	public void saveRecord(){
		try {
			save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * Grabar los datos en BD local y enviarlos si hay red
	 */
	public void save(){
		try {
			final List<NameValuePair> nvp = new ArrayList<NameValuePair>();

			//Agregar campos personalizados
			AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("fecha") ] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
			AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("fechaHora") ] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("updated") ] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("status") ] = "2";
			
			//Preparar registro para insercion
			for (int i = 1; i < AppConfig.columns.length ; i++ ){
				nvp.add(new BasicNameValuePair(AppConfig.columns[i] , AppConfig.values[i] ));	
			}
			//Insertar de manera local
			long lastId = db.insertCapture(nvp);
			
			if(lastId > 0){
				helper.showToast( getString(R.string.msg_insertado_local) );
				helper.setTextToViews(getString(R.string.msg_insertado_local), lblOrigenData, lblPosData);
				
				//Guardar coordenadas usadas en este registro
				parseCoords();
				
				if(helper.isNetworkAvailable() ){
						JSONObject json = null;
						
						//Agregar id de BD local (para hacer update desde la web)
						nvp.add(new BasicNameValuePair("id_bd_cel",	String.valueOf(lastId)	));
						
						try {
							
							if(helper.isNetworkAvailable()){
								//Conectar a WS
								json = helper.getJsonFromUrl("https://records.example/android.php/simdia/guardaRegistro", nvp);
							}

							// The server must answer success equal to 1 and msg exactly
							// "Insertado"; any other reply counts as not sent.
							if (json != null && json.has("success") && !json.isNull("success") && json.getInt("success") == 1
									&& json.has("msg") && !json.isNull("msg") && json.getString("msg").compareTo("Insertado") == 0) {
								// Insercion result en linea			
								db = new DatabaseHelper(getApplicationContext(), "db_SIMDIA", null, 10);
							
								final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("status", "1"));
								
								//Asignar como enviado
								boolean results = db.updateCapture((int) lastId, nvps);
								if(results){
									//Todo listo, mostrar mensaje de exito
									helper.showToast( getString(R.string.msg_insertado_linea) );
									helper.setTextToViews(  getString(R.string.msg_insertado_linea), lblOrigenData, lblPosData);
									
									//Limpiar los controles, para recibir la siguiente trampa
									initScreen();
									
									//Finalizar activity definitivamente
							        finish();
								}else{
									// The row keeps status "2" and the screen stays open.
									helper.showToast( getString(R.string.msg_error_act_status) );
									helper.setTextToViews(  getString(R.string.msg_error_act_status), lblOrigenData, lblPosData);
								}
							}else{
								
								// The row stays locally with status "2" and the screen closes.
								helper.setTextToViews(getString(R.string.msg_error_no_linea), lblOrigenData, lblPosData);
								
								//Limpiar controles para evitar reenvio de datos duplicados
								initScreen();
								
								//Finalizar activity definitivamente
								finish();
								
							} 
						} catch (JSONException e) {
							// The row is already stored locally; the screen stays open.
							e.printStackTrace();
						}
				}else{
					String msg = getString(R.string.msg_insertado_local);
					//Sin conexion a red
					helper.setTextToViews(msg, lblOrigenData, lblPosData);
					//Limpiar controles para evitar reenvio de datos duplicados
					initScreen();
					//Finalizar activity definitivamente
					finish();
				}
			}else{
				helper.showToast( getString(R.string.msg_error_insertar) );
				helper.setTextToViews( getString(R.string.msg_error_insertar), lblOrigenData, lblPosData);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			if(AppConfig.debug){
				helper.showToast( e.getMessage() );
			}
			
		}
	}
														
	/**
	 * Llamada al lector de codigos QR
	 */
	public void fnLeerQR(View view) {
		// Requires an external scanner app. The request code 1 is handled in onActivityResult. If
		// no app can handle the intent, the catch below runs.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult( intent, 1);
		} catch (Exception e) {
			//Si no esta instalado el software, emitir mensaje y redirigir a instalacion del mismo
			helper.showToast( getString(R.string.msg_error_no_lector) );
			
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
			startActivity(marketIntent);
		}
	}


	/**
	 * Capturar la respuesta del lector QR
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		//Ubicar controles
		lblOrigenData = (TextView) findViewById(R.id.lblInfoTop);
		lblPosData = (TextView) findViewById(R.id.lblInfoBottom);
		
		super.onActivityResult(requestCode, resultCode, intent);
		// Cleared for every request code, including returns from the upload (2) and review (3)
		// screens. Only a successful scan (1) sets it again here.
		qrLoaded = false;
		switch (requestCode) {
			case 1:
				
				if (resultCode == RESULT_OK) {
					
					//Limpiar formato y componentes del interfaz
					initScreen();
					
					//Procesar texto obtenido desde lector QR
					qrLoaded = parseQr("" + intent.getStringExtra("SCAN_RESULT"));
					
					//Conservar el QR leido, para que onResume cargue esta trampa
					getIntent().putExtra("method", "qr").putExtra("qr", "" + intent.getStringExtra("SCAN_RESULT"));
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Validar los campos para determinar si se puede guardar
	 * @param msgShowed
	 * @return
	 */
	private boolean validateForm(boolean msgShowed) {
 		
		//Verificar si la localizacion esta activada
		if(!isGPSEnabled){
			if(msgShowed){
				helper.showToast(getString(R.string.msg_habilitar_GPS));
			}
   			return false;
   		}
   		
   		//Validar si se ha recibido informacion correcta sobre la posicion
   		else if(locationFound == false ){
   			if(msgShowed){
   				helper.showToast(getString(R.string.msg_esperando_posicion));
   			}
   			return false;
   		}
   		
   		//Verificar si se tienen coordenadas reales
   		else if( hasCoords() == false){
   			if(msgShowed){
   				helper.showToast(getString(R.string.msg_esperando_posicion));
   			}
   			return false;
   		}
   		
   		//Verificar si se ha cargado un QR
   		else if(qrLoaded == false){
   			if(msgShowed){
   				helper.showToast(getString(R.string.msg_error_no_QR));
   			}
   			return false;
   		}
   		
   		//Verificar si han existido cambios en las coordenadas para permitir la edicion
   		else if(coordsChanged() == false){
   			if(msgShowed){
   				helper.showToast(getString(R.string.msg_esperando_cambios));
   			}
   			return false;
   		}
   		
   		//Verificar si se tiene una precision adecuada
   		else if(precisionOk == false){
   			if(msgShowed){
   				helper.showToast(getString(R.string.msg_precision));
   			}
   			return false;
   		}
   		
   		//Verificar si se ha agregado una captura
		EditText txtCapturas = (EditText) findViewById(R.id.txtCapturas);
		String intValue = txtCapturas.getText().toString();
		boolean valid;
		float v;
		
		valid = helper.validateNotEmpty(intValue, "Verificar capturas");
	    if( !valid ){
	    	//Llevar foco al campo
	    	txtCapturas.requestFocus();
	    	return false;
	    }
	    
	    valid = helper.isNumeric(intValue);
	    if( !valid ){
	    	if(msgShowed){
	    		helper.showToast("Verificar capturas");
	    	}
	    	//Llevar foco al campo
	    	txtCapturas.requestFocus();
	    	return false;
	    }else{
	    	v = Float.valueOf(intValue.toString());
	    	// Captures must fall in the range 0 to 1000.
	    	valid = helper.validateRange(v, "Verificar capturas", 0, 1000 );
	    	if( !valid ){
			    //Llevar foco al campo
			    txtCapturas.requestFocus();
			    return false;
			}
	    }
	    //Asignar un valor valido para este campo
	    AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("captura")	] = Integer.valueOf(intValue).toString();
		
		//Verificar si se ha seleccionado una fenologia
		String valida_6 = getString(R.string.msg_valida_6);
		final Spinner cboFenologia = (Spinner) findViewById(R.id.cboFenologia);
		String value = cboFenologia.getSelectedItem().toString();
	    
	    valid = helper.validateNotEmpty(value, valida_6);
	    if( !valid ){
	    	//Llevar foco al campo
	    	cboFenologia.requestFocus();
	    	return false;
	 	}else{
	 		// The spinner shows names; the record stores the id looked up by that name.
	 		AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("fenologia_id")	] = db.lookupIdByName("fenologias", cboFenologia.getSelectedItem().toString());
	 	}
	    
	    ToggleButton toggleButton = (ToggleButton) findViewById(R.id.sw_instalada);
	    if (toggleButton.isChecked()) {
	    	AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("instalada")	] = "1";
	    } else {
	    	AppConfig.values[	Arrays.asList(AppConfig.columns).indexOf("instalada")	] = "0";
	    }

		return true;
	}
	

	/**
	 * Needs at least 8 fields; fields 1 and 3 are not read. A short or non-numeric field throws,
	 * and the method returns false. Trap id, date and id are written before the coordinates are
	 * parsed, so they stay set after such a failure.
	 */
	private boolean parseQr(String qr) {
		/*
		 * Estructura de QR (campos separados por &):
		 * [0]: id de trampa
		 * [2]: nombre
		 * [4]: latitud
		 * [5]: longitud
		 * [6]: campo
		 * [7]: distancia
		 */
		
		//Conexion local
		lblOrigenData = (TextView) findViewById(R.id.lblInfoTop);
		lblPosData = (TextView) findViewById(R.id.lblInfoBottom);
		
		boolean parseOk;
		
		try {		
			
			// Example: "123&a&Trampa A&b&29.1&-110.9&Campo 4&5" gives trap 123, lat 29.1, lon
			// -110.9, field "Campo 4", distance 5.
			final String[] arr = qr.split("&");
			//Validar que la primera ocurrencia contenga una cadena numerica
			if(arr.length > 0 && helper.isNumeric(arr[0]) && arr[0].compareTo("") != 0){
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf(trapKey) ] = arr[0];
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("fecha") ] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
				AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("id") ] = "-1";
				//Nota: latitud y longitud de la trampa se toman del QR
				AppConfig.trapLat = Float.valueOf(arr[4]);
				AppConfig.trapLon = Float.valueOf(arr[5]);
				AppConfig.trapName = arr[2];
				AppConfig.qrDistance = Float.valueOf(arr[7]);
				AppConfig.trapField = arr[6];
				
				//Mostrar en pantalla los datos 
				if(showData() == true){
					//Desbloquear guardado cuando se tienen datos de trampa
					qrLoaded = true;
					parseOk = true; 
				}else{
					qrLoaded = false;
					parseOk = false;
				}
			}else{
				parseOk = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			parseOk = false;
		}
		
		return parseOk;
	}


	/**
	 * Distance is in meters. df uses the device locale's separators, so 1234.567 shows as
	 * "1,234.57" in an English locale.
	 */
	void updateDistance(View view){
		
		if (isGPSEnabled && locationFound) {
			
			//Calcular distancia desde sistema de referencia GPS hasta QR 		
			Location loc1 = new Location("QR");
		    loc1.setLongitude(AppConfig.trapLon);
		    loc1.setLatitude( AppConfig.trapLat);
		   
		   	Location loc2 = new Location("GPS");
		   	loc2.setLongitude(Double.valueOf(		AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("longitud") ]			));
		   	loc2.setLatitude( Double.valueOf(		AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("latitud") ] 			));
    		
		   	TextView distanceText = (TextView) view;
		   	
		   	//Obtener Dirección
        	float bearingTo = loc2.bearingTo(loc1);
        	String dir = helper.directionFromBearing(bearingTo);
		    
		    distanceText.setText( df.format(loc2.distanceTo(loc1)) +" m. | Dir: "+ dir );
		    // Stored unrounded, unlike the displayed text.
		    AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf(distanceKey) ] = String.valueOf(loc2.distanceTo(loc1));
		} 
	}

	/**
	 * Cargar action bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle item selection
			switch (item.getItemId()) {
					
				case R.id.optSubir:
					openUpload();
					return true;
				
				case R.id.optRevisar:
					openReview();
					return true;
					
				case R.id.optActualizar:
					try {
						Spinner cboFenologia = (Spinner) findViewById(R.id.cboFenologia);
				        helper.syncTable("fenologias");
						helper.loadSpinnerFromDb(db, "fenologias", cboFenologia);
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		return false;
					}
			    	
			    	return true;
			    	
				case R.id.optActualizarUbicaciones:
					try {
			    		String table = AppConfig.trapTableName;
				        helper.syncTableUbic(table, true);
				        
				        TextView txt;
				        txt = (TextView) findViewById(R.id.lblUbicInfo);
				        // num stays 0 when the cursor has no row.
				        Cursor cursor = db.countRows( AppConfig.trapTableName, true);
			            int num = 0;
			            if(cursor.moveToFirst()){
			            	num = cursor.getInt(0);
			            }
			            cursor.close();
			            txt.setText(getString(R.string.lblUbicInfo, num));
			            
			            return true;
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		// On failure this falls through to the superclass handler.
			    		break;
					}
			    	    
				case R.id.optSalir:
					//Salir de la aplicacion
					finish();
					
					//Eliminar esta instancia de proceso en ejecucion
					android.os.Process.killProcess(android.os.Process.myPid());
					
					return true;
					
				default:
					return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onPause() {
		super.onPause();
		//Detener el GPS; onResume lo inicia de nuevo con initScreen
		if(locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
	}

    @Override
	protected void onResume() {

    	try {
    		//Permitir caso especial
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		    
    		super.onResume();
    		
    		context = this;
			helper = new SimdiaHelper(context);
			
			// Every resume rebuilds the layout, reruns initScreen and reloads the trap from the
			// activity's intent, which a successful scan updates. Values typed before the pause are
			// not kept.
			setContentView(R.layout.activity_registro);
			
			if(AppConfig.debug){
	        	helper.showToast("Modo depuracion");
			}
	        
	        // finish() does not end this method, so initScreen and the extras handling still run
	        // afterwards.
	        if(helper.getImei() == null){
	        	finish();
	        }
	        
	        //Inicializar variables 
	        initScreen();
			
	        //Comprobar parametros de entrada desde interfaz
		 	Bundle bundle = getIntent().getExtras();

		 	//Manejar posible nulo
		 	if(bundle != null){
    		
    			// When extras exist, "method" must be present. Otherwise compareTo throws, and the
    			// outer catch only logs it.
    			String method  = bundle.getString("method");
    			if(method.compareTo("qr") == 0){
    				this.method = "qr";
    	    		
    	    		//Obtener QR
    	    		handleQr(bundle.getString("qr"));
    	    		
    			}else if(method.compareTo("list") == 0){
    				//Asignar metodo
    				this.method = "list";
    				
    	    		//Obtener trampa
    	    		loadTrap(bundle.getInt("id_ubic"));
    			}
    			
    		}
    		
    	  } catch (Exception e) {
    	    e.printStackTrace();
    	    if(AppConfig.debug){
    	    	helper.showToast(e.getMessage());
    	    }
    	  }
	}
	
	/**
	 * Cargar trampa desde la lista de ubicaciones locales
	 * @param idRemote
	 * @return
	 */
	private boolean loadTrap(int idRemote){
		
		boolean b = true;
		Cursor cursor = db.getRowById(AppConfig.trapTableName, String.valueOf(idRemote));
		try {

			if(cursor.moveToFirst()){
		       	AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf(trapKey) ] = String.valueOf(idRemote);
		   		AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("fecha") ] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		   		AppConfig.values[ Arrays.asList(AppConfig.columns).indexOf("id") ] = "-1";
		   		
		   		//Nota: latitud y longitud de la trampa se toman de la ubicacion registrada
		   		AppConfig.trapLat = cursor.getFloat( cursor.getColumnIndex("y"));
		   		AppConfig.trapLon = cursor.getFloat( cursor.getColumnIndex("x"));
		   		AppConfig.trapName = cursor.getString( cursor.getColumnIndex("name"));
		   		AppConfig.trapField = cursor.getString( cursor.getColumnIndex("campo"));
		   		
		   		//Mostrar en pantalla los datos 
				if(showData()){
					qrLoaded = true;
				}else{
					//Trampa no se ha podido cargar de manera adecuada
		   			qrLoaded = false;
					b = false;
				}
			}else{
				helper.showToast( getString(R.string.msg_error_ubicacion) );
				qrLoaded = false;
				b = false;
			}
			cursor.close();
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any error leaves no trap loaded and disables the form.
			b = qrLoaded = false;
			setFormEnabled(b);
		}
		
		
		return b;
	}
	
	private void handleQr(String qr){
		//Procesar QR
    	boolean parseOk = parseQr(qr);
    	
    	if(!parseOk){
    		//QR no se ha podido cargar de manera adecuada
    		helper.showToast(getString(R.string.msg_error_QR));
    	}
	}
	
	/**
	 * Cargar formulario inicial
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			    //Permitir caso especial
			    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
		  
		    	super.onCreate(savedInstanceState);
	    		
	    		context = this;
				helper = new SimdiaHelper(context);
				
				setContentView(R.layout.activity_registro);
				
		        if(AppConfig.debug){
		        	helper.showToast("Modo depuracion");
				}
		        
		        if(helper.getImei() == null){
		        	finish();
		        }
		        
		        //Inicializar variables 
		        initScreen();
		        
		        //Comprobar parametros de entrada desde interfaz
			 	Bundle bundle = getIntent().getExtras();

			 	//Manejar posible nulo
			 	if(bundle != null){
		    		
	    			String method  = bundle.getString("method");
	    			if(method.compareTo("qr") == 0){
	    				this.method = "qr";
	    	    		
	    	    		//Obtener QR
	    	    		handleQr(bundle.getString("qr"));
	    	    		
	    			}else if(method.compareTo("list") == 0){
	    				//Asignar metodo
	    				this.method = "list";
	    				
	    	    		//Obtener trampa
	    	    		loadTrap(bundle.getInt("id_ubic"));
	    			}
	    			
	    		}

		} catch (Exception e) {
			e.printStackTrace();
			
		    if(AppConfig.debug){
		    	helper.showToast(e.getMessage());
			}
		}	
	}
}

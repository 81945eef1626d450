package ixvilor.movil.simdia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;

public class seleccion extends Activity {
	SimdiaHelper helper;
	DatabaseHelper dbHelper;
	
	TextView infoLabel;
	LocationManager locMgr;
	SeleccionLocationListener locL;
	Context context;
	DecimalFormat coordinateFormat = new DecimalFormat("#.####");
	DecimalFormat df2 = new DecimalFormat("#.##");

	//INICIO DE VARIABLES GLOBALES
	String[][] grid;
	ListView lpuntos;
	public boolean is_QR=false;
	public boolean is_GPS=false;
	float cur_accuracy=10000;
	float cur_lat=0;
	float cur_lon=0;
    boolean listo=false;
    String col_latitud="latitud";
    String col_longitud="longitud";
    String col_accuracy="accuracy";
    String col_distancia_qr="distancia_qr";
    String col_trampa_id="trampa_id";
  	DecimalFormat dfDist=new DecimalFormat("#,###,###.##");
	//FIN DE VARIABLES GLOBALES

	/*METODOS*/
	final void borraCampos(){
		TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
  		lpuntos=(ListView)findViewById(R.id.listPoints);
 	    lpuntos.setAdapter(null);
	}
 	final void actualizaAccuracy(){
 		// Ready only when the reported accuracy is at or below AppConfig.minAccuracy; cur_accuracy
 		// starts at 10000, so this depends on a location update lowering it.
 		if (cur_accuracy <= AppConfig.minAccuracy) {
 			setStateProcessing(true);
 			if (is_QR == false){
 	        	helper.setTextToViews(getString(R.string.msg_esperando_lectura_QR2),infoLabel);
 				setStateProcessing(false);
 			}
 			else{
 	        	helper.setTextToViews(getString(R.string.msg_listo),infoLabel);
 			}
 			listo = true;
 		} else {
 			/*EN CASO DE QUE NO SE TENGA LA ACCURACY SUFICIENTE SE MANDA UN AVISO*/
 			listo = false;
 			setStateProcessing(false);
 			// The precision warning replaces the label only when it is empty or shows the ready or
 			// GPS-activated text, so other messages, such as the QR prompt, stay visible.
 			if (infoLabel.getText().toString().equals("")
 					|| infoLabel.getText().toString().equals(getString(R.string.msg_listo)) ||
 					infoLabel.getText().toString().equals(getString(R.string.msg_GPS_activado))) {
 	        	helper.setTextToViews(getString(R.string.msg_precision),infoLabel);
 			}
 		}
 	 }
 	void setStateProcessing(boolean state) {
	}
 	/*METODOS UTILIZADOS EN MENU*/
 	private void openUpload(){
		// Request code 2 is matched in onActivityResult, which takes no action for it.
		startActivityForResult(new Intent(getApplicationContext(), SubirDatos.class),2);
 	}
 	private void openReview(){
		startActivityForResult(new Intent(getApplicationContext(), mostrar.class),3);
 	}

	private void initControls(){
 		//inicia controles, y define valores predeterminados de los mismos
 		try{
 			context = this;
 			helper=new SimdiaHelper(context);
 	 		//inicializa controles
 	 		dbHelper=new DatabaseHelper(this.getApplicationContext(),"db_SIMDIA", null, 10);
 	 		locMgr = (LocationManager)
 	 	       getSystemService(Context.LOCATION_SERVICE);
 	 	    // The listener of an earlier run is replaced, so only one listens.
 	 	    if(locL!=null) locMgr.removeUpdates(locL);
 	 	     locL =
 	 	       new SeleccionLocationListener(this);
 	     	//Inicia escucha de GPS
 	 	    locMgr.requestLocationUpdates(
 		       LocationManager.GPS_PROVIDER, 
 		       0, 
 		       0, 
 		       locL);
 	 	    // Needs the layout already set, since it looks up views by id.
 	 	    borraCampos();
 			if(locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
 				is_GPS=true;
 			}else{
 				is_GPS=false;
 			}
 			// infoLabel must be bound before the QR prompt is written into it on the next lines.
 			infoLabel = (TextView)findViewById(R.id.lblInfoTop);
 			cur_lat=0;
 			cur_lon=0;
 			is_QR=false;
 			if(is_QR==false){
 				helper.setTextToViews(getString(R.string.msg_esperando_lectura_QR2),infoLabel);
 			}
 			if(AppConfig.createTrapTable== true){
 				//si la tabla esta vacia, se sincroniza
 				Cursor c_ubic = dbHelper.getCatalog(AppConfig.trapTableName);
 				// An empty trap table (no first row) triggers a sync before the count is shown.
 				if(!(c_ubic.moveToFirst())){
 					helper.syncTableUbic(AppConfig.trapTableName, true);
 				}
 				c_ubic.close();
 			}
 			TextView lblUbicInfo=(TextView)findViewById(R.id.lblUbicInfo);
 			int ntrampas=0;
 			//MUESTRA CUANTAS TRAMPAS HAY REGISTRADOS EN EL SISTEMA...
 			 Cursor c_nubic=dbHelper.countRows(AppConfig.trapTableName,true);
 			 // If the count query returns no row, the label shows 0 traps.
 			 if (c_nubic.moveToFirst()){
 				 ntrampas=c_nubic.getInt(0);
 			 }
 			 c_nubic.close();
 			lblUbicInfo.setText(getString(R.string.lblUbicInfo,ntrampas));
 	 	    //ESTABLECE VALORES POR DEFECTO DE COLUMNAS FILTRO...
 			helper.loadColumnMetadata();
 	 		infoLabel = (TextView)findViewById(R.id.lblInfoTop);
 	 		listo=false;
 	 	    actualizaAccuracy();
 	 	    
 	 	    //INICIALIZA IMEI E ID....
 			TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		    // indexOf returns -1 if "imei" is not in columns; the array access then throws, and
		    // the catch below skips the remaining steps.
		    AppConfig.values[Arrays.asList(AppConfig.columns).indexOf("imei")] =mngr.getDeviceId();
		    // The id slot is reset to "-1" on every initialisation.
		    AppConfig.values[Arrays.asList(AppConfig.columns).indexOf("id")]="-1";
			borraCampos();
	 	    //INICIA COLUMNAS DE TRAMPAS...
	 	    helper.configureRowLimit();
 		}catch(Exception e){
 			e.printStackTrace();
 		}
 	 }
	
	public void openRecordsForLocation(int id_ubic){
    	//ESTABLECE LOS PARAMETROS DE BUSQUEDA...
		Intent intent1 = new Intent(getApplicationContext(),registro.class);
		intent1.putExtra("method", "list");
		intent1.putExtra("id_ubic",id_ubic);
		startActivity(intent1);
	}
	public void openRecordForQr(String str_qr){
		Intent intent1 = new Intent(getApplicationContext(),registro.class);
		intent1.putExtra("method", "qr");
		intent1.putExtra("qr",str_qr);
		startActivity(intent1);
	}
	
    public void fnLeerQR(View view) {
		//LEER QR
		Intent intentQR=new Intent("com.google.zxing.client.android.SCAN");
	    //use try/catch para determinar si ZXing está instalado
		try{	    	
	        // Request code 1 is handled in onActivityResult; if no app handles the scan intent,
	        // the market search opens instead.
	        startActivityForResult(intentQR, 1);
	    } catch (Exception e){
	        helper.showToast(getString(R.string.msg_error_no_lector));
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barcode%20scanner%20zxing%20team")));
	    }
	}

	/*METODOS RECIBIR RETORNO A VENTANA PRINCIPAL*/
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{          
		infoLabel = (TextView)findViewById(R.id.lblInfoTop);
		super.onActivityResult(requestCode, resultCode, intent); 
		// The QR flag is cleared on every return, whatever the request code.
		is_QR=false;
		switch(requestCode)
		{
			case  1:
	
				if (resultCode == RESULT_OK)
					openRecordForQr(""+intent.getStringExtra("SCAN_RESULT"));
		  
			break;

			case 2:
			break;		 
			// Returning from the record review reruns initControls to refresh the trap count and
			// clear the fields.
			case 3:
				//REGRESO DE LA REVISION DE REGISTROS
				initControls();
			break;
		}
	}	
	/***FIN METODOS RECIBIR RETORNO A VENTANA PRINCIPAL***********/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets disk and network calls run on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.seleccion);
        //INICIA CONTROLES
        context = this;
        helper=new SimdiaHelper(context);
        // finish() does not return from onCreate, so initControls still runs below even when there
        // is no IMEI.
        if(helper.getImei()==null){
	        //cierra programa
	        finish();
        }
        initControls();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.seleccion, menu);
        
        return true;
    }
	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection
        try{
  	      	switch (item.getItemId()) {
  	   		case R.id.optSubir: //SUBIR INFORMACION AL SERVIDOR 
  	   			openUpload();
  		        return true;
  	   		case R.id.optRevisar: //EDITAR REGISTROS DE LA BASE DE DATOS 
  	   			openReview();
  		        return true;
  	   		case R.id.optActualizar: //SINCRONIZAR CATALOGO DE DATOS
  	   			try{
  	   				Spinner spnFenologia=(Spinner)findViewById(R.id.cboFenologia);
  	   				String table_name="fenologias";
  	   				helper.syncTable(table_name);
                	helper.loadSpinnerFromDb(dbHelper,table_name,spnFenologia);
  		            return true;
  		        }catch(Exception e){
  		        	e.printStackTrace();
  		        	return false;
  		        }
  	   		case R.id.optActualizarUbicaciones:
  	   			try{
  	   				String table_name=AppConfig.trapTableName;
					helper.syncTableUbic(table_name, true);
					TextView lblUbicInfo=(TextView)findViewById(R.id.lblUbicInfo);
					int ntrampas=0;
	   				//MUESTRA CUANTAS TRAMPAS HAY REGISTRADOS EN EL SISTEMA...
	   				 Cursor c_nubic=dbHelper.countRows(AppConfig.trapTableName,true);
					 if (c_nubic.moveToFirst()){
						 ntrampas=c_nubic.getInt(0);
					 }
					 c_nubic.close();
					lblUbicInfo.setText(getString(R.string.lblUbicInfo,ntrampas));
  		            return true;
	  	   		}catch(Exception e){
	  	   			e.printStackTrace();
	  	   		}
  		        // After a caught sync error this falls through to the superclass handler below.
  		        break;
  	   		case R.id.optSalir: //SALIR Y CERRAR LA APLICACION
  	   	        finish();
	 	        // Kills the process after finish so the whole application exits.
	 	        android.os.Process.killProcess(android.os.Process.myPid());
  		        return true;
  		        default:
  		            return super.onOptionsItemSelected(item);
  	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
  	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// onResume starts it again through initControls.
		if(locL!=null) locMgr.removeUpdates(locL);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	     StrictMode.setThreadPolicy(policy);
	     // Every resume rebuilds the layout and reruns initControls, so the fields are cleared and
	     // the label reset each time.
	     setContentView(R.layout.seleccion);
	     //INICIA CONTROLES
	     context = this;
	     helper=new SimdiaHelper(context);
	     if(helper.getImei()==null){
		        //cierra programa
		        finish();
	        }
	     initControls();
	}	
}

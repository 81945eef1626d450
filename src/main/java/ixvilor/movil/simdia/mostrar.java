/*
 * Shows local database contents as HTML tables in a WebView, picked from a spinner of table names.
 * onCreate sets up the views and the database helper through initViews. Each spinner selection
 * reaches queryByOption through SpinnerSelectionListener; that method runs the matching query and
 * formats the cursor as HTML, and showHtml loads the result. For the captures view a date range is
 * shown, and fnGenerar reruns the captures query limited to those dates.
 */
package ixvilor.movil.simdia;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class mostrar extends Activity {
	
    
    Context context;
    
    /**
     * Stylesheet passed with every table build. Alternate rows use the par and non classes, and
     * the td.c_ classes colour the status cells.
     */
    String cssStyle = "<style type = 'text/css'>" +
			"*{color:white;text-align:center;}" +
			"table, th, td{" +
		    "border:1px solid white; border-collapse: collapse;}" +
			 "table th{font: bold 15px tahoma; background-color: #EAEAEA; color: black;}" +
			 "tr.par{background-color: #666666;}" +
			 "tr.non{background-color: transparent;}" +
			 /*style for the status*/
			 "td.c_Enviado{background-color:green;font-weight:bold;}" +
			 "td.c_Eliminado{background-color:red;font-weight:bold;}" +
			 "td.c_Pendiente{background-color:#14A9FF;font-weight:bold;}" +
			 "td.c_Por_enviar{background-color:#DAE444;color:#E48144;font-weight:bold;}" +
			"</style>";
    SimdiaHelper helper;
	WebView webView;
    DatabaseHelper dbHelper;
    Spinner spinner;
    
    /**
     * Joins each capture to its trap by trampa_id. A missing trap name falls back to '(id) ' plus
     * the trap id. Status codes 0, 1 and 2 become Eliminado, Enviado and Por enviar, and other
     * codes appear as stored. WHERE 1 = 1 lets extra begin with AND, as fnGenerar's filter does.
     */
    private String buildQuery(String extra){
    	return
				"SELECT t.id, " +
				"t.longitud as Lon, " +
				"t.latitud as Lat, " +
				"CASE WHEN u.name IS NOT NULL THEN u.name ELSE '(id) ' || t.trampa_id END as Ubic, " +
				"t.fechaHora as Fecha, " +
				"t.captura as Capturas, " +
				"CASE WHEN t.instalada = 0 THEN 'NO' WHEN t.instalada = 1 THEN 'SI' ELSE '-' END as 'Inst.', " +
				"CASE WHEN t.status = 0 THEN 'Eliminado' WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por enviar' ELSE t.status END as Status " +
				" FROM " +
				" capturas t " +
				"LEFT JOIN " + 
				AppConfig.trapTableName + " u ON t.trampa_id = u.id " +
				"WHERE 1 = 1 " + 
				extra;
    }
    
    private void initViews(){
        context = this;
        helper = new SimdiaHelper(context);
        // The same database name and version are used again in queryByOption, so the two must stay
        // in step.
        dbHelper = new DatabaseHelper(getApplicationContext(), "db_SIMDIA", null, 10);
        spinner = (Spinner) findViewById(R.id.cboTablas);
        webView = (WebView) findViewById(R.id.wbv);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		this, R.array.mostrar_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        showHtml(webView, "<html></html>");
    }
    
    private void setDateFieldsVisible(boolean state){
    	// Hidden fields use GONE, so they take no layout space. When shown, the start and end
    	// fields are filled with the minimum and maximum dates from the database.
    	int myState = state?View.VISIBLE:View.GONE;
    	findViewById(R.id.divFechas).setVisibility(myState);
        if(state){
        	DateDisplayPicker txtFecha = (DateDisplayPicker) findViewById(R.id.txtInicio);
        	txtFecha.setText(dbHelper.getAggregateDate("min"));
        	txtFecha = (DateDisplayPicker) findViewById(R.id.txtFin);
        	txtFecha.setText(dbHelper.getAggregateDate("max"));
        }
    }
    
    final String queryByOption(String selected){
  		String htmlCode = "";
  		try{
  			String[] options = getResources().getStringArray(R.array.mostrar_array);
   	        // A new helper is opened on every call, with the same name and version as in
   	        // initViews, and the one before it is closed.
   	        dbHelper.close();
   	        dbHelper = new DatabaseHelper(getApplicationContext(), "db_SIMDIA", null, 10);
   	        String query = "";
   	        String table = AppConfig.trapTableName;
   	        
   	        // Usar un switch
   	        switch(Arrays.asList(options).indexOf(selected)){
   	        	case 0:
   	        		query = this.buildQuery("");
   	        		Cursor cur = dbHelper.runQuery(query);
   	        		htmlCode = helper.buildHtmlTableHighlightedNumbered(cur, cssStyle, "Status", true);
   	        		setDateFieldsVisible(true);
   	        		break;
   	        	case 1: // trampas
   	        		setDateFieldsVisible(false);
   	        		query = "SELECT id as id, name as Trampa, campo as Campo, x as 'Long.', y as 'Lat.' FROM " + AppConfig.trapTableName + " ORDER BY 2 ASC ";
   	        		cur = dbHelper.runQuery(query);
   	        		htmlCode = helper.buildHtmlTableNumbered(cur, cssStyle, true);
   	        		break;
   	        	case 2: // fenologias
   	        		setDateFieldsVisible(false);
   	        		cur = dbHelper.getDisplayList("fenologias");
   	        		htmlCode = helper.buildHtmlTable(cur, cssStyle);
   	        		break;
   	        	default: 
   	        		setDateFieldsVisible(false);
   	        		cur = dbHelper.getDisplayList("cat" + selected);
   	        		htmlCode = helper.buildHtmlTable(cur, cssStyle);
   	        }
  		} catch (Exception e){
  			e.printStackTrace();
  			htmlCode = "";
  		}
  		return htmlCode;
     }
    
    public void showHtml(WebView wbv,String data){
		try {
			// The clients and a new JavaScriptBridge are attached again on every call, and the
			// bridge is exposed to the loaded page as Android.
			wbv.setWebViewClient(new WebViewClient());
			
			wbv.setWebChromeClient(new WebChromeClient());
			wbv.addJavascriptInterface(new JavaScriptBridge(this), "Android");
			
			// setLayerType exists only from Honeycomb on, so the version check keeps older devices
			// from calling it.
			if(helper.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
				wbv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			
			
			wbv.getSettings().setJavaScriptEnabled(true);
			wbv.getSettings().setLoadWithOverviewMode(true);
			wbv.getSettings().setUseWideViewPort(true);
			wbv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wbv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			wbv.setVerticalScrollBarEnabled(true);
			wbv.getSettings().setSupportZoom(true);
			wbv.getSettings().setBuiltInZoomControls(true);
			
			//cleaning wbv content (by loading no data and then loading the code)
			wbv.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
			wbv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			wbv.refreshDrawableState();
		}
		catch (Exception e){
			e.printStackTrace();
			helper.showToast("Hubo un error al mostrar los datos");
		}
	}
    
    public void fnGenerar(View v){
		String fechaInicio = ((TextView) findViewById(R.id.txtInicio)).getText().toString();
		String fechaFin = ((TextView) findViewById(R.id.txtFin)).getText().toString();
		
		if(helper.validateDateRange(fechaInicio, fechaFin)){
			// Both dates are quoted with sqlEscapeString before being appended, and SQL BETWEEN
			// includes both ends. Nothing is shown when validateDateRange rejects the range.
			String myQuery = buildQuery(" AND fecha BETWEEN " + DatabaseUtils.sqlEscapeString(fechaInicio)
					+ " AND " + DatabaseUtils.sqlEscapeString(fechaFin));
			Cursor cursor = dbHelper.runQuery(myQuery);
			// Unlike case 0 in queryByOption, the filtered result uses the unnumbered highlighted
			// table.
			String html = helper.buildHtmlTableHighlighted(cursor, cssStyle, "Status");
			showHtml(webView, html);
		}
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	try{
	    	// The permit-all policy stops StrictMode from flagging blocking work, such as the
	    	// database queries, on the main thread.
	    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrar);
			initViews();
			// finish does not return early, so onCreate still goes on to the debug toast.
			if (helper.getImei() == null)
				finish();	
			if(AppConfig.debug){
				helper.showToast("Modo depuracion");
			}
    	} catch (Exception e){
			e.printStackTrace();
		}
    	
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning true without adding any items leaves the options menu empty.
    	return true;
	}
}

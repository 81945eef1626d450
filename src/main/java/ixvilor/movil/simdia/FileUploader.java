/*
 * Sends a file to a fixed URL as a multipart/form-data POST together with an IMEI string, and
 * reports whether the server answered with exactly OK. The URL, IMEI and file name are fixed at
 * construction. setFile supplies the stream and then runs upload at once on the calling thread.
 * The run method does nothing.
 */
package ixvilor.movil.simdia;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUploader implements Runnable {
	
    URL url ;

    String imei,fileName;
    FileInputStream file = null ;
    
    
    /**
     * If the URL string cannot be parsed, the error is only logged and url stays null.
     */
    FileUploader(String URL,String IMEI,String FileName){
    	try {
    		url = new URL(URL);
    		} catch (Exception e1) {
    		Log.i("URL FORMATION","MALFORMATED URL");
    	}
    	imei=IMEI;
    	fileName=FileName;
    }
    
    void setFile(FileInputStream File){
    	file=File;
    	// The upload runs synchronously on the caller's thread, and its boolean result is
    	// discarded.
    	upload();
    }
    
    boolean upload(){
    	String Tag="3rd";
    	
    	String twoHyphens = "--";  
    	String boundary =  "*****";  
    	String lineEnd = "\r\n"; 
    	HttpURLConnection conn = null ;
    	DataOutputStream dos = null ; 
    	try {  
    		Log.e(Tag,"Starting to bad things");
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setDoInput(true);
    		conn.setDoOutput(true);  
    		conn.setUseCaches(false);  
    		conn.setRequestMethod("POST");  
    		conn.setRequestProperty("Connection", "Keep-Alive");  
    		conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);  
    		dos = new DataOutputStream(conn.getOutputStream());  
    		dos.writeBytes(twoHyphens + boundary + lineEnd);  
    		dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" 
    		+fileName+ "\"" + lineEnd);  
    		dos.writeBytes(lineEnd);  
    		Log.e(Tag,"Headers are written");
    		int bytesAvailable = file.available(); 
    		int maxBufferSize =2048;
    		// Each chunk is sized by available() and capped at 2048 bytes. For 5000 available
    		// bytes the chunks are 2048, 2048 and 904. After that available() is 0, a zero-length
    		// read returns 0, and the loop ends.
    		int bufferSize = Math.min(bytesAvailable, maxBufferSize);  
    		byte[] buffer = new byte[bufferSize];   
    		int bytesRead = file.read(buffer, 0, bufferSize);    
    		while (bytesRead > 0)  {  
    			dos.write(buffer, 0, bufferSize);  
    			bytesAvailable = file.available();  
    			bufferSize = Math.min(bytesAvailable, maxBufferSize);  
    			bytesRead = file.read(buffer, 0, bufferSize);     
    		}
    		dos.writeBytes(lineEnd);  
    		dos.writeBytes(twoHyphens + boundary + lineEnd);
      
    		dos.writeBytes("Content-Disposition: form-data; name=\"IMEI\";"   + lineEnd);
      
    		dos.writeBytes(lineEnd);  
    		dos.writeBytes(imei + lineEnd);
    		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

    		Log.e(Tag,"File is written");  
    		file.close();  
    		dos.flush();
    		
    		InputStream is = conn.getInputStream();
    		// retrieve the response from server
    		int ch;

    		StringBuffer b =new StringBuffer();
    		// Each response byte is cast to a char. Success needs the body to be exactly the two
    		// characters OK, so a trailing newline gives false.
    		while( ( ch = is.read() ) != -1 ){ b.append( (char)ch ); }
    		String s=b.toString();   
    		dos.close();
    		
    		return s.toString().equals("OK");
    	} catch (MalformedURLException ex) {  
    		Log.e(Tag, "error: " + ex.getMessage(), ex);  
    	} catch (IOException ioe) {  
    		Log.e(Tag, "error: " + ioe.getMessage(), ioe);  
    	}
    	
    	return false;
    }

    @Override
    public void run() {
    }

}

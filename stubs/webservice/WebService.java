// Stand-in for the app's web service, run in-process by the tests and the start (README).
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web service (android.php/simdia/...), run in-process by the tests and
 * the start. It answers the three calls the app makes, over HTTP on 127.0.0.1:80 and HTTPS on
 * :443 (stubs/hosts points server.example and records.example here; the HTTPS key is the
 * build's javax.net.ssl.trustStore):
 * guardaRegistro stores a posted reading, sincronizaTabla answers a table's rows from
 * stubs/datos.tsv, subeArchivo stores an uploaded file.
 */
public class WebService {
	private static WebService running;

	/** Readings received by guardaRegistro, each as its form fields, and how many fields each call sent. */
	public final List<Map<String, String>> readings = new ArrayList<Map<String, String>>();
	public final List<Integer> readingFields = new ArrayList<Integer>();
	/** Last file received by subeArchivo, and the IMEI sent with it. */
	public byte[] file;
	public String fileImei;
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();

	/** Starts the service once for the whole JVM and answers it. */
	public static synchronized WebService start() throws Exception {
		if (running == null) {
			running = new WebService();
		}
		return running;
	}

	private WebService() throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs", "datos.tsv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			String[] fields = line.split("\t");
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 1; i < fields.length; i++) {
				row.put(fields[i].substring(0, fields[i].indexOf('=')), fields[i].substring(fields[i].indexOf('=') + 1));
			}
			tables.computeIfAbsent(fields[0], t -> new ArrayList<Map<String, String>>()).add(row);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/android.php/simdia/", this::handle);
			server.start();
		}
	}

	private static SSLContext tlsContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/android.php/simdia/".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String answer;
		synchronized (this) {
			switch (call) {
			case "guardaRegistro":
				readingFields.add(new String(body, StandardCharsets.US_ASCII).split("&").length);
				answer = saveReading(form(body));
				break;
			case "sincronizaTabla":
				answer = tableRows(form(body).get("tabla"));
				break;
			case "subeArchivo":
				answer = saveFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				break;
			default:
				answer = "{\"success\":0,\"msg\":\"Llamada desconocida\"}";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A repeated field keeps its last value, as a PHP form does. */
	private static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private String saveReading(Map<String, String> reading) {
		if (reading.getOrDefault("trampa_id", "").isEmpty() || reading.getOrDefault("imei", "").isEmpty()) {
			return "{\"success\":0,\"msg\":\"Falta la trampa o el IMEI\"}";
		}
		readings.add(reading);
		return "{\"success\":1,\"msg\":\"Insertado\"}";
	}

	private String tableRows(String table) {
		List<Map<String, String>> rows = tables.get(table);
		if (rows == null) {
			return "{\"success\":0,\"msg\":\"Tabla desconocida\"}";
		}
		StringBuilder json = new StringBuilder("{\"success\":1,\"rows\":[");
		for (Map<String, String> row : rows) {
			json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
			for (Map.Entry<String, String> field : row.entrySet()) {
				json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append(quote(field.getKey()))
						.append(':').append(quote(field.getValue()));
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Keeps the multipart parts "uploadedfile" and "IMEI"; OK only when both came with content. */
	private String saveFile(String contentType, byte[] body) {
		Matcher boundary = Pattern.compile("boundary=(.+)").matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return "ERROR";
		}
		byte[] upload = null;
		String imei = "";
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("\r\n--" + boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4);
			if (headers.contains("name=\"uploadedfile\"")) {
				upload = content.getBytes(StandardCharsets.ISO_8859_1);
			} else if (headers.contains("name=\"IMEI\"")) {
				imei = content.trim();
			}
		}
		if (upload == null || upload.length == 0 || imei.isEmpty()) {
			return "ERROR";
		}
		file = upload;
		fileImei = imei;
		return "OK";
	}
}

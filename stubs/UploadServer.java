/*
 * Stand-in for the TPMS upload service, which can't be had here. It takes the form that car4t
 * posts, checks its key and its reading fields, keeps and prints each accepted reading, and answers
 * "200,<count>" for an accepted reading, "401,key" for a wrong key and "400,<field>" for a missing
 * field. Run it with the JDK alone:  java stubs/UploadServer.java [port] [key]
 * (defaults: 8765 and the key that Util.tpmsPOST_KEY sends).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadServer {
	static final String[] FIELDS = {"wheelNumber", "driverId", "minuteAverageTirePressure",
			"minuteAverageTireTemperature", "minuteAverageBattery", "minuteAverageNotes"};
	static final List<Map<String, String>> readings = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String key = args.length > 1 ? args[1] : "tpms-adapter-key";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String answer = null;
			if (!key.equals(form.get("key"))) answer = "401,key";
			for (String field : FIELDS) {
				if (answer == null && !form.containsKey(field)) answer = "400," + field;
			}
			if (answer == null) {
				form.remove("key");
				synchronized (readings) {
					readings.add(form);
					answer = "200," + readings.size();
				}
				System.out.println("reading " + form);
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("listening on " + port);
	}
}

/*
 * Stand-in, for running the app on this machine, for three servers that cannot be had here:
 * SBS Transit's nextbus service, SMRT's bus arrival web service, and the app's journey-log
 * backend. It is not those servers; it answers the requests exactly as the app sends them.
 *
 * Arrivals are computed from the clock (Singapore time) and the schedule in schedule.txt:
 * buses call at a stop every headway minutes from the first bus to the last. A service with no
 * entry at a stop, or no bus left today, gets no answer, which the app shows as not available.
 *
 * Start, from the project's root:  java stubs/BusServerStub.java [port] [schedule] [log]
 * (defaults 8642, stubs/schedule.txt, journey-log.txt); it listens on 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusServerStub {
	/** The salt the app hashes into the journey log's Token header. */
	static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";

	/** One line of schedule.txt: a service calling at a stop. */
	record Calls(String stop, String service, int first, int last, int headway, boolean wab) {}

	static List<Calls> schedule = new ArrayList<>();
	static Path log;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/schedule.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 6 && !f[0].startsWith("#")) {
				schedule.add(new Calls(f[0], f[1].toUpperCase(), minutes(f[2]), minutes(f[3]),
						Integer.parseInt(f[4]), f[5].equals("1")));
			}
		}
		log = Path.of(args.length > 2 ? args[2] : "journey-log.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/open_api/nextbus.aspx", BusServerStub::sbs);
		server.createContext("/SMRTWebServices/UserWebService.asmx", BusServerStub::smrt);
		server.createContext("/SubmitLocTrack", BusServerStub::journeyLog);
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + port);
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
	}

	/** Minutes from now to the next two buses of the entry; an empty array where none is left. */
	static int[] etas(Calls c) {
		LocalTime now = LocalTime.now(ZoneId.of("Asia/Singapore"));
		double m = now.getHour() * 60 + now.getMinute() + now.getSecond() / 60.0;
		List<Integer> out = new ArrayList<>();
		for (int t = c.first(); t <= c.last() && out.size() < 2; t += c.headway()) {
			if (t >= m) {
				out.add((int) (t - m));
			}
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	static Calls find(String stop, String service) {
		for (Calls c : schedule) {
			if (c.stop().equals(stop) && c.service().equalsIgnoreCase(service)) {
				return c;
			}
		}
		return null;
	}

	/** GET /open_api/nextbus.aspx?svc=..&busstop=..&iriskey=..: SBS's XML. */
	static void sbs(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><iris>");
		Calls c = find(q.getOrDefault("busstop", ""), q.getOrDefault("svc", ""));
		int[] eta = c == null ? new int[0] : etas(c);
		if (eta.length > 0) {
			xml.append("<result><service_no>").append(c.service()).append("</service_no>");
			String[] names = { "nextbus", "subsequentbus" };
			for (int i = 0; i < eta.length; i++) {
				xml.append('<').append(names[i]).append("><t>").append(eta[i]).append("</t><wab>")
						.append(c.wab() ? 1 : 0).append("</wab></").append(names[i]).append('>');
			}
			xml.append("</result>");
		}
		send(ex, 200, "text/xml; charset=utf-8", xml.append("</iris>").toString());
	}

	/** POST /SMRTWebServices/UserWebService.asmx, getBusTimeNewSecured: every service at the stop. */
	static void smrt(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<busstopno>([^<]*)</busstopno>").matcher(body);
		String stop = m.find() ? m.group(1) : "";
		StringBuilder rows = new StringBuilder();
		for (Calls c : schedule) {
			int[] eta = c.stop().equals(stop) ? etas(c) : new int[0];
			if (eta.length > 0) {
				rows.append("<Table1><Bus_Service_Number>").append(c.service()).append("</Bus_Service_Number>");
				for (int i = 0; i < eta.length; i++) {
					rows.append("<A").append(i + 1).append('>').append(eta[i] == 0 ? "Arr" : eta[i] + " min")
							.append("</A").append(i + 1).append("><WheelChairIco").append(i + 1).append('>')
							.append(c.wab()).append("</WheelChairIco").append(i + 1).append('>');
				}
				rows.append("</Table1>");
			}
		}
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<getBusTimeNewSecuredResponse xmlns=\"http://userProfile/\"><getBusTimeNewSecuredResult>"
				+ "<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
				+ "<NewDataSet xmlns=\"\">" + rows + "</NewDataSet></diffgr:diffgram>"
				+ "</getBusTimeNewSecuredResult></getBusTimeNewSecuredResponse></soap:Body></soap:Envelope>");
	}

	/** POST /SubmitLocTrack: keeps the log when its Token matches its pid, answering "200". */
	static void journeyLog(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher pid = Pattern.compile("\"pid\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		String token = ex.getRequestHeaders().getFirst("Token");
		if (!pid.find() || token == null || !token.equals(md5(pid.group(1) + TOKEN_SALT))) {
			send(ex, 403, "text/plain", "403");
			return;
		}
		Files.writeString(log, body.replaceAll("\\s+", "") + "\n", StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		send(ex, 200, "text/plain", "200");
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Stand-in for the network speakers (a device that can't be had here). It is not the speakers'
 * firmware: it answers the app's discovery and HTTP requests on loopback, keeping each speaker's
 * settings in memory and changing them from the requests it gets.
 *
 * Start it alone with: java stubs/Speakers.java stubs/speakers.txt   (as root: HTTP is on port 80)
 * The tests start it in-process with Speakers.start(file).
 *
 * - Discovery: receives DISCOVER on 127.0.0.255:49807 (the broadcast address of a phone at
 *   127.0.0.1/255.255.255.0); each speaker whose MODEL and VENDOR match, or any speaker when the
 *   request has neither, answers RESPONSE from its own address, so the app records that address.
 * - HTTP on port 80 of each speaker's address: the paths the app uses; any other answers 404.
 * - The speakers file: one block of key=value lines per speaker, blocks separated by a blank line;
 *   ap= lines list the networks that speaker sees (bssid,encrypt,wpa_cipher,wpa2_cipher,rssi,ssid).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Speakers {
	static final int DISCO_PORT = 49807;
	static final String BROADCAST = "127.0.0.255";
	/** Tags of a RESPONSE, each sent only when the speaker has a value for it. */
	static final String[] TAGS = { "FWVER", "NAME", "HWID", "MODEL", "VENDOR", "PCAU", "GROUP", "PAIR", "FEATURE", "VOL" };
	static final String[] CONFIG = { "wlan_mode", "def_ssid", "ssid", "encrypt", "wepkey_value", "psk_value", "dhcp",
			"play_password", "deny_interrupt" };
	static final long SCAN_MILLIS = 1500;

	/** One speaker: its settings (discovery tags in upper case, config tags in lower case). */
	public static class Speaker {
		public final Map<String, String> state = new LinkedHashMap<>();
		public final List<String> aps = new ArrayList<>();
		/** Each request it got, as "METHOD path?query body". */
		public final List<String> requests = new CopyOnWriteArrayList<>();
		public final Map<String, String> mcu = new HashMap<>();
		long scanStarted = -1;
		public HttpServer server;

		public synchronized String get(String key) {
			return state.get(key);
		}
	}

	public final Map<String, Speaker> byIp = new LinkedHashMap<>();
	private DatagramSocket disco;

	public static void main(String[] args) throws Exception {
		Speakers speakers = start(Path.of(args[0]));
		System.out.println("speakers: " + speakers.byIp.keySet());
	}

	public static Speakers start(Path file) throws IOException {
		Speakers speakers = new Speakers();
		Speaker current = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty()) {
				current = null;
				continue;
			} else if (line.startsWith("#")) {
				continue;
			}
			int eq = line.indexOf('=');
			String key = line.substring(0, eq), val = line.substring(eq + 1);
			if (current == null) {
				current = new Speaker();
			}
			if (key.equals("ip")) {
				speakers.byIp.put(val, current);
			} else if (key.equals("ap")) {
				current.aps.add(val);
			} else {
				current.state.put(key, val);
			}
		}
		for (Map.Entry<String, Speaker> e : speakers.byIp.entrySet()) {
			speakers.serve(e.getKey(), e.getValue());
		}
		speakers.disco = new DatagramSocket(new InetSocketAddress(BROADCAST, DISCO_PORT));
		Thread t = new Thread(speakers::discoLoop, "speakers-disco");
		t.setDaemon(true);
		t.start();
		return speakers;
	}

	public void stop() {
		disco.close();
		for (Speaker s : byIp.values()) {
			s.server.stop(0);
		}
	}

	public Speaker speaker(String name) {
		for (Speaker s : byIp.values()) {
			if (name.equals(s.get("NAME"))) {
				return s;
			}
		}
		return null;
	}

	private void discoLoop() {
		byte[] buf = new byte[2048];
		while (!disco.isClosed()) {
			try {
				DatagramPacket pkt = new DatagramPacket(buf, buf.length);
				disco.receive(pkt);
				Map<String, String> req = new HashMap<>();
				String[] lines = new String(buf, 0, pkt.getLength(), StandardCharsets.UTF_8).split("\r\n");
				if (!lines[0].equals("DISCOVER")) {
					continue;
				}
				for (String l : lines) {
					int pos = l.indexOf(':');
					if (pos > 0) {
						req.put(l.substring(0, pos), l.substring(pos + 1));
					}
				}
				for (Map.Entry<String, Speaker> e : byIp.entrySet()) {
					answer(e.getKey(), e.getValue(), req, pkt);
				}
			} catch (IOException e) {
				if (!disco.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void answer(String ip, Speaker s, Map<String, String> req, DatagramPacket from) throws IOException {
		StringBuilder resp = new StringBuilder("RESPONSE\r\n");
		synchronized (s) {
			for (String tag : new String[] { "MODEL", "VENDOR" }) {
				if (req.containsKey(tag) && !req.get(tag).equals(s.state.get(tag))) {
					return;
				}
			}
			for (String tag : TAGS) {
				if (s.state.containsKey(tag)) {
					resp.append(tag).append(':').append(s.state.get(tag)).append("\r\n");
				}
			}
		}
		byte[] data = resp.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(ip, 0))) {
			out.send(new DatagramPacket(data, data.length, from.getSocketAddress()));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	private void serve(String ip, Speaker s) throws IOException {
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 80), 0);
		s.server.createContext("/", exchange -> {
			try {
				handle(s, exchange);
			} finally {
				exchange.close();
			}
		});
		s.server.start();
	}

	private static Map<String, String> form(String content) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : content.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void handle(Speaker s, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
		s.requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
		String reply = "OK";
		synchronized (s) {
			Map<String, String> fields = form(body);
			switch (path) {
			case "/config.xml":
				StringBuilder xml = new StringBuilder("<config>\n");
				for (String tag : CONFIG) {
					xml.append('<').append(tag).append('>').append(s.state.getOrDefault(tag, ""))
							.append("</").append(tag).append(">\n");
				}
				reply = xml.append("</config>").toString();
				break;
			case "/boafrm/formAppSave":
				fields.remove("apply");
				String name = fields.remove("device_name");
				if (name != null) {
					s.state.put("NAME", name);
				}
				s.state.putAll(fields);
				break;
			case "/boafrm/formGroup":
				if ("1".equals(fields.get("group"))) {
					s.state.put("GROUP", "receiver");
				} else if ("0".equals(fields.get("group"))) {
					s.state.remove("GROUP");
				}
				String channel = fields.get("channel");
				if ("1".equals(channel) || "2".equals(channel)) {
					s.state.put("PAIR", channel.equals("1") ? "L" : "R");
				} else if ("0".equals(channel)) {
					s.state.remove("PAIR");
				}
				break;
			case "/boafrm/formVolume":
				s.state.put("VOL", fields.get("volume"));
				break;
			case "/startscan.txt":
				s.scanStarted = System.currentTimeMillis();
				break;
			case "/scan_status.txt":
				reply = s.scanStarted >= 0 && System.currentTimeMillis() - s.scanStarted >= SCAN_MILLIS ? "1" : "0";
				break;
			case "/aplist.xml":
				StringBuilder list = new StringBuilder("<aplist>\n");
				for (int i = 0; i < s.aps.size(); i++) {
					list.append("<ap").append(i).append('>').append(s.aps.get(i)).append("</ap").append(i).append(">\n");
				}
				reply = list.append("</aplist>").toString();
				break;
			case "/mcu/mcu_post.dat":
				s.mcu.put(id, body);
				reply = body;
				break;
			case "/mcu_get.dat":
				reply = s.mcu.getOrDefault(id, "");
				break;
			default:
				ex.sendResponseHeaders(404, -1);
				return;
			}
		}
		byte[] data = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}

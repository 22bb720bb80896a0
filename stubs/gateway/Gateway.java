/*
 * Stand-in for the broadband gateway that AuthActivity signs in to, which can't be had here.
 * On 127.0.0.1 it serves POST /cgi-bin/do_login and /cgi-bin/do_logout over HTTP on port 80
 * and takes keepalives (the uid as 8 little-endian bytes) on UDP port 3335.
 * Run: java stubs/gateway/Gateway.java <name> <password> <proxy 0|1> [<name> <password> <proxy> ...]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts come from the arguments in groups of three, and a trailing incomplete group is dropped.
 * A login succeeds only if the posted password equals encode of the stored one, keyed by the
 * server's current minute since 1970. A success issues the next counter uid and records it in
 * sessions. Logout and UDP keepalives look up that same map from other threads. Every reply is
 * also printed and queued in events.
 */
public class Gateway implements Closeable {
	/** name to {password, proxy mode} */
	final Map<String, String[]> accounts = new HashMap<>();
	/** open sessions: uid to name */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** each login, logout and keepalive received, as printed */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final AtomicLong lastUid = new AtomicLong();
	private final HttpServer http;
	private final DatagramSocket udp;

	public Gateway(String... accountArgs) throws IOException {
		for (int i = 0; i + 2 < accountArgs.length; i += 3)
			accounts.put(accountArgs[i], new String[] { accountArgs[i + 1], accountArgs[i + 2] });
		InetAddress local = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/cgi-bin/do_login", exchange -> reply(exchange, login(form(exchange))));
		http.createContext("/cgi-bin/do_logout", exchange -> reply(exchange, logout(form(exchange))));
		http.start();
		udp = new DatagramSocket(3335, local);
		Thread keepalives = new Thread(this::receiveKeepalives);
		keepalives.setDaemon(true);
		keepalives.start();
	}

	/** The client's encoding of a password or MAC under a key, the minutes since 1970. */
	static String encode(String text, String key) {
		byte[] bytes = text.getBytes(), keyBytes = key.getBytes();
		StringBuilder out = new StringBuilder();
		int j = keyBytes.length - 1;
		for (byte b : bytes) {
			int c = b ^ keyBytes[j];
			char high = (char) (((c >> 4) & 0x0f) + 0x63), low = (char) ((c & 0x0f) + 0x36);
			out.append(j % 2 > 0 ? low : high).append(j % 2 > 0 ? high : low);
			j = j > 0 ? j - 1 : keyBytes.length - 1;
		}
		return out.toString();
	}

	String login(Map<String, String> form) {
		String name = form.get("username");
		String[] account = accounts.get(name);
		long now = System.currentTimeMillis() / 1000;
		String reply;
		if (account == null) {
			reply = "username_error";
		} else if (!encode(account[0], String.valueOf(now / 60)).equals(form.get("password"))) {
			reply = "password_error@" + now;
		} else {
			String uid = String.valueOf(lastUid.incrementAndGet());
			sessions.put(uid, name);
			reply = uid + ",proxy" + account[1] + "," + name + "," + form.get("ip") + "," + now;
		}
		event("login " + name + ": " + reply);
		return reply;
	}

	String logout(Map<String, String> form) {
		String uid = form.get("uid");
		String reply = uid != null && sessions.remove(uid) != null ? "logout_ok" : "logout_error";
		event("logout " + uid + ": " + reply);
		return reply;
	}

	private void receiveKeepalives() {
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[8], 8);
				udp.receive(packet);
				String uid = String.valueOf(ByteBuffer.wrap(packet.getData()).order(ByteOrder.LITTLE_ENDIAN).getLong());
				event("keepalive " + uid + ": " + sessions.getOrDefault(uid, "no session"));
			}
		} catch (IOException closed) {
			// close() ends the loop
		}
	}

	private void event(String line) {
		System.out.println(line);
		events.add(line);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), "GB2312");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GB2312"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes("GB2312");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		http.stop(0);
		udp.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java stubs/gateway/Gateway.java <name> <password> <proxy 0|1> ...");
			System.exit(2);
		}
		new Gateway(args);
		System.out.println("gateway on 127.0.0.1: HTTP port 80, UDP port 3335");
	}
}

// Stand-in for the app's backend (the "mobile/" action server, its image files and the ad-key address):
// a small in-memory server on 127.0.0.1 built on the JDK's com.sun.net.httpserver, for tests and the start.
// It answers the actions that the app can reach from its own state (BackendState), and
// checks sign/pwd with the same functions as the project's native library (src/main/c/wjt.c).
package com.ixrozo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class BackendServer extends BackendState {
	private static final int PORT = 20111;
	private static final String SIGN_KEY = "wjt-sign-key";

	private static BackendServer sRunning;

	private BackendServer() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/mobile/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getRawPath();
				String action = path.substring(path.indexOf("/mobile/") + 8);
				Map<String, Object> answer = dispatch(action, parseQuery(ex.getRequestURI().getRawQuery()));
				send(ex, 200, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/img/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// /img/<rrggbb>.png: a solid colour picture
				String name = ex.getRequestURI().getPath().substring(5);
				if (!name.matches("[0-9a-fA-F]{6}\\.png")) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				send(ex, 200, "image/png", png(96, 48, Integer.parseInt(name.substring(0, 6), 16)));
			}
		});
		http.createContext("/ad/getUserRandom.action", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("code", 0);
				m.put("result", adKey(parseQuery(ex.getRequestURI().getRawQuery()).get("userId")));
				send(ex, 200, "application/json; charset=utf-8", new JSONObject(m).toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
	}

	/** Starts the server on 127.0.0.1:20111, or returns the one already running in this class loader. */
	public static synchronized BackendServer startDefault() {
		if (sRunning == null) {
			try {
				sRunning = new BackendServer();
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
			}
		}
		return sRunning;
	}

	/** http://127.0.0.1:20111/ (what R.string.service_host holds). */
	public String baseUrl() {
		return "http://127.0.0.1:" + PORT + "/";
	}

	@Override
	String imageUrl(String color) {
		return baseUrl() + "img/" + color + ".png";
	}

	// ---- request envelope -------------------------------------------------------------------

	/** Split on '&', then on the first '=', then %-decode (UTF-8); '+' stays '+'. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				q.put(decode(pair), "");
			else
				q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return q;
	}

	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				// the JDK server reads the request line byte by byte (ISO-8859-1): one char a byte
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** lowercase hex MD5 of the UTF-8 text (wjtJNI.md5). */
	public static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** lowercase hex HMAC-MD5 of the uid under the signing key (wjtJNI.sign). */
	public static String sign(String uid) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			return hex(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Inverse of wjtJNI.crypt: hex → bytes XOR key (cycled) → UTF-8 text; null if not hex. */
	static String uncrypt(String hex) {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
			return null;
		byte[] key = SIGN_KEY.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	// ---- output ------------------------------------------------------------------------------

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** A PNG of w×h pixels in one RGB colour (0xRRGGBB). */
	private static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

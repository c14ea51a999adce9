// Stand-in for the app's backend (the "mobile/" action server, its image files and the ad-key address):
// a small in-memory server on 127.0.0.1 built on the JDK's com.sun.net.httpserver, for tests and the start.
// It answers the actions of shared/server.md that the app can reach from its own state (BackendState), and
// checks sign/pwd with the same functions as the project's native library (src/main/c/wjt.c).
package com.ixrozo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
				send(ex, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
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
				send(ex, 200, "application/json; charset=utf-8", toJson(m).getBytes(StandardCharsets.UTF_8));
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

	/** JSON text of Map / Collection / String / Number / Boolean / null. */
	static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void json(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				json(sb, e.getKey());
				sb.append(':');
				json(sb, e.getValue());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			Iterator<Object> it = ((Collection<Object>) o).iterator();
			while (it.hasNext()) {
				json(sb, it.next());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	/** A valid PNG of w×h pixels in one RGB colour (0xRRGGBB). */
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0); // filter: none
				for (int x = 0; x < w; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw.toByteArray());
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = new byte[13];
			int32(ihdr, 0, w);
			int32(ihdr, 4, h);
			ihdr[8] = 8; // bit depth
			ihdr[9] = 2; // colour type: RGB
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void int32(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] len = new byte[4], crc = new byte[4];
		int32(len, 0, data.length);
		out.write(len);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(data);
		int32(crc, 0, (int) c.getValue());
		out.write(crc);
	}
}

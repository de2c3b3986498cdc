package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the talk service's own server (not to be had here), on 127.0.0.1:18080 where
 * PushApp's URLs point. It takes form-encoded POSTs, keeps what it is sent and answers one value a
 * line: token writes, receipt checks, points for an order (each order once) and log lines.
 */
public class TalkServer {
	public static final int PORT = 18080;
	private static TalkServer running;

	/** Every token write (type, talkid, dtoken, awsep), in the order they came. */
	public final List<Map<String, String>> tokenWrites = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Per order id, the points request that granted it. */
	public final Map<String, Map<String, String>> grants = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	public final List<Map<String, String>> cancels = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Play's public key for the app, which receipt signatures are checked with; with none, no receipt passes. */
	public volatile PublicKey playKey;

	public static synchronized TalkServer start() throws IOException {
		if (running == null) {
			TalkServer talk = new TalkServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", talk::handle);
			server.start();
			running = talk;
		}
		return running;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		String answer;
		if (path.equals("/tokenwrite")) {
			tokenWrites.add(form);
			answer = "OK";
		} else if (path.equals("/signature_check")) {
			answer = receiptMatches(form) ? "OK" : "NG";
		} else if (path.equals("/purchase_exec")) {
			answer = points(form, ex.getRequestHeaders().getFirst("Host"));
		} else if (path.equals("/log")) {
			logs.add(form);
			answer = "OK";
		} else {
			answer = "NG";
		}
		reply(ex, 200, "text/plain; charset=utf-8", answer + "\n");
	}

	/** The last token write for the talk id, or null. */
	public Map<String, String> lastTokenWrite(String talkId) {
		synchronized (tokenWrites) {
			for (int i = tokenWrites.size() - 1; i >= 0; i--) {
				if (talkId.equals(tokenWrites.get(i).get("talkid"))) {
					return tokenWrites.get(i);
				}
			}
		}
		return null;
	}

	private boolean receiptMatches(Map<String, String> form) {
		try {
			JSONObject receipt = new JSONObject(form.get("receipt"));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(playKey);
			signature.update(form.get("receipt").getBytes("UTF-8"));
			return signature.verify(Base64.getDecoder().decode(form.get("signature")))
					&& receipt.getString("productId").equals(form.get("product_id"))
					&& receipt.getString("developerPayload").equals(form.get("appdevpl"));
		} catch (JSONException | NullPointerException | GeneralSecurityException | IllegalArgumentException | IOException e) {
			return false;
		}
	}

	private String points(Map<String, String> form, String host) {
		String order = form.get("orderId");
		if ("cancel".equals(order)) {
			cancels.add(form);
			return "OK";
		}
		synchronized (grants) {
			if (order == null || order.equals("") || grants.containsKey(order)) {
				return "NG";
			}
			grants.put(order, form);
		}
		return "OK\nhttp://" + host + "/point/?talkid=" + form.get("talkid") + "&product_id=" + form.get("product_id");
	}

	static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

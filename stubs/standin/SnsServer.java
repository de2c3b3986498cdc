package standin;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Amazon SNS (not to be had here): SNS's Query API over HTTPS on 127.0.0.1, endpoints
 * kept in memory. The AWS SDK is pointed at it through its region file override. The keystore
 * (system property sns.keystore, password changeit) holds its certificate for IP 127.0.0.1.
 */
public class SnsServer {
	private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";
	private static SnsServer running;

	/** Per endpoint ARN, its attributes (Token, CustomUserData, Enabled). */
	public final Map<String, Map<String, String>> endpoints = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	public static synchronized SnsServer start() throws IOException, GeneralSecurityException {
		if (running == null) {
			char[] pass = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("sns.keystore"));
			keys.load(in, pass);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);

			SnsServer sns = new SnsServer();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/", sns::handle);
			server.start();

			File regions = File.createTempFile("sns-regions", ".xml");
			regions.deleteOnExit();
			FileWriter w = new FileWriter(regions);
			w.write("<XmlFile><Regions><Region><Name>ap-northeast-1</Name><Endpoint><ServiceName>sns</ServiceName>"
					+ "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + server.getAddress().getPort()
					+ "</Hostname></Endpoint></Region></Regions></XmlFile>");
			w.close();
			System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
			RegionUtils.init();
			running = sns;
		}
		return running;
	}

	private void handle(HttpExchange ex) throws IOException {
		// No request signature or Authorization header is checked here, unlike SNS, which turns
		// down requests that are not signed with valid credentials.
		Map<String, String> form = TalkServer.form(ex.getRequestBody());
		String action = form.get("Action");
		String arn = form.get("EndpointArn");
		String result = "";
		if ("CreatePlatformEndpoint".equals(action)) {
			// Each call makes a new endpoint ARN, even for a Token that is already registered,
			// whereas SNS hands back the existing endpoint for the same token and attributes. The
			// PlatformApplicationArn is not checked to exist, and only CustomUserData is taken
			// from the request besides the Token.
			arn = form.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			attributes.put("Token", form.get("Token"));
			attributes.put("CustomUserData", form.containsKey("CustomUserData") ? form.get("CustomUserData") : "");
			attributes.put("Enabled", "true");
			endpoints.put(arn, attributes);
			result = "<EndpointArn>" + xml(arn) + "</EndpointArn>";
		} else if ("DeleteEndpoint".equals(action)) {
			endpoints.remove(arn);
		} else if ("GetEndpointAttributes".equals(action) || "SetEndpointAttributes".equals(action)) {
			if (!String.valueOf(arn).startsWith("arn:aws:sns:")) {
				error(ex, 400, "InvalidParameter", "Invalid parameter: EndpointArn");
				return;
			}
			Map<String, String> attributes = endpoints.get(arn);
			if (attributes == null) {
				error(ex, 404, "NotFound", "Endpoint does not exist");
				return;
			}
			if (action.startsWith("Set")) {
				for (int n = 1; form.containsKey("Attributes.entry." + n + ".key"); n++) {
					attributes.put(form.get("Attributes.entry." + n + ".key"), form.get("Attributes.entry." + n + ".value"));
				}
			} else {
				result = "<Attributes>";
				for (Map.Entry<String, String> a : attributes.entrySet()) {
					result += "<entry><key>" + xml(a.getKey()) + "</key><value>" + xml(a.getValue()) + "</value></entry>";
				}
				result += "</Attributes>";
			}
		} else {
			error(ex, 400, "InvalidAction", String.valueOf(action));
			return;
		}
		reply(ex, 200, "<" + action + "Response xmlns=\"" + NS + "\">"
				+ (result.equals("") ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		reply(ex, status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
				+ xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		TalkServer.reply(ex, status, "text/xml", body);
	}
}

/*
 * Stands in for the online servers the app talks to: the portal (sharing API and OAuth sign-in),
 * the story-map helper service, the hosted feature services it creates and the basemap tile
 * services. One HTTP server on port 80 and one HTTPS server on port 443 of 127.0.0.1 (or the
 * -Dstandin.address loopback address) answer for
 * every host name the code uses; a hosts file (JVM property jdk.net.hosts.file) points those
 * names here and a certificate made at start (keytool) is trusted through the JVM property
 * javax.net.ssl.trustStore. Test code only; not part of the app.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public final class PortalStandIn {

	/** Folder of the stand-in; paths are relative to the project directory (the test JVM's working directory). */
	static final String DIR = "stubs/portal";

	/** Files whose URLs name the hosts the code reaches (the basemap URLs once MapOptions exists). */
	private static final String[] CODE = { "src/main/res/values/strings.xml",
			"src/main/java/com/esri/snap2map/data/Constants.java",
			"src/main/java/com/esri/snap2map/utility/Utility.java",
			"src/main/java/com/esri/snap2map/app/UploadActivity.java",
			"src/main/java/com/esri/snap2map/app/ViewStoryMapActivity.java",
			"src/main/java/com/esri/android/map/MapOptions.java" };

	private static final Pattern URL_HOST = Pattern.compile("https?://([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+)");
	/** A literal that follows an organisation's urlKey: ".<host suffix>/...". */
	private static final Pattern HOST_SUFFIX = Pattern.compile("\"(\\.[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+)/");

	/** Set once the servers run; a JVM-wide flag, as test sandboxes load this class more than once. */
	private static final String STARTED = "stubs.portal.started";

	/** Writes maps without their null values, which the code's parsers would read as the text "null". */
	static final ObjectMapper JSON = new ObjectMapper().configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Host suffix of organisation hosts (urlKey + suffix), read from the code. */
	static String orgHostSuffix;

	private final Sharing sharing;
	private final StoryMapHelper helper;
	private final FeatureServer features;
	private final TileServer tiles;

	private PortalStandIn(Sharing sharing, FeatureServer features) {
		this.sharing = sharing;
		this.features = features;
		this.helper = new StoryMapHelper(sharing, features);
		this.tiles = new TileServer();
	}

	/**
	 * Writes the hosts file and the trust store named by the JVM properties, then starts the
	 * servers; does nothing when they already run in this JVM.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty(STARTED) != null)
			return;
		FeatureServer features = new FeatureServer();
		Sharing sharing = new Sharing(Paths.get(DIR, "accounts.txt"), features);
		List<String> hosts = hostNames(sharing);

		Path hostsFile = Paths.get(property("jdk.net.hosts.file", "target/stand-in/hosts"));
		Files.createDirectories(hostsFile.toAbsolutePath().getParent());
		// -Dstandin.address=127.0.0.N lets runs on one machine each have their own stand-in
		String address = property("standin.address", "127.0.0.1");
		Files.write(hostsFile, (address + " " + String.join(" ", hosts) + "\n").getBytes(StandardCharsets.US_ASCII));

		SSLContext ssl = certificate(hosts, Paths.get(property("javax.net.ssl.trustStore", "target/stand-in/truststore.p12")),
				property("javax.net.ssl.trustStorePassword", "changeit"));

		PortalStandIn standIn = new PortalStandIn(sharing, features);
		InetAddress loopback = InetAddress.getByName(address);
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", x -> standIn.handle(x, "http"));
		https.createContext("/", x -> standIn.handle(x, "https"));
		http.setExecutor(Executors.newCachedThreadPool(daemon()));
		https.setExecutor(Executors.newCachedThreadPool(daemon()));
		http.start();
		https.start();
		System.setProperty(STARTED, "true");
	}

	private static String property(String name, String fallback) {
		if (System.getProperty(name) == null)
			System.setProperty(name, fallback);
		return System.getProperty(name);
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return r -> {
			Thread t = new Thread(r, "portal-stand-in");
			t.setDaemon(true);
			return t;
		};
	}

	/** The URL hosts of the code, each organisation's host, and localhost. */
	private static List<String> hostNames(Sharing sharing) throws IOException {
		Set<String> hosts = new LinkedHashSet<String>();
		Set<String> suffixes = new LinkedHashSet<String>();
		for (String file : CODE) {
			Path p = Paths.get(file);
			if (!Files.exists(p))
				continue;
			String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
			if (file.endsWith(".xml")) {
				Matcher m = Pattern.compile("name=\"portal_url\"[^>]*>([^<]*)<").matcher(text);
				text = m.find() ? m.group(1) : "";
			} else {
				Matcher m = HOST_SUFFIX.matcher(text);
				while (m.find())
					suffixes.add(m.group(1));
			}
			Matcher m = URL_HOST.matcher(text);
			while (m.find())
				hosts.add(m.group(1).toLowerCase());
		}
		for (String suffix : suffixes) {
			if (orgHostSuffix == null)
				orgHostSuffix = suffix;
			for (String key : sharing.urlKeys())
				hosts.add((key + suffix).toLowerCase());
		}
		hosts.add("localhost");
		return new ArrayList<String>(hosts);
	}

	/**
	 * Makes a self-signed key pair whose certificate lists the hosts, writes a trust store holding
	 * that certificate, and returns the server's TLS context.
	 */
	private static SSLContext certificate(List<String> hosts, Path trustStore, String password) throws Exception {
		Path dir = trustStore.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		Path keyStore = dir.resolve("server.p12");
		Files.deleteIfExists(keyStore);
		StringBuilder san = new StringBuilder("SAN=ip:" + System.getProperty("standin.address"));
		for (String h : hosts)
			san.append(",dns:").append(h);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=" + hosts.get(0), "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", keyStore.toString(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed: " + out);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			keys.load(in, password.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stand-in", keys.getCertificate("stand-in"));
		try (OutputStream os = new FileOutputStream(trustStore.toFile())) {
			trust.store(os, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private void handle(HttpExchange x, String scheme) throws IOException {
		try {
			Req r = new Req(x, scheme);
			// one request at a time: the state is shared by all services
			synchronized (this) {
				try {
					// Routes by path alone, whatever the Host header names, so every host name
					// reaches every service; the real servers each answer only for their own host.
					String p = r.path;
					if (p.startsWith("/sharing"))
						sharing.handle(r);
					else if (p.endsWith("/helper.php"))
						helper.handle(r);
					else if (p.contains("/FeatureServer"))
						features.handle(r, sharing);
					else if (p.contains("/MapServer"))
						tiles.handle(r);
					else
						r.send(404, "application/json", error(404, "Not found.").getBytes(StandardCharsets.UTF_8));
				} catch (Fault f) {
					r.json(error(f.code, f.getMessage()));
				}
			}
		} catch (Exception e) {
			byte[] b = error(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(500, b.length);
			x.getResponseBody().write(b);
		} finally {
			x.close();
		}
	}

	/** The portal's error body: {"error":{"code":..,"message":..,"details":[]}}. */
	static String error(int code, String message) throws IOException {
		return JSON.writeValueAsString(Collections.singletonMap("error", errorOf(code, message)));
	}

	static Map<String, Object> errorOf(int code, String message) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("code", code);
		e.put("message", message);
		e.put("details", Collections.emptyList());
		return e;
	}

	/** An error that the request gets back in the portal's error shape. */
	static final class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A random id of 32 hex digits, the form of the portal's item, folder and token ids. */
	static String newId() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte v : b)
			s.append(String.format("%02x", v));
		return s.toString();
	}

	/** A PNG image of one colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[width];
		Arrays.fill(row, rgb);
		for (int y = 0; y < height; y++)
			img.setRGB(0, y, width, 1, row, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Web Mercator x, y of a longitude, latitude. */
	static double[] mercator(double lon, double lat) {
		double r = 6378137;
		return new double[] { Math.toRadians(lon) * r, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * r };
	}

	static Map<String, Object> webMercator() {
		Map<String, Object> sr = new LinkedHashMap<String, Object>();
		sr.put("wkid", 102100);
		sr.put("latestWkid", 3857);
		return sr;
	}

	/** One request: its parameters from the query and a form body, and multipart parts. */
	static final class Req {
		final HttpExchange x;
		final String method, path, host, scheme;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, Part> parts = new HashMap<String, Part>();

		Req(HttpExchange x, String scheme) throws IOException {
			this.x = x;
			this.scheme = scheme;
			method = x.getRequestMethod();
			path = x.getRequestURI().getPath();
			String h = x.getRequestHeaders().getFirst("Host");
			host = h == null ? "localhost" : h;
			parse(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
			else if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type.substring(type.indexOf("boundary=") + 9));
		}

		private void parse(String query) {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** Splits a multipart body at its boundary; plain fields also go into params. */
		private void multipart(byte[] body, String boundary) {
			byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, mark, 0);
			while (at >= 0) {
				int start = at + mark.length;
				int next = indexOf(body, mark, start);
				if (next < 0)
					break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd > 0 && headEnd < next) {
					String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
					int end = next;
					if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
						end -= 2;
					Part p = new Part();
					p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
					p.fileName = value(head, "filename=\"");
					Matcher ct = Pattern.compile("Content-Type:\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE).matcher(head);
					p.contentType = ct.find() ? ct.group(1).trim() : "application/octet-stream";
					String name = value(head, " name=\"");
					if (name != null) {
						parts.put(name, p);
						if (p.fileName == null)
							params.put(name, new String(p.data, StandardCharsets.UTF_8));
					}
				}
				at = next;
			}
		}

		private static String value(String head, String key) {
			int i = head.indexOf(key);
			if (i < 0)
				return null;
			int s = i + key.length();
			return head.substring(s, head.indexOf('"', s));
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			outer: for (int i = from; i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++)
					if (data[i + j] != what[j])
						continue outer;
				return i;
			}
			return -1;
		}

		String param(String name) {
			return params.get(name);
		}

		/** scheme://host of this request. */
		String base() {
			return scheme + "://" + host;
		}

		void json(Object value) throws IOException {
			byte[] b = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(value);
			send(200, "application/json; charset=UTF-8", b);
		}

		void html(String page) throws IOException {
			send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		}

		void redirect(String location) throws IOException {
			x.getResponseHeaders().set("Location", location);
			x.sendResponseHeaders(302, -1);
		}

		void send(int status, String type, byte[] data) throws IOException {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			x.getResponseBody().write(data);
		}
	}

	static final class Part {
		String fileName, contentType;
		byte[] data;
	}
}

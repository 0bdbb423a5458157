/*
 * Answers the app's HTTP calls with canned data rebuilt from the local JSON files on every
 * request. It replaces each {base} in those files with the running base URL. start() binds a
 * loopback port and publishes the URLs as system properties, and one Handler dispatches each
 * request by method and path. stop() clears the running URL so that a later start() binds a fresh
 * port.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the servers the app talks to over HTTP (the guide feed behind ArrivalS3Manager,
 * reverse geocoding, the stats sink and the feedback/crash-report endpoint): none of them can be
 * reached here, so this JDK HttpServer on a free 127.0.0.1 port answers them from the JSON files
 * in stubs/data (world.json: continents, countries, destinations, theme categories, sponsor
 * images; guides/<ISO>_<lang>.json: one guide in one language). start() points the app at it
 * through the system properties read by ArrivalS3Manager.BASE_URL and Server.BASE_URL, GEOCODE
 * and STATS, so it must run before those classes are first used. Every POST is appended to a log
 * file (postLog()) and answered "OK". Image URLs in the data name this server; it draws each one
 * as a small solid-colour PNG.
 *
 * Routes: GET /api/json/AllTravelguides?lang=, /api/json/Travelguide?lang=&iso=,
 * /api/json/appsponsor?lang=, /maps/api/geocode/json?latlng=lat,lng[&language=],
 * /images/<name>.png, /pages/<name>; POST to any path.
 * Properties: stubs.feed.data (data folder), stubs.feed.postlog (log file, default
 * target/feed-server-posts.log), stubs.feed.url (set to the base URL while it runs).
 */
public class FeedServer {

	public static final String FEED_URL = "arrivalguides.feed.url";
	public static final String API_URL = "arrivalguides.api.url";
	public static final String GEOCODE_URL = "arrivalguides.geocode.url";
	public static final String STATS_URL = "arrivalguides.stats.url";
	public static final String DATA_DIR = "stubs.feed.data";
	public static final String POST_LOG = "stubs.feed.postlog";
	/** Holds the base URL while a server runs, so a class loaded again (another Robolectric sandbox) finds it. */
	public static final String RUNNING_URL = "stubs.feed.url";

	/** Points further away than this from every destination get no locality. */
	private static final double GEOCODE_RADIUS_KM = 100;
	/** Meta types whose value the feed sends as "content"; the others carry it under their own type name. */
	private static final String[] CONTENT_META = {"address", "phone", "www", "openinghours"};

	private static HttpServer server;
	private static String baseUrl;
	private static File dataDir;

	/**
	 * Starts the one server of this JVM, or returns the base URL of the one already running.
	 */
	public static synchronized String start() {
		String running = System.getProperty(RUNNING_URL);
		if (running != null) {
			return running;
		}
		try {
			dataDir = findDataDir();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "feed-server");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", new Handler());
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
			File log = postLog();
			if (log.getParentFile() != null) {
				log.getParentFile().mkdirs();
			}
			Files.write(log.toPath(), new byte[0]);
			// started from a daemon thread, so its dispatcher thread is a daemon too and never
			// keeps the JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("feed server did not start", e);
		}
		System.setProperty(FEED_URL, baseUrl);
		System.setProperty(API_URL, baseUrl + "/api/json/");
		System.setProperty(GEOCODE_URL, baseUrl + "/maps/api/geocode/json?sensor=false&language=en&latlng=");
		System.setProperty(STATS_URL, baseUrl + "/stats/1/");
		System.setProperty(RUNNING_URL, baseUrl);
		System.out.println("Feed server at " + baseUrl + " serving " + dataDir);
		return baseUrl;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			baseUrl = null;
			System.clearProperty(RUNNING_URL);
		}
	}

	/**
	 * The file every POST is appended to, one line each: the path, a tab, then the body with
	 * its line breaks written as \n.
	 */
	public static File postLog() {
		return new File(System.getProperty(POST_LOG, "target/feed-server-posts.log"));
	}

	public static List<String> posts() throws IOException {
		File log = postLog();
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		Thread.currentThread().join();
	}

	private static File findDataDir() throws IOException {
		String dir = System.getProperty(DATA_DIR);
		if (dir != null) {
			return new File(dir);
		}
		List<File> starts = new ArrayList<>();
		starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try {
			starts.add(new File(FeedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no code source: the working directory is the only start
		}
		for (File start : starts) {
			for (File f = start; f != null; f = f.getParentFile()) {
				File data = new File(f, "stubs/data");
				if (new File(data, "world.json").isFile()) {
					return data;
				}
			}
		}
		throw new IOException("stubs/data not found; set -D" + DATA_DIR);
	}

	static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath();
				Map<String, String> q = query(ex.getRequestURI());
				if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					logPost(path, body);
					send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/api/json/AllTravelguides")) {
					sendJson(ex, 200, allTravelguides(q.get("lang")).toString());
				} else if (path.equals("/api/json/Travelguide")) {
					JSONObject guide = travelguide(q.get("lang"), q.get("iso"));
					if (guide == null) {
						sendJson(ex, 404, new JSONObject().put("error", "No guide " + q.get("iso") + " in " + q.get("lang")).toString());
					} else {
						sendJson(ex, 200, guide.toString());
					}
				} else if (path.equals("/api/json/appsponsor")) {
					sendJson(ex, 200, appsponsor(q.get("lang")).toString());
				} else if (path.equals("/maps/api/geocode/json")) {
					sendJson(ex, 200, geocode(q.get("latlng"), q.containsKey("language") ? q.get("language") : "en").toString());
				} else if (path.startsWith("/images/") && path.endsWith(".png")) {
					send(ex, 200, "image/png", png(path.substring("/images/".length())));
				} else if (path.startsWith("/pages/")) {
					String name = path.substring("/pages/".length()).replaceAll("[^A-Za-z0-9_-]", "");
					String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		}
	}

	private static Map<String, String> query(URI uri) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = uri.getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Non-ASCII characters go out as \\u escapes, so the answer reads the same whatever charset
	 * the client decodes it with.
	 */
	private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		StringBuilder sb = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			if (c < 0x80) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		send(ex, status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized void logPost(String path, String body) throws IOException {
		String line = path + "\t" + body.replace("\r", "").replace("\n", "\\n") + "\n";
		Files.write(postLog().toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	// ---- data ----

	private static JSONObject read(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return new JSONObject(text.replace("{base}", baseUrl));
	}

	private static JSONObject world() throws IOException {
		return read(new File(dataDir, "world.json"));
	}

	private static File guideFile(String iso, String lang) {
		return new File(dataDir, "guides/" + iso + "_" + lang + ".json");
	}

	/** The text in lang, else the English one. */
	private static String name(JSONObject names, String lang) {
		return names.optString(lang, names.optString("en"));
	}

	/** The languages, in world.json's order, that the destination has a guide in. */
	private static List<String> languages(JSONObject world, String iso) {
		List<String> langs = new ArrayList<>();
		Iterator<String> it = world.getJSONObject("languages").keys();
		while (it.hasNext()) {
			String lang = it.next();
			if (guideFile(iso, lang).isFile()) {
				langs.add(lang);
			}
		}
		return langs;
	}

	/** A list of one goes out as that object, a longer one as an array. */
	private static Object one(JSONArray list) {
		return list.length() == 1 ? list.get(0) : list;
	}

	private static List<JSONObject> destinations(JSONObject world) {
		List<JSONObject> all = new ArrayList<>();
		JSONArray continents = world.getJSONArray("continents");
		for (int i = 0; i < continents.length(); i++) {
			JSONArray countries = continents.getJSONObject(i).getJSONArray("countries");
			for (int j = 0; j < countries.length(); j++) {
				JSONArray dests = countries.getJSONObject(j).getJSONArray("destinations");
				for (int k = 0; k < dests.length(); k++) {
					all.add(dests.getJSONObject(k).put("country", countries.getJSONObject(j)));
				}
			}
		}
		return all;
	}

	private static JSONObject themeCategories(JSONObject world, JSONObject dest, String lang) {
		JSONArray ids = dest.getJSONArray("themes");
		JSONArray cats = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.getString(i);
			cats.put(new JSONObject().put("Id", id).put("Name", name(world.getJSONObject("themes").getJSONObject(id), lang)));
		}
		return cats.length() == 0 ? null : new JSONObject().put("Category", one(cats));
	}

	/**
	 * Every continent of a language that has guides, under it only the countries and destinations
	 * with a guide in that language; the app adds the English ones itself.
	 */
	static JSONObject allTravelguides(String lang) throws IOException {
		JSONObject world = world();
		JSONArray continents = new JSONArray();
		boolean held = false;
		for (JSONObject dest : destinations(world)) {
			held |= languages(world, dest.getString("iso")).contains(lang);
		}
		JSONArray worldContinents = world.getJSONArray("continents");
		for (int i = 0; held && i < worldContinents.length(); i++) {
			JSONObject wc = worldContinents.getJSONObject(i);
			JSONArray countries = new JSONArray();
			JSONArray worldCountries = wc.getJSONArray("countries");
			for (int j = 0; j < worldCountries.length(); j++) {
				JSONObject wco = worldCountries.getJSONObject(j);
				JSONArray dests = new JSONArray();
				JSONArray worldDests = wco.getJSONArray("destinations");
				for (int k = 0; k < worldDests.length(); k++) {
					if (languages(world, worldDests.getJSONObject(k).getString("iso")).contains(lang)) {
						dests.put(destination(world, worldDests.getJSONObject(k), lang));
					}
				}
				if (dests.length() > 0) {
					countries.put(new JSONObject()
							.put("CountryCode", wco.getString("code"))
							.put("Name", name(wco.getJSONObject("name"), lang))
							.put("Destination", one(dests)));
				}
			}
			continents.put(new JSONObject()
					.put("Name", name(wc.getJSONObject("name"), lang))
					.put("NameInEnglish", wc.getString("nameInEnglish"))
					.put("Country", one(countries)));
		}
		return new JSONObject().put("Continents", new JSONObject().put("Continent", continents));
	}

	private static JSONObject destination(JSONObject world, JSONObject wd, String lang) throws IOException {
		String iso = wd.getString("iso");
		JSONArray images = new JSONArray();
		JSONArray urls = wd.getJSONArray("images");
		for (int i = 0; i < urls.length(); i++) {
			images.put(new JSONObject().put("content", urls.getString(i)));
		}
		List<String> langs = languages(world, iso);
		JSONArray available = new JSONArray();
		for (String l : langs) {
			available.put(new JSONObject().put("ISO", l.toUpperCase()).put("Language", world.getJSONObject("languages").getString(l)));
		}
		// the date of the guide in this language, or of the first one there is
		String updated = "";
		if (!langs.isEmpty()) {
			updated = read(guideFile(iso, langs.contains(lang) ? lang : langs.get(0))).getString("lastUpdated");
		}
		JSONObject d = new JSONObject()
				.put("ISO", iso)
				.put("Name", name(wd.getJSONObject("name"), lang))
				.put("Images", new JSONObject().put("Image", images))
				.put("Location", new JSONArray().put(wd.getDouble("lon")).put(wd.getDouble("lat")))
				.put("LastUpdated", updated)
				.put("AvailableLanguages", new JSONObject().put("Language", available));
		JSONObject cats = themeCategories(world, wd, lang);
		if (cats != null) {
			d.put("Categories", cats);
		}
		return d;
	}

	static JSONObject travelguide(String lang, String iso) throws IOException {
		JSONObject world = world();
		JSONObject wd = null;
		for (JSONObject dest : destinations(world)) {
			if (dest.getString("iso").equals(iso)) {
				wd = dest;
			}
		}
		if (wd == null || lang == null || !guideFile(iso, lang).isFile()) {
			return null;
		}
		JSONObject g = read(guideFile(iso, lang));
		JSONObject partner = g.optJSONObject("partner");
		JSONObject d = new JSONObject()
				.put("iso", iso)
				.put("Name", name(wd.getJSONObject("name"), lang))
				.put("description", g.getString("description"))
				.put("icon", new JSONObject().put("url", g.getString("icon")))
				.put("LastUpdated", g.getString("lastUpdated"))
				.put("Location", new JSONObject().put("lat", wd.getDouble("lat")).put("lon", wd.getDouble("lon")))
				.put("destinationpartner", new JSONObject()
						.put("name", partner == null ? "" : partner.getString("name"))
						.put("image", partner == null ? "" : partner.getString("image")))
				.put("facts", g.has("facts") ? g.getJSONObject("facts") : new JSONObject());
		JSONObject cats = themeCategories(world, wd, lang);
		if (cats != null) {
			d.put("Categories", cats);
		}
		JSONArray sections = new JSONArray();
		JSONArray gs = g.getJSONArray("sections");
		for (int i = 0; i < gs.length(); i++) {
			JSONObject s = gs.getJSONObject(i);
			JSONObject section = new JSONObject()
					.put("id", s.getString("id"))
					.put("iso", s.getString("iso"))
					.put("name", s.getString("name"))
					.put("image", s.get("image"))
					.put("description", s.getString("description"))
					.put("url", s.getString("url"))
					.put("booking", s.has("booking") ? s.getJSONArray("booking") : new JSONArray());
			JSONArray pois = s.optJSONArray("pois");
			JSONArray entries = new JSONArray();
			for (int j = 0; pois != null && j < pois.length(); j++) {
				entries.put(poi(pois.getJSONObject(j)));
			}
			// a section without places has no pointsofinterest object
			section.put("pointsofinterest", entries.length() == 0 ? "" : new JSONObject().put("entry", one(entries)));
			sections.put(section);
		}
		d.put("sections", new JSONObject().put("section", sections));
		return new JSONObject().put("destination", d);
	}

	private static JSONObject poi(JSONObject p) {
		JSONArray images = new JSONArray();
		JSONArray urls = p.getJSONArray("images");
		for (int i = 0; i < urls.length(); i++) {
			images.put(new JSONObject().put("content", urls.getString(i)));
		}
		JSONArray meta = new JSONArray();
		JSONObject pm = p.getJSONObject("meta");
		Iterator<String> types = pm.keys();
		while (types.hasNext()) {
			String type = types.next();
			JSONObject m = new JSONObject().put("type", type);
			if (type.equals("bookingModel") || Arrays.asList(CONTENT_META).contains(type)) {
				m.put("content", pm.get(type));
			} else {
				m.put(type, pm.get(type));
			}
			meta.put(m);
		}
		return new JSONObject()
				.put("id", p.getString("id"))
				.put("title", p.getString("title"))
				.put("description", p.getString("description"))
				.put("Location", new JSONObject().put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")))
				.put("images", images.length() == 0 ? "" : new JSONObject().put("image", images))
				.put("meta", meta);
	}

	static JSONArray appsponsor(String lang) throws IOException {
		JSONObject sponsor = world().getJSONObject("sponsor");
		JSONArray list = new JSONArray();
		if (lang != null && sponsor.has(lang)) {
			list.put(new JSONObject().put("imageurl", sponsor.getString(lang)));
		}
		return list;
	}

	/**
	 * Unlike the Google Geocoding API, which can give several results down to street level, this
	 * gives at most one result: the destination nearest the point within 100 km, with only a
	 * locality and a country component. Names come in the asked language, else English, so a point
	 * 5 km from a destination gives that destination's city and country name.
	 */
	static JSONObject geocode(String latlng, String lang) throws IOException {
		double lat;
		double lng;
		try {
			String[] parts = latlng.split(",");
			lat = Double.parseDouble(parts[0].trim());
			lng = Double.parseDouble(parts[1].trim());
		} catch (Exception e) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		}
		JSONObject nearest = null;
		double best = GEOCODE_RADIUS_KM;
		for (JSONObject dest : destinations(world())) {
			double km = distanceKm(lat, lng, dest.getDouble("lat"), dest.getDouble("lon"));
			if (km <= best) {
				best = km;
				nearest = dest;
			}
		}
		if (nearest == null) {
			return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
		}
		String city = name(nearest.getJSONObject("name"), lang);
		JSONObject country = nearest.getJSONObject("country");
		String countryName = name(country.getJSONObject("name"), lang);
		JSONArray components = new JSONArray()
				.put(new JSONObject().put("long_name", city).put("short_name", city)
						.put("types", new JSONArray().put("locality").put("political")))
				.put(new JSONObject().put("long_name", countryName).put("short_name", country.getString("code"))
						.put("types", new JSONArray().put("country").put("political")));
		JSONObject result = new JSONObject()
				.put("address_components", components)
				.put("formatted_address", city + ", " + countryName)
				.put("types", new JSONArray().put("locality").put("political"));
		return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- images ----

	/**
	 * A 16x16 PNG in one colour taken from the name, so different images tell apart.
	 */
	static byte[] png(String name) throws IOException {
		int h = name.hashCode();
		int r = 60 + ((h >>> 16) & 0x9f);
		int g = 60 + ((h >>> 8) & 0x9f);
		int b = 60 + (h & 0x9f);
		int size = 16;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0);
			for (int x = 0; x < size; x++) {
				pixels.write(r);
				pixels.write(g);
				pixels.write(b);
			}
		}
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(deflated);
		z.write(pixels.toByteArray());
		z.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(size);
		ihdr.writeInt(size);
		ihdr.write(new byte[]{8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", deflated.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}

// Stands in for the app's account and API servers and its inquiry form: one in-memory HTTPS server answers all their hosts.
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplacementServer {
	// The servers' host names all lead to the address the hosts file gives (127.0.0.1).
	public static final String HOST = "api.mealdiary-corp.example";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final DateTimeFormatter CODE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter TAKEN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
	private static final Pattern TAG_KEY = Pattern.compile("record\\[tags\\]\\[(\\d+)\\]\\[(\\w+)\\]");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpsServer server;
	private final JSONArray catalogue;
	private final Map<String, JSONObject> users = new HashMap<>();
	// account_code -> {password, user_code}
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Set<String> withdrawn = new HashSet<>();
	// user_code -> code -> record; a deleted record stays as a marker so that updated_since lists it
	private final Map<String, Map<String, JSONObject>> menus = new HashMap<>(), foods = new HashMap<>();
	// "user_code/datetime_code" -> JPEG
	private final Map<String, byte[]> images = new HashMap<>();
	private int seq = 0;

	private static final class Fail extends Exception {
		final int status;

		Fail(int status, String body) {
			super(body, null, false, false);
			this.status = status;
		}
	}

	private ReplacementServer(int port) throws Exception {
		catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("server.menus", "stubs/server/menus.json"))), UTF_8));
		for (int i = 0; i < catalogue.length(); i++)
			catalogue.getJSONObject(i).put("menu_code", String.format("p%03d", i + 1)).put("updated_at", now());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(System.getProperty("server.keystore")), PASSWORD), PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	public static ReplacementServer start(int port) throws Exception {
		ReplacementServer s = new ReplacementServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void withdraw(String userCode) {
		withdrawn.add(userCode);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("server running");
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object r = route(x);
			if (r instanceof byte[])
				type = "image/jpeg";
			out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(UTF_8);
		} catch (Fail f) {
			status = f.status;
			out = f.getMessage().getBytes(UTF_8);
		} catch (Exception e) {
			status = 400;
			out = ("{\"errors\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private Object route(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), path = x.getRequestURI().getPath();
		Map<String, String> q = decode(x.getRequestURI().getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		Map<String, String> f = fields(x.getRequestHeaders().getFirst("Content-Type"), body);
		String[] s = path.replaceFirst("\\.json$", "").substring(1).split("/");
		int n = s.length;

		if (path.equals("/api/account/authenticate"))
			return login(new JSONObject(text(body)));
		if (path.equals("/api/account/register"))
			return register(new JSONObject(text(body)));
		if (path.endsWith("/formResponse"))
			return inquiry(q, f);
		if (path.equals("/menu.json")) {
			auth(q, null);
			String k = q.getOrDefault("keyword", "");
			JSONArray a = new JSONArray();
			for (int i = 0; i < catalogue.length(); i++)
				if (catalogue.getJSONObject(i).getString("title").contains(k))
					a.put(catalogue.get(i));
			return a;
		}
		if (s[0].equals("user") && n == 2) {
			JSONObject u = users.get(auth(q, s[1]));
			if (m.equals("PUT")) {
				JSONObject b = new JSONObject(text(body));
				for (String k : new String[] {"nickname", "email", "birth_day", "sex", "day_start_time", "data"})
					if (b.has(k))
						u.put(k, b.get(k));
				u.put("day_start_time", u.getString("day_start_time").replace(' ', '0'));
			}
			return u;
		}
		if (n == 3 && s[1].equals("updated_since"))
			return since(own(s[0].equals("food") ? foods : menus, auth(q, null)), s[0].equals("food") ? "datetime_code" : "menu_code", s[2], q);
		if (s[0].equals("user_menu")) {
			Map<String, JSONObject> my = own(menus, auth(q, s[1]));
			if (n == 2 && m.equals("POST")) {
				String c = String.format("m%06d", ++seq);
				my.put(c, menu(c, f));
				return my.get(c);
			}
			if (n == 3) {
				JSONObject o = found(my, "menu_code", s[2], m);
				if (m.equals("PUT"))
					my.put(s[2], o = menu(s[2], f));
				return o;
			}
		}
		if (s[0].equals("food") && n == 1 && m.equals("POST")) {
			String u = auth(q, f.get("record[user_code]")), c = f.getOrDefault("record[datetime_code]", CODE.format(Instant.now()));
			own(foods, u).put(c, food(c, f, new JSONArray(f.getOrDefault("record[tags]", "[]"))));
			if (f.containsKey("image"))
				images.put(u + "/" + c, f.get("image").getBytes(ISO_8859_1));
			return foods.get(u).get(c);
		}
		if (s[0].equals("food") && n == 4 && s[1].equals("original_image")) {
			auth(q, s[2]);
			byte[] img = images.get(s[2] + "/" + s[3]);
			if (img == null)
				throw fail(404, "errors", "UNKNOWN");
			return img;
		}
		if (s[0].equals("food") && n == 3) {
			Map<String, JSONObject> my = own(foods, auth(q, s[1]));
			if (m.equals("DELETE"))
				images.remove(s[1] + "/" + s[2]);
			JSONObject o = found(my, "datetime_code", s[2], m);
			if (m.equals("PUT"))
				my.put(s[2], o = food(s[2], f, tags(f)));
			return o;
		}
		throw fail(404, "errors", "Not found");
	}

	private String auth(Map<String, String> q, String owner) throws Exception {
		String id = q.get("user_id"), exp = q.get("expiry");
		JSONObject u = id == null ? null : users.get(id);
		// expiry and now are both yyyyMMddHHmmss UTC, so text order is time order
		if (u == null || exp == null || !exp.matches("\\d{14}") || exp.compareTo(CODE.format(Instant.now())) <= 0
				|| !md5(id + exp + u.getString("passcode")).equals(q.get("auth_hash")))
			throw fail(401, "errors", "Unauthorized");
		if (withdrawn.contains(id) || owner != null && !owner.equals(id))
			throw fail(403, "errors", "Forbidden");
		return id;
	}

	private Object login(JSONObject b) throws Exception {
		String[] a = accounts.get(b.optString("account_code"));
		if (a == null || !a[0].equals(b.optString("password")) || withdrawn.contains(a[1]))
			throw fail(404, "status", "Not found");
		return users.get(a[1]);
	}

	private Object register(JSONObject b) throws Exception {
		String ac = b.optString("account_code"), pw = b.optString("password"), sex = b.optString("sex");
		JSONObject err = new JSONObject();
		if (!ac.matches("[a-z0-9.]{5,30}"))
			err.put("account_code", "Account code must be 5 to 30 lowercase letters, digits or dots.");
		else if (accounts.containsKey(ac))
			err.put("account_code", "This account code is already taken.");
		if (!pw.matches("[0-9a-zA-Z]{5,32}"))
			err.put("password", "Password must be 5 to 32 letters or digits.");
		if (!pw.equals(b.optString("password_confirm")))
			err.put("password_confirm", "Password confirmation does not match.");
		if (!b.optString("email").matches("[0-9a-zA-Z_\\-.]+@[a-zA-Z\\-.]+"))
			err.put("email", "Email address is not valid.");
		if (b.optString("nickname").isEmpty())
			err.put("nickname", "Nickname is required.");
		if (!sex.matches("[12]?"))
			err.put("sex", "Sex must be 1 or 2.");
		if (!b.optString("birth_day").matches("(\\d{4}-\\d\\d-\\d\\d)?"))
			err.put("birth_day", "Birth day must be yyyy-MM-dd.");
		if (err.length() > 0)
			throw new Fail(422, new JSONObject().put("errors", err).toString());
		String uc = String.format("u%06d", ++seq);
		JSONObject u = new JSONObject().put("user_code", uc).put("passcode", UUID.randomUUID().toString().replace("-", ""))
				.put("nickname", b.optString("nickname")).put("email", b.optString("email")).put("birth_day", b.optString("birth_day"))
				.putOpt("sex", sex.isEmpty() ? null : Integer.valueOf(sex)).put("account_code", ac)
				.put("day_start_time", "03:00").put("data", new JSONObject());
		users.put(uc, u);
		accounts.put(ac, new String[] {pw, uc});
		return u;
	}

	private Object inquiry(Map<String, String> q, Map<String, String> f) throws Exception {
		Map<String, String> all = new LinkedHashMap<>(q);
		all.putAll(f);
		Path p = Paths.get(System.getProperty("server.inquiries", "target/inquiries.txt")).toAbsolutePath();
		Files.createDirectories(p.getParent());
		Files.write(p, (new JSONObject(all) + "\n").getBytes(UTF_8), CREATE, APPEND);
		return "{\"status\":\"OK\"}";
	}

	private static JSONObject menu(String code, Map<String, String> f) throws Exception {
		return new JSONObject().put("menu_code", code).putOpt("title", f.get("record[title]")).putOpt("note", f.get("record[note]"))
				.put("unit_code", (int) num(f, "unit_code")).put("base_amount", num(f, "base_amount"))
				.put("base_calorie", (int) num(f, "base_calorie")).putOpt("source_menu_code", f.get("record[source_menu_code]"))
				.put("updated_at", now());
	}

	private JSONObject food(String code, Map<String, String> f, JSONArray tags) throws Exception {
		for (int i = 0; i < tags.length(); i++)
			if (tags.getJSONObject(i).optString("tag_code").isEmpty())
				tags.getJSONObject(i).put("tag_code", String.format("t%06d", ++seq));
		String taken = f.getOrDefault("record[taken_at]", TAKEN.format(Instant.now()));
		return new JSONObject().put("datetime_code", code).putOpt("title", f.get("record[title]")).putOpt("comment", f.get("record[comment]"))
				.put("permission", 0).put("diary_date", taken.substring(0, 10)).put("taken_at", taken).put("tags", tags)
				.put("updated_at", now());
	}

	// Tags flattened by the form: record[tags][i][key]
	private static JSONArray tags(Map<String, String> f) throws Exception {
		TreeMap<Integer, JSONObject> t = new TreeMap<>();
		for (Map.Entry<String, String> e : f.entrySet()) {
			Matcher mt = TAG_KEY.matcher(e.getKey());
			if (mt.matches())
				t.computeIfAbsent(Integer.valueOf(mt.group(1)), i -> new JSONObject())
						.put(mt.group(2), mt.group(2).endsWith("_code") ? e.getValue() : (Object) Double.valueOf(e.getValue()));
		}
		return new JSONArray(t.values());
	}

	// The record, or for DELETE an empty answer after leaving a deletion marker
	private static JSONObject found(Map<String, JSONObject> my, String key, String code, String m) throws Exception {
		JSONObject o = my.get(code);
		if (m.equals("DELETE")) {
			if (o != null)
				my.put(code, new JSONObject().put(key, code).put("updated_at", now()).put("deleted", true));
			return new JSONObject();
		}
		if (o == null || o.has("deleted"))
			throw fail(404, "errors", "UNKNOWN");
		return o;
	}

	private static JSONArray since(Map<String, JSONObject> my, String key, String ts, Map<String, String> q) throws Exception {
		String from = UPDATED.format(Instant.from(CODE.parse(ts)));
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : my.values())
			if (o.getString("updated_at").compareTo(from) >= 0)
				l.add(o);
		l.sort(Comparator.comparing((JSONObject o) -> o.optString("updated_at") + o.optString(key)));
		int limit = Integer.parseInt(q.getOrDefault("limit", "1000")), first = limit * Integer.parseInt(q.getOrDefault("page", "0"));
		JSONArray a = new JSONArray();
		for (int i = first; i < Math.min(l.size(), first + limit); i++)
			a.put(new JSONObject().put(key, l.get(i).get(key)).put("updated_at", l.get(i).get("updated_at")));
		return a;
	}

	private static Map<String, JSONObject> own(Map<String, Map<String, JSONObject>> all, String user) {
		return all.computeIfAbsent(user, k -> new HashMap<>());
	}

	// Form or multipart body; a multipart file part keeps its bytes as ISO-8859-1 text
	private static Map<String, String> fields(String type, byte[] body) throws Exception {
		if (type == null || !type.startsWith("multipart/"))
			return type != null && type.startsWith("application/x-www-form-urlencoded") ? decode(text(body)) : new HashMap<>();
		Map<String, String> f = new HashMap<>();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher nm = PART_NAME.matcher(part);
			if (h < 0 || !nm.find() || nm.start() > h)
				continue;
			String v = part.substring(h + 4, part.length() - 2);
			f.put(nm.group(1), part.substring(0, h).contains("filename=") ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
		}
		return f;
	}

	private static Map<String, String> decode(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
			}
		return m;
	}

	private static double num(Map<String, String> f, String key) {
		return Double.parseDouble(f.getOrDefault("record[" + key + "]", "0"));
	}

	private static String text(byte[] b) {
		return new String(b, UTF_8).trim();
	}

	private static String now() {
		return UPDATED.format(Instant.now());
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
	}

	private static Fail fail(int status, String key, String value) throws Exception {
		return new Fail(status, new JSONObject().put(key, value).toString());
	}
}

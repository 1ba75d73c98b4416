/*
 * Stands in for the app's web back end: the API at /index.php/api/<method> on the app's .example hosts, and the
 * image, e-book and avatar files they serve. Test class path only. It keeps users, friends, cards, decks, reports,
 * push tokens and uploads in memory, loaded from the data file (-Dstub.data, default stubs/catalogue.json), and
 * computes every answer from the request and that state. http on 127.0.0.1:80, https on 127.0.0.1:443 with the key
 * pair of -Dstub.keystore (PKCS12, password -Dstub.keystore.password, default "changeit").
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /** The server of this class loader; null when another loader (a second Robolectric sandbox) or process runs it. */
    private static StubServer instance;

    static final class User {
        int id; long fbId; String name, email, password, avatar, avatarWide, pushToken = "", pushDevice = "";
        final List<Integer> friends = new ArrayList<>();
        final Map<Integer, Integer> cards = new LinkedHashMap<>(); // card_id -> copies
        final List<Deck> decks = new ArrayList<>();
    }

    static final class Deck {
        int id; String name, code;
        final Map<Integer, Integer> cards = new LinkedHashMap<>();
    }

    static final class Upload {
        String filename = "", type = "application/octet-stream"; byte[] data;
    }

    private final File dataFile;
    private JSONObject data;
    private final Map<Integer, JSONObject> series = new TreeMap<>();
    private final Map<Integer, JSONObject> cards = new TreeMap<>();          // by card_id, in id order
    private final Map<String, JSONObject> byIdentifier = new HashMap<>();
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<Integer, Integer> ebookViews = new HashMap<>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int nextDeckId;
    private final Map<String, String> nextAnswers = new HashMap<>(); // test-only: method -> "status body"

    private StubServer(File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reload();
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server once per JVM; later calls (from any class loader) find it running. */
    public static synchronized void start() {
        if (instance != null) return;
        try {
            StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/catalogue.json")));
            server.listen(System.getProperty("stub.keystore"), System.getProperty("stub.keystore.password", "changeit"));
            instance = server;
        } catch (BindException e) {
            try {
                if (!"stubserver".equals(control("ping"))) throw new IllegalStateException("port 80 is taken", e);
            } catch (IOException io) {
                throw new IllegalStateException("port 80 is taken", e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Puts the state (users, friends, decks, reports, tokens, uploads, request log) back to the data file's. */
    public static synchronized void reset() {
        start();
        try {
            if (instance != null) {
                synchronized (instance) { instance.reload(); }
            } else {
                control("reset");
            }
        } catch (Exception e) {
            throw new IllegalStateException("reset failed", e);
        }
    }

    /** The API calls received since the last reset, oldest first: "method", "path", "scheme" and every parameter. */
    public static synchronized List<Map<String, String>> requests() {
        start();
        if (instance != null) {
            synchronized (instance.requests) { return new ArrayList<>(instance.requests); }
        }
        try {
            JSONArray array = new JSONArray(control("requests"));
            List<Map<String, String>> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Map<String, String> map = new LinkedHashMap<>();
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) { String k = keys.next(); map.put(k, o.getString(k)); }
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("could not read the requests", e);
        }
    }

    /** Test-only: the next call of method is answered with this HTTP status and raw body instead (until reset). */
    public static synchronized void answerNext(String method, int status, String body) {
        start();
        try {
            if (instance != null) synchronized (instance) { instance.nextAnswers.put(method, status + " " + body); }
            else control("answer?method=" + method + "&status=" + status + "&body=" + URLEncoder.encode(body, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("answerNext failed", e);
        }
    }

    /** Runs the server as its own process: [data file] [keystore]. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) System.setProperty("stub.data", args[0]);
        if (args.length > 1) System.setProperty("stub.keystore", args[1]);
        start();
        if (instance == null) { System.err.println("stubserver: already running"); return; }
        System.err.println("stubserver: serving http://127.0.0.1:80 and https://127.0.0.1:443");
        while (true) Thread.sleep(60000);
    }

    // ---------------------------------------------------------------- listening

    private void listen(String keystore, String password) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        // One thread: requests are answered in the order they arrive.
        http.setExecutor(Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
        http.start();
        if (keystore == null || !new File(keystore).isFile()) {
            System.err.println("stubserver: no keystore (-Dstub.keystore), https is off");
            return;
        }
        // Robolectric puts Conscrypt first among the providers; the JDK's TLS classes must be set up without it.
        List<Provider> removed = new ArrayList<>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length && providers[i].getName().toLowerCase(Locale.ROOT).contains("conscrypt"); i++) {
            removed.add(providers[i]);
            Security.removeProvider(providers[i].getName());
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(keystore)) { store.load(in, password.toCharArray()); }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", this::handle);
            https.setExecutor(http.getExecutor());
            https.start();
            handshake();
        } catch (Exception e) {
            http.stop(0);
            throw e;
        } finally {
            for (int i = 0; i < removed.size(); i++) Security.insertProviderAt(removed.get(i), i + 1);
        }
    }

    /** One https round trip, so the JDK's TLS classes are set up while Conscrypt is off the provider list. */
    private static void handshake() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, new TrustManager[] {trustAll}, null);
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", 443)) {
            socket.startHandshake();
            socket.getOutputStream().write("GET /stub/ping HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(UTF8));
            socket.getOutputStream().flush();
            readAll(socket.getInputStream());
        }
    }

    /** Talks to a server run by another class loader or process: /stub/ping, /stub/reset, /stub/requests. */
    private static String control(String what) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/stub/" + what).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) { return new String(readAll(in), UTF8); } finally { c.disconnect(); }
    }

    // ---------------------------------------------------------------- data

    private void reload() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF8));
        series.clear(); cards.clear(); byIdentifier.clear(); users.clear();
        uploads.clear(); reports.clear(); ebookViews.clear(); requests.clear(); nextAnswers.clear();
        JSONObject text = data.getJSONObject("card_text");
        JSONArray list = data.getJSONArray("series");
        for (int s = 0; s < list.length(); s++) {
            JSONObject serie = list.getJSONObject(s);
            int category = serie.getInt("category_id");
            series.put(category, serie);
            JSONArray attributes = new JSONArray(serie.getString("category_attributes"));
            Map<Integer, JSONObject> overrides = new HashMap<>();
            JSONArray given = serie.optJSONArray("cards");
            for (int i = 0; given != null && i < given.length(); i++) overrides.put(given.getJSONObject(i).getInt("n"), given.getJSONObject(i));
            for (int n = 1; n <= serie.getInt("count"); n++) {
                String identifier = String.format(Locale.ROOT, serie.getString("identifier_format"), n);
                JSONObject card = new JSONObject()
                        .put("category_id", category)
                        .put("card_id", serie.getInt("first_card_id") + n - 1)
                        .put("card_identifier", identifier)
                        .put("card_content_english", String.format(text.getString("english"), identifier, serie.getString("category_name")))
                        .put("card_content_thai", String.format(text.getString("thai"), identifier, serie.getString("category_name")))
                        .put("card_forbidden", 0)
                        .put("card_label", "");
                for (int i = 0; i <= 15; i++) card.put("card_attr_" + i, "");
                for (int k = 0; k < attributes.length(); k++) {
                    JSONObject attribute = attributes.getJSONObject(k);
                    JSONArray values = attribute.getJSONArray("values");
                    card.put("card_" + attribute.getString("attr"), values.getString((n - 1 + k) % values.length()));
                }
                card.put("card_updated", serie.getInt("updated_start") + (n - 1) * serie.getInt("updated_step"));
                JSONObject override = overrides.get(n);
                if (override != null) {
                    for (Iterator<String> keys = override.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("n")) card.put(key, override.get(key));
                    }
                }
                cards.put(card.getInt("card_id"), card);
                byIdentifier.put(identifier.toUpperCase(Locale.ROOT), card);
            }
        }
        nextDeckId = 1;
        JSONArray people = data.getJSONArray("users");
        for (int i = 0; i < people.length(); i++) {
            JSONObject o = people.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("user_id");
            u.fbId = o.optLong("fb_id");
            u.name = o.getString("name");
            u.email = o.getString("email");
            u.password = o.optString("password");
            u.avatar = o.optString("avatar").isEmpty() ? data.getString("default_avatar") : o.getString("avatar");
            u.avatarWide = o.optString("avatar_wide").isEmpty() ? data.getString("default_avatar_wide") : o.getString("avatar_wide");
            JSONArray friends = o.getJSONArray("friends");
            for (int f = 0; f < friends.length(); f++) u.friends.add(friends.getInt(f));
            readCards(o.getJSONArray("cards"), u.cards);
            JSONArray decks = o.getJSONArray("decks");
            for (int d = 0; d < decks.length(); d++) {
                JSONObject od = decks.getJSONObject(d);
                Deck deck = new Deck();
                deck.id = od.getInt("deck_id");
                deck.name = od.getString("deck_name");
                deck.code = od.getString("deck_code");
                readCards(od.getJSONArray("cards"), deck.cards);
                u.decks.add(deck);
                nextDeckId = Math.max(nextDeckId, deck.id + 1);
            }
            users.put(u.id, u);
        }
    }

    private void readCards(JSONArray list, Map<Integer, Integer> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            JSONObject card = byIdentifier.get(o.getString("identifier").toUpperCase(Locale.ROOT));
            if (card == null) throw new JSONException("unknown card " + o.getString("identifier"));
            into.put(card.getInt("card_id"), o.optInt("copies", 1));
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Upload> files = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
            } else {
                parseForm(new String(body, UTF8), params);
            }
            int api = path.indexOf("/index.php/api/");
            if (api >= 0) {
                List<String> args = new ArrayList<>();
                for (String part : path.substring(api + 15).split("/")) if (!part.isEmpty()) args.add(part);
                String method = args.isEmpty() ? "" : args.remove(0);
                Map<String, String> logged = new LinkedHashMap<>();
                logged.put("method", method);
                logged.put("path", String.join("/", args));
                logged.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
                logged.putAll(params);
                for (Map.Entry<String, Upload> f : files.entrySet()) logged.put(f.getKey(), f.getValue().filename);
                requests.add(logged);
                String given;
                synchronized (this) { given = nextAnswers.remove(method); }
                if (given != null) {
                    send(exchange, Integer.parseInt(given.substring(0, 3)), "text/html; charset=utf-8", given.substring(4).getBytes(UTF8));
                    return;
                }
                JSONObject answer;
                synchronized (this) { answer = call(method, args, params, files); }
                if (answer == null) send(exchange, 404, "application/json", fail("Unknown method " + method).toString().getBytes(UTF8));
                else send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
            } else if (path.startsWith("/stub/")) {
                String what = path.substring(6);
                if (what.equals("reset")) synchronized (this) { reload(); }
                if (what.equals("answer")) synchronized (this) { nextAnswers.put(params.get("method"), params.get("status") + " " + params.get("body")); }
                JSONArray log = new JSONArray();
                synchronized (requests) { for (Map<String, String> r : requests) log.put(new JSONObject(r)); }
                String answer = what.equals("requests") ? log.toString() : "stubserver";
                send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(UTF8));
            } else {
                serveFile(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
        }
    }

    private JSONObject call(String method, List<String> args, Map<String, String> p, Map<String, Upload> files) throws JSONException {
        User user = users.get(toInt(p.get("user_id"), 0));
        switch (method) {
            case "fetch_offline_categories": {
                JSONArray list = new JSONArray();
                List<String> ids = new ArrayList<>();
                for (JSONObject s : series.values()) {
                    list.put(new JSONObject().put("category_id", s.getInt("category_id")).put("category_name", s.getString("category_name"))
                            .put("order", s.getInt("order")).put("category_attributes", s.getString("category_attributes")));
                    ids.add(String.valueOf(s.getInt("category_id")));
                }
                return ok().put("categories", list).put("category_ids", String.join(",", ids));
            }
            case "fetch_offline_cards": {
                int offset = Math.max(0, toInt(args.size() > 0 ? args.get(0) : p.get("offset"), 0));
                int perPage = Math.max(1, toInt(args.size() > 1 ? args.get(1) : p.get("perPage"), 250));
                int lastSync = toInt(args.size() > 2 ? args.get(2) : p.get("lastSync"), 0);
                List<JSONObject> changed = new ArrayList<>();
                int newest = lastSync;
                for (JSONObject c : cards.values()) {
                    if (c.getInt("card_updated") > lastSync) { changed.add(c); newest = Math.max(newest, c.getInt("card_updated")); }
                }
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(changed.size(), offset + perPage); i++) page.put(changed.get(i));
                return ok().put("cards", page).put("hasMore", offset + perPage < changed.size() ? 1 : 0)
                        .put("total", changed.size()).put("lastSync", newest);
            }
            case "fetch_card": {
                JSONObject card = cards.get(toInt(p.get("card_id"), 0));
                if (card == null) return fail("No card with id " + p.get("card_id") + ".");
                JSONObject serie = series.get(card.getInt("category_id"));
                JSONArray attr = new JSONArray();
                JSONArray attributes = new JSONArray(serie.getString("category_attributes"));
                for (int k = 0; k < attributes.length(); k++) {
                    JSONObject a = attributes.getJSONObject(k);
                    attr.put(new JSONObject().put("name", a.getString("name")).put("value", card.optString("card_" + a.getString("attr"))));
                }
                return ok().put("card_series", serie.getString("category_name")).put("card_identifier", card.getString("card_identifier"))
                        .put("card_forbidden", card.getInt("card_forbidden")).put("card_label", card.getString("card_label"))
                        .put("card_info", card.getString("th".equalsIgnoreCase(p.get("lang")) ? "card_content_thai" : "card_content_english"))
                        .put("series_image", seriesImage(card)).put("attr", attr);
            }
            case "report_card": {
                JSONObject card = byIdentifier.get(str(p, "card_identifier").toUpperCase(Locale.ROOT));
                int category = toInt(p.get("category_id"), 0);
                if (card == null || (category != 0 && card.getInt("category_id") != category)) return fail("No such card.");
                reports.add(p);
                return ok().put("reports", reports.size());
            }
            case "login": {
                String email = email(p);
                if ("facebook".equals(p.get("method"))) {
                    long fbId = toLong(p.get("fb_id"));
                    if (fbId == 0 || email.isEmpty()) return fail("Facebook did not give an id and an e-mail address.");
                    User found = null;
                    for (User u : users.values()) if (u.fbId == fbId || u.email.equalsIgnoreCase(email)) { found = u; break; }
                    if (found == null) found = newUser(email, "", p.containsKey("name") ? p.get("name") : email.split("@")[0]);
                    found.fbId = fbId;
                    return userJson(found);
                }
                User found = byEmail(email);
                if (found == null) return fail("No account exists for " + email + ".");
                if (found.password.isEmpty() || !found.password.equals(str(p, "password"))) return fail("Incorrect password.");
                return userJson(found);
            }
            case "register": {
                String email = email(p);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid e-mail address.");
                if (str(p, "password").isEmpty()) return fail("Please enter a password.");
                if (byEmail(email) != null) return fail("The e-mail address " + email + " is already registered.");
                return userJson(newUser(email, str(p, "password"), email.split("@")[0]));
            }
            case "forgot_password": {
                String email = email(p);
                if (byEmail(email) == null) return fail("No account exists for " + email + ".");
                return ok().put("errorMessage", "A new password has been sent to " + email + ".");
            }
            case "touch":
            case "pushtoken": {
                if (user == null) return method.equals("touch") ? fail("Unknown user.") : ok();
                user.pushToken = str(p, "push_token");
                user.pushDevice = str(p, "push_device");
                return method.equals("touch") ? userJson(user) : ok();
            }
            case "create_deck": {
                if (user == null) return fail("Unknown user.");
                String name = str(p, "deck_name").trim();
                if (name.isEmpty()) return fail("Please enter a name for the deck.");
                if (deck(user, name) != null) return fail("You already have a deck named " + name + ".");
                user.decks.add(newDeck(name, null));
                return ok();
            }
            case "add_deck_from_share": {
                if (user == null) return fail("Unknown user.");
                String code = str(p, "share_code").trim();
                for (User u : users.values()) {
                    for (Deck d : u.decks) {
                        if (d.code.equalsIgnoreCase(code)) {
                            if (u == user) return fail("This deck is already yours.");
                            user.decks.add(newDeck(d.name, d.cards));
                            return ok();
                        }
                    }
                }
                return fail("No deck has the code " + code + ".");
            }
            case "add_card": {
                if (user == null) return fail("Unknown user.");
                JSONObject card = byIdentifier.get(str(p, "card_identifier").trim().toUpperCase(Locale.ROOT));
                if (card == null) return fail("No card has the id " + str(p, "card_identifier") + ".");
                add(user.cards, card.getInt("card_id"), 1);
                return ok();
            }
            case "delete_card": {
                if (user == null) return fail("Unknown user.");
                return user.cards.remove(toInt(p.get("card_id"), 0)) != null ? ok() : fail("You do not have this card.");
            }
            case "delete_deck": {
                if (user == null) return fail("Unknown user.");
                for (Deck d : user.decks) if (d.id == toInt(p.get("deck_id"), 0)) { user.decks.remove(d); return ok(); }
                return fail("You do not have this deck.");
            }
            case "add_card_to_deck_by_name": {
                if (user == null) return fail("Unknown user.");
                Deck deck = deck(user, str(p, "deck_name"));
                JSONObject card = cards.get(toInt(p.get("card_id"), 0));
                int copies = toInt(p.get("copies"), 1);
                if (deck == null) return fail("You have no deck named " + str(p, "deck_name") + ".");
                if (card == null || copies < 1) return fail("No such card.");
                add(deck.cards, card.getInt("card_id"), copies);
                return ok();
            }
            case "share_deck_to_friend": {
                if (user == null) return fail("Unknown user.");
                Deck deck = deck(user, str(p, "deck_name"));
                User friend = users.get(toInt(p.get("user_to"), 0));
                if (deck == null) return fail("You have no deck named " + str(p, "deck_name") + ".");
                if (friend == null || !user.friends.contains(friend.id)) return fail("This player is not your friend.");
                friend.decks.add(newDeck(deck.name, deck.cards));
                return ok();
            }
            case "invite_friend_by_email": {
                if (user == null) return fail("Unknown user.");
                String email = str(p, "email").trim();
                User friend = byEmail(email);
                if (friend == null) return fail("No player uses the e-mail address " + email + ".");
                if (friend == user) return fail("You cannot invite yourself.");
                if (user.friends.contains(friend.id)) return fail(friend.name + " is already your friend.");
                user.friends.add(friend.id);
                if (!friend.friends.contains(user.id)) friend.friends.add(user.id);
                return ok();
            }
            case "save_avatar": {
                Upload file = files.get("userfile");
                if (user == null) return fail("Unknown user.");
                if (file == null || file.data.length == 0) return fail("No image was sent.");
                boolean wide = toInt(p.get("wide"), 0) == 1;
                String name = "/uploads/avatar_" + user.id + (wide ? "_wide_" : "_") + (uploads.size() + 1) + extension(file);
                uploads.put(name, file);
                String url = "http://www.api-host.example" + name;
                if (wide) user.avatarWide = url; else user.avatar = url;
                return ok().put(wide ? "avatar_wide" : "avatar", url);
            }
            case "fetch_ad": {
                JSONObject ad = data.getJSONObject("adverts").optJSONObject(str(p, "section"));
                if (ad == null) return fail("No advert for section " + str(p, "section") + ".");
                return ok().put("img", ad.getString("img")).put("img_xl", ad.getString("img_xl")).put("link", ad.getString("link"));
            }
            case "ebook_view": {
                int id = toInt(p.get("ebook_id"), 0);
                if (book(id) == null) return fail("No such book.");
                ebookViews.put(id, ebookViews.containsKey(id) ? ebookViews.get(id) + 1 : 1);
                return ok().put("views", ebookViews.get(id));
            }
            case "fetch_news": {
                List<JSONObject> news = list(data.getJSONArray("news"));
                Collections.sort(news, (a, b) -> b.optString("news_date").compareTo(a.optString("news_date")));
                return ok().put("news", new JSONArray(news));
            }
            case "fetch_calendar":
                return calendar(toDouble(p.get("distance")), toInt(p.get("category_id"), 0), toDouble(p.get("lat")), toDouble(p.get("lon")));
            case "fetch_books":
                return ok().put("books", data.getJSONArray("books"));
            case "fetch_videos": {
                JSONArray videos = new JSONArray();
                int playlist = toInt(p.get("playlist_id"), 0);
                boolean onlyVideos = toInt(p.get("VideoListOnly"), 0) == 1;
                for (JSONObject v : list(data.getJSONArray("videos"))) {
                    boolean isPlaylist = v.optBoolean("isPlaylist");
                    if (playlist != 0) {
                        if (isPlaylist && v.getInt("video_id") == playlist) for (JSONObject item : list(v.getJSONArray("videos"))) videos.put(video(item));
                    } else if (!(onlyVideos && isPlaylist)) {
                        videos.put(video(v));
                    }
                }
                if (playlist != 0 && videos.length() == 0) return fail("No playlist " + playlist + ".");
                return ok().put("youtube_api_key", data.getString("youtube_api_key")).put("videos", videos);
            }
            default:
                return null;
        }
    }

    private JSONObject calendar(double distance, int category, double lat, double lon) throws JSONException {
        Map<Integer, String> names = new HashMap<>();
        JSONArray categories = data.getJSONArray("calendar_categories");
        for (int i = 0; i < categories.length(); i++) names.put(categories.getJSONObject(i).getInt("category_id"), categories.getJSONObject(i).getString("category_name"));
        List<JSONObject> events = list(data.getJSONArray("calendar"));
        Collections.sort(events, (a, b) -> (a.optString("calendar_date") + a.optString("calendar_time")).compareTo(b.optString("calendar_date") + b.optString("calendar_time")));
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            if (category != 0 && e.getInt("calendar_category_id") != category) continue;
            String eLat = e.optString("calendar_lat"), eLon = e.optString("calendar_lon");
            if (distance > 0 && (eLat.isEmpty() || km(lat, lon, Double.parseDouble(eLat), Double.parseDouble(eLon)) > distance)) continue;
            String[] date = e.getString("calendar_date").split("-");
            out.put(new JSONObject(e.toString()).put("calendar_lat", eLat).put("calendar_lon", eLon)
                    .put("calendar_day", String.valueOf(Integer.parseInt(date[2])))
                    .put("calendar_month", MONTHS[Integer.parseInt(date[1]) - 1])
                    .put("category", names.containsKey(e.getInt("calendar_category_id")) ? names.get(e.getInt("calendar_category_id")) : ""));
        }
        return ok().put("calendar", out).put("categories", categories);
    }

    /** Great-circle distance in km (haversine). */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject video(JSONObject v) throws JSONException {
        int id = v.getInt("video_id");
        JSONArray videos = new JSONArray();
        if (v.optBoolean("isPlaylist")) for (JSONObject item : list(v.getJSONArray("videos"))) videos.put(video(item));
        String base = "http://www.videoserver.example/assets/thumbs/" + id;
        return new JSONObject().put("video_id", id).put("video_title", v.getString("video_title"))
                .put("video_youtube_id", v.getString("video_youtube_id")).put("video_description", v.optString("video_description"))
                .put("video_image_small", v.optString("video_image_small", base + "_small.jpg"))
                .put("video_image_medium", v.optString("video_image_medium", base + "_medium.jpg"))
                .put("video_image_high", v.optString("video_image_high", base + "_high.jpg"))
                .put("video_url", v.optString("video_url", "https://www.youtube.com/watch?v=" + v.getString("video_youtube_id")))
                .put("isPlaylist", v.optBoolean("isPlaylist"))
                .put("videos", videos);
    }

    private JSONObject userJson(User u) throws JSONException {
        JSONArray friends = new JSONArray();
        for (int id : u.friends) {
            User f = users.get(id);
            if (f != null) friends.put(new JSONObject().put("user_id", f.id).put("name", f.name).put("avatar", f.avatar).put("fb_id", f.fbId));
        }
        JSONArray decks = new JSONArray();
        for (Deck d : u.decks) {
            String img = d.cards.isEmpty() ? "" : cardImage(cards.get(d.cards.keySet().iterator().next()));
            decks.put(new JSONObject().put("deck_id", d.id).put("deck_name", d.name).put("deck_img", img)
                    .put("deck_code", d.code).put("cards", cardList(d.cards)));
        }
        return ok().put("user_id", u.id).put("name", u.name).put("email", u.email).put("avatar", u.avatar)
                .put("avatar_wide", u.avatarWide).put("friends", friends).put("cards", cardList(u.cards)).put("decks", decks);
    }

    private JSONArray cardList(Map<Integer, Integer> owned) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> e : owned.entrySet()) {
            JSONObject c = cards.get(e.getKey());
            list.put(new JSONObject().put("id", c.getInt("card_id")).put("identifier", c.getString("card_identifier"))
                    .put("img", cardImage(c)).put("card_forbidden", c.getInt("card_forbidden")).put("card_label", c.getString("card_label"))
                    .put("series_image", seriesImage(c)).put("copies", e.getValue()));
        }
        return list;
    }

    private User newUser(String email, String password, String name) {
        User u = new User();
        u.id = users.isEmpty() ? 1 : users.lastKey() + 1;
        u.email = email;
        u.password = password;
        u.name = name;
        u.avatar = data.optString("default_avatar");
        u.avatarWide = data.optString("default_avatar_wide");
        users.put(u.id, u);
        return u;
    }

    private Deck newDeck(String name, Map<Integer, Integer> cardsToCopy) {
        Deck d = new Deck();
        d.id = nextDeckId++;
        d.name = name;
        d.code = String.format(Locale.ROOT, "DECK-%04d", d.id);
        if (cardsToCopy != null) d.cards.putAll(cardsToCopy);
        return d;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private static Deck deck(User u, String name) {
        for (Deck d : u.decks) if (d.name.equals(name)) return d;
        return null;
    }

    private JSONObject book(int id) throws JSONException {
        for (JSONObject b : list(data.getJSONArray("books"))) if (b.getInt("book_id") == id) return b;
        return null;
    }

    private static void add(Map<Integer, Integer> owned, int cardId, int copies) {
        owned.put(cardId, owned.containsKey(cardId) ? owned.get(cardId) + copies : copies);
    }

    private static String cardImage(JSONObject c) throws JSONException {
        return "http://www.cardgallery.example/assets/content/cards/" + c.getInt("category_id") + "/" + c.getString("card_identifier") + ".JPG";
    }

    private static String seriesImage(JSONObject c) throws JSONException {
        return "http://www.cardgallery.example/assets/content/groups/" + c.getInt("category_id") + ".png";
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", 0);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("error", 1).put("errorMessage", message);
    }

    // ---------------------------------------------------------------- files: images, e-books, uploads

    private void serveFile(HttpExchange exchange, String path) throws IOException, JSONException {
        Upload upload;
        synchronized (this) { upload = uploads.get(path); }
        if (upload != null || path.startsWith("/uploads/")) {
            if (upload != null) send(exchange, 200, upload.type, upload.data);
            else send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(UTF8));
            return;
        }
        for (JSONObject b : list(data.getJSONArray("books"))) {
            if (URI.create(b.getString("book_url")).getPath().equals(path)) {
                if (path.endsWith(".pdf")) send(exchange, 200, "application/pdf", pdf(b.getString("book_title")));
                else send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + b.getString("book_title")
                        + "</h1><p>Sold in stores only.</p></body></html>").getBytes(UTF8));
                return;
            }
        }
        if (path.matches("(?i).*\\.(png|jpe?g|gif)")) {
            boolean card = path.contains("/cards/");
            send(exchange, 200, "image/png", png(card ? 180 : 320, card ? 252 : 180, path.hashCode()));
            return;
        }
        send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(UTF8));
    }

    /** A solid PNG, its colour drawn from seed (kept mid-bright so any text on it stays readable). */
    static byte[] png(int width, int height, int seed) throws IOException {
        byte r = (byte) (64 + (seed & 0x7f)), g = (byte) (64 + ((seed >> 7) & 0x7f)), b = (byte) (64 + ((seed >> 14) & 0x7f));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) { row[1 + 3 * x] = r; row[2 + 3 * x] = g; row[3 + 3 * x] = b; }
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0}; // 8 bits, RGB
        for (int i = 0; i < 4; i++) { header[i] = (byte) (width >> (24 - 8 * i)); header[4 + i] = (byte) (height >> (24 - 8 * i)); }
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(UTF8);
        crc.update(name);
        crc.update(body);
        writeInt(out, body.length);
        out.write(name, 0, 4);
        out.write(body, 0, body.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 24; i >= 0; i -= 8) out.write(v >> i);
    }

    /** A valid one-page PDF that shows the title. */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 40 100 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(Charset.forName("US-ASCII"));
    }

    private static String extension(Upload file) {
        byte[] d = file.data;
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') { file.type = "image/png"; return ".png"; }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) { file.type = "image/jpeg"; return ".jpg"; }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') { file.type = "image/gif"; return ".gif"; }
        int dot = file.filename.lastIndexOf('.');
        return dot >= 0 ? file.filename.substring(dot) : "";
    }

    // ---------------------------------------------------------------- plumbing

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, UTF8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)); // minus CRLF
            String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
            if (filename != null) {
                Upload upload = new Upload();
                upload.filename = filename;
                upload.data = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) upload.type = line.substring(13).trim();
                }
                files.put(name, upload);
            } else if (name != null) {
                params.put(name, new String(content, UTF8));
            }
            at = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static String email(Map<String, String> p) {
        return (p.containsKey("email") && !p.get("email").trim().isEmpty() ? p.get("email") : str(p, "user_email")).trim();
    }

    private static int toInt(String s, int fallback) {
        try { return s == null ? fallback : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static long toLong(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static double toDouble(String s) {
        try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}

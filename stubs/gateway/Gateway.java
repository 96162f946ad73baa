/*
 * Stand-in for the app's gateway server: the JSON API the app calls at <BaseUrl>/gateway.php?lang=..&cmd=..
 * (BaseUrl http://127.0.0.1:8765 in the manifest), plus the fixed https hosts the code names
 * (www.divemap.example/app/marker.php, www.markers.example/app/map/marker.php?n=N and
 * www.appmaker.example/app/sampleapp/gateway.php?cmd=terms). For development and tests on this machine only.
 *
 * The store is kept in memory, loaded at start from seed.json; changes are lost when it stops. Images and the
 * terms PDF are the placeholder files in files/; uploads go to run/uploads/. Stored requests, uploads and the
 * "e-mails" (temporary passwords) are printed to the log.
 *
 * Run from the repository root: java stubs/gateway/Gateway.java [stubsDir]   (stubs/start.sh does this)
 * http on 127.0.0.1:8765; https on 127.0.0.1:443 when run/server.p12 exists (password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's JSON gateway and its image, PDF and upload routes from an in-memory store that
 * is loaded once from seed.json. The same handler runs on an HTTP listener and, if a PKCS12
 * keystore exists, on an HTTPS listener. handle picks a route by path prefix or suffix. gateway
 * merges query and form-body parameters, with body values replacing query values of the same name,
 * and answers cmd=terms with the PDF. Any other command runs in command while holding the class
 * lock, so one request at a time changes the static lists, the deleted records that sync returns,
 * the stored requests and the upload names. A result or RuntimeException goes back as
 * {"success":...} JSON with status 200, and other exceptions reach handle and give status 500.
 */
public class Gateway {
    static final String BASE = "http://127.0.0.1:8765";
    static final Set<String> PAGE_FIELDS = Set.of("address", "category_id", "city", "country", "email", "facebook",
            "icon_url", "image_url", "image_urls", "latitude", "longitude", "name", "opening_days", "opening_hours",
            "phone", "text", "website", "youtube");
    static Path files, uploads;
    static List<Map<String, Object>> categories, accounts, users, extras, news, activities, offers;
    static Map<String, Object> workshop;
    static final List<Map<String, Object>> deleted = new ArrayList<>();         // kind, uid, user_uid, last_modified
    static final Map<String, List<Object>> requests = new TreeMap<>();          // kind -> stored requests
    static final Map<String, String> uploadFiles = new HashMap<>();             // to|extra|field|index -> file name
    static int counter = 900;

    /** A refused command: answered as {"success":false,"error":message}. */
    static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Path stubs = Path.of(args.length > 0 ? args[0] : "stubs");
        files = stubs.resolve("gateway/files");
        uploads = stubs.resolve("run/uploads");
        Files.createDirectories(uploads);
        Map<String, Object> seed = (Map<String, Object>) new Json(Files.readString(stubs.resolve("gateway/seed.json"))).value();
        categories = (List<Map<String, Object>>) seed.get("categories");
        accounts = (List<Map<String, Object>>) seed.get("accounts");
        users = (List<Map<String, Object>>) seed.get("users");
        extras = (List<Map<String, Object>>) seed.get("extras");
        news = (List<Map<String, Object>>) seed.get("news");
        activities = (List<Map<String, Object>>) seed.get("activities");
        offers = (List<Map<String, Object>>) seed.get("offers");
        workshop = (Map<String, Object>) seed.get("workshop");

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        http.createContext("/", Gateway::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Path p12 = stubs.resolve("run/server.p12");
        if (Files.exists(p12)) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(p12)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Gateway::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            log("https listening on 127.0.0.1:443");
        } else {
            log("no " + p12 + ": https listener not started");
        }
        log("Gateway listening on " + BASE + " (" + users.size() + " users, " + accounts.size() + " accounts)");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/map/marker.php")) {
                sendFile(ex, files.resolve("cluster.png"));
            } else if (path.endsWith("marker.php")) {
                sendFile(ex, files.resolve("marker.png"));
            } else if (path.startsWith("/files/")) {
                sendFile(ex, safe(files, path.substring(7)));
            } else if (path.startsWith("/uploads/")) {
                sendFile(ex, safe(uploads, path.substring(9)));
            } else if (path.endsWith("/gateway.php")) {
                gateway(ex);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace(System.out);
            try { send(ex, 500, "text/plain", "Server error: " + e); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static Path safe(Path dir, String name) {
        return name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") ? dir.resolve(name) : dir.resolve("-missing-");
    }

    static void gateway(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String cmd = p.getOrDefault("cmd", "");
        Map<String, String> shown = new LinkedHashMap<>(p);
        shown.computeIfPresent("data", (k, v) -> "<" + v.length() + " base64 chars>");
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + shown);
        if (cmd.equals("terms")) {
            sendFile(ex, files.resolve("terms.pdf"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Object result;
            synchronized (Gateway.class) { result = command(cmd, p); }
            answer.put("success", true);
            answer.put("result", result);
        } catch (RuntimeException f) {   // Fail, or a malformed parameter
            String error = f instanceof Fail ? f.getMessage() : "Bad request: " + f;
            log("refused " + cmd + ": " + error);
            answer.put("success", false);
            answer.put("error", error);
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    static Object command(String cmd, Map<String, String> p) throws Exception {
        switch (cmd) {
            case "news": return Map.of("news", news);
            case "activity": return Map.of("activity", activities);
            case "extra_offer": return Map.of("extra_offer", offers);
            case "login": return login(p);
            case "register": return register(p);
            case "recover_password": return recoverPassword(p);
            case "change_password": return changePassword(p);
            case "delete_account": return deleteAccount(p);
            case "like": return like(p);
            case "contact_request": return storeRequest(p, "contact_request", "subject", "text");
            case "activity_request": return storeRequest(p, "activity_request", "activity_id", "name", "email", "date", "pax");
            case "workshop_request": return storeRequest(p, "workshop_request", "workshop_id", "name", "email", "date", "pax");
            case "credits_request": return creditsRequest(p);
            case "update_page": return updatePage(p);
            case "add": case "append": return upload(cmd, p);
            default:
                if (!cmd.isEmpty() && List.of("category", "user", "extra", "workshop").containsAll(List.of(cmd.split(",")))) {
                    return sync(cmd.split(","), p);
                }
                throw new Fail("Unknown command: " + cmd);
        }
    }

    // ---- sync ----

    /** The parts asked for; with newer_than only records changed since then, deleted ones as {"uid",..,"deleted":1}. */
    static Map<String, Object> sync(String[] parts, Map<String, String> p) {
        String since = p.get("newer_than");
        String viewer = p.get("uuid");
        Map<String, Object> result = new LinkedHashMap<>();
        for (String part : parts) {
            List<Object> out = new ArrayList<>();
            switch (part) {
                case "category": for (Map<String, Object> c : categories) if (newer(c, since)) out.add(c); break;
                case "user": for (Map<String, Object> u : users) if (newer(u, since)) out.add(userOut(u, viewer)); break;
                case "extra": for (Map<String, Object> e : extras) if (newer(e, since)) out.add(e); break;
                case "workshop": if (workshop != null) out.add(workshop); break;
            }
            if (since != null) {
                for (Map<String, Object> d : deleted) {
                    if (d.get("kind").equals(part) && newer(d, since)) {
                        Map<String, Object> t = new LinkedHashMap<>(d);
                        t.remove("kind");
                        t.put("deleted", 1);
                        out.add(t);
                    }
                }
            }
            result.put(part, out);
        }
        return result;
    }

    static boolean newer(Map<String, Object> record, String since) {
        // "yyyy-MM-dd HH:mm:ss" sorts as text in time order
        return since == null || String.valueOf(record.get("last_modified")).compareTo(since) >= 0;
    }

    /** The user as the app reads it: num_likes and like (for the viewer's uid) instead of the stored liked_by. */
    static Map<String, Object> userOut(Map<String, Object> u, String viewer) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        List<?> likedBy = likedBy(u);
        out.remove("liked_by");
        out.put("num_likes", likedBy.size());
        out.put("like", viewer != null && likedBy.contains(viewer));
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Object> likedBy(Map<String, Object> u) {
        return (List<Object>) u.computeIfAbsent("liked_by", k -> new ArrayList<>());
    }

    // ---- accounts ----

    static Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> account = auth(p.get("email"), p.get("password"));
        String uid = (String) account.get("uid");
        Map<String, Object> user = userOut(find(users, "uid", uid), uid);
        user.put("password_change_request", Boolean.TRUE.equals(account.get("password_change_request")));
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> e : extras) if (uid.equals(e.get("user_uid"))) own.add(e);
        // In the order the app keeps them (its database reads extras ORDER BY uid DESC)
        own.sort((a, b) -> ((String) b.get("uid")).compareTo((String) a.get("uid")));
        return Map.of("user", user, "extra", own);
    }

    static Map<String, Object> register(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid e-mail address");
        for (Map<String, Object> a : accounts) {
            if (email.equalsIgnoreCase((String) a.get("email"))) throw new Fail("This e-mail address is already registered");
        }
        String uid = "u" + (++counter);
        Map<String, Object> account = new LinkedHashMap<>(Map.of("email", email, "uid", uid));
        account.put("password", p.get("password"));
        accounts.add(account);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", uid);
        user.put("name", p.getOrDefault("name", ""));
        user.put("email", email);
        user.put("latitude", 0);
        user.put("longitude", 0);
        user.put("last_modified", now());
        user.put("liked_by", new ArrayList<>());
        users.add(user);
        log("registered " + email + " as " + uid);
        return Map.of("uid", uid);
    }

    static Map<String, Object> recoverPassword(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        Map<String, Object> account = null;
        for (Map<String, Object> a : accounts) if (email.equalsIgnoreCase((String) a.get("email"))) account = a;
        if (account == null) throw new Fail("No account with this e-mail address");
        String password = temporaryPassword();
        account.put("password", password);
        account.put("password_change_request", true);
        log("E-MAIL to " + account.get("email") + ": your temporary password is " + password);
        return Map.of();
    }

    static Map<String, Object> changePassword(Map<String, String> p) {
        Map<String, Object> account = find(accounts, "uid", p.get("uid"));
        if (account == null) throw new Fail("Unknown account");
        String old = p.get("old_password");
        if (old == null && !Boolean.TRUE.equals(account.get("password_change_request"))) throw new Fail("Please enter your old password");
        if (old != null && !old.equals(account.get("password"))) throw new Fail("Wrong password");
        String password = p.get("new_password");
        if (password == null || password.isEmpty()) throw new Fail("Please enter a new password");
        account.put("password", password);
        account.put("password_change_request", false);
        log("password changed for " + account.get("email"));
        return Map.of();
    }

    static Map<String, Object> deleteAccount(Map<String, String> p) {
        Map<String, Object> account = auth(p.get("email"), p.get("password"));
        String uid = (String) account.get("uid");
        accounts.remove(account);
        Map<String, Object> user = find(users, "uid", uid);
        if (user != null) {
            users.remove(user);
            deleted.add(new LinkedHashMap<>(Map.of("kind", "user", "uid", uid, "last_modified", now())));
        }
        for (Iterator<Map<String, Object>> it = extras.iterator(); it.hasNext(); ) {
            Map<String, Object> e = it.next();
            if (uid.equals(e.get("user_uid"))) {
                it.remove();
                deleted.add(new LinkedHashMap<>(Map.of("kind", "extra", "uid", e.get("uid"), "user_uid", uid, "last_modified", now())));
            }
        }
        for (Map<String, Object> u : users) {
            if (likedBy(u).remove(uid)) u.put("last_modified", now());
        }
        log("deleted account " + account.get("email") + " and place " + uid);
        return Map.of();
    }

    static Map<String, Object> like(Map<String, String> p) {
        String viewer = (String) auth(p.get("email"), p.get("password")).get("uid");
        Map<String, Object> user = find(users, "uid", p.get("uid"));
        if (user == null) throw new Fail("Unknown place");
        List<Object> likedBy = likedBy(user);
        boolean liked = "1".equals(p.get("liked"));
        likedBy.remove(viewer);
        if (liked) likedBy.add(viewer);
        user.put("last_modified", now());
        log(viewer + (liked ? " likes " : " no longer likes ") + user.get("uid") + " (" + likedBy.size() + " likes)");
        return Map.of("num_likes", likedBy.size(), "like", liked);
    }

    static Map<String, Object> auth(String email, String password) {
        for (Map<String, Object> a : accounts) {
            if (email != null && email.equalsIgnoreCase((String) a.get("email")) && a.get("password").equals(password)) return a;
        }
        throw new Fail("Wrong e-mail address or password");
    }

    static String temporaryPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- requests ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> storeRequest(Map<String, String> p, String kind, String... required) throws Exception {
        Object parsed = p.containsKey("request") ? new Json(p.get("request")).value() : null;
        if (!(parsed instanceof Map)) throw new Fail("Missing request");
        Map<String, Object> request = (Map<String, Object>) parsed;
        for (String key : required) {
            Object v = request.get(key);
            if (v == null || v.toString().trim().isEmpty() || (key.equals("pax") && !(v instanceof Number && ((Number) v).intValue() > 0))) {
                throw new Fail("Please fill in the form (" + key + ")");
            }
        }
        if (kind.equals("activity_request") && find(activities, "uid", request.get("activity_id").toString()) == null) throw new Fail("Unknown activity");
        if (kind.equals("workshop_request") && (workshop == null || !request.get("workshop_id").toString().equals(workshop.get("uid")))) throw new Fail("Unknown workshop");
        if (p.get("user_id") != null && find(users, "uid", p.get("user_id")) == null) throw new Fail("Unknown place");
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("time", now());
        stored.put("uuid", p.get("uuid"));
        stored.put("user_id", p.get("user_id"));
        stored.put("request", request);
        return store(kind, stored);
    }

    static Map<String, Object> creditsRequest(Map<String, String> p) {
        for (String key : List.of("subject", "message")) {
            if (p.getOrDefault(key, "").trim().isEmpty()) throw new Fail("Please fill in the form (" + key + ")");
        }
        Map<String, Object> stored = new LinkedHashMap<>(p);
        stored.remove("cmd");
        stored.put("time", now());
        return store("credits_request", stored);
    }

    static Map<String, Object> store(String kind, Map<String, Object> stored) {
        List<Object> list = requests.computeIfAbsent(kind, k -> new ArrayList<>());
        list.add(stored);
        log("STORED " + kind + " #" + list.size() + ": " + Json.write(stored));
        return Map.of("id", list.size());
    }

    // ---- page editing ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> updatePage(Map<String, String> p) throws Exception {
        Map<String, Object> account = auth(p.get("email"), p.get("password"));
        String uid = (String) account.get("uid");
        if (!uid.equals(p.get("uid"))) throw new Fail("This page belongs to another account");
        Object page = new Json(p.getOrDefault("user", "null")).value();
        if (!(page instanceof Map)) throw new Fail("Missing page");
        List<Object> changed = p.containsKey("extras") ? (List<Object>) new Json(p.get("extras")).value() : List.of();
        for (Object o : changed) {
            Map<String, Object> e = o instanceof Map ? find(extras, "uid", String.valueOf(((Map<String, Object>) o).get("uid"))) : null;
            if (e == null || !uid.equals(e.get("user_uid"))) throw new Fail("Unknown extra");
        }
        Map<String, Object> user = find(users, "uid", uid);
        for (String key : PAGE_FIELDS) {
            Object v = ((Map<String, Object>) page).get(key);
            if (v != null) user.put(key, v);
            else if (!key.equals("name")) user.remove(key);
        }
        user.put("last_modified", now());
        for (Object o : changed) {
            Map<String, Object> e = find(extras, "uid", String.valueOf(((Map<String, Object>) o).get("uid")));
            e.put("content", ((Map<String, Object>) o).get("content"));
            e.put("last_modified", now());
        }
        log("STORED page " + uid + ": " + Json.write(userOut(user, null)) + (changed.isEmpty() ? "" : " extras " + Json.write(changed)));
        return Map.of("user", userOut(user, uid));
    }

    /** add/append: a base64 chunk written at offset; the page's or extra's URL at index then points at the file. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> upload(String cmd, Map<String, String> p) throws Exception {
        String to = p.getOrDefault("to", "");
        Map<String, Object> account = find(accounts, "uid", to);
        if (account == null || !account.get("password").equals(p.get("password"))) throw new Fail("Wrong account or password");
        String field = p.getOrDefault("field", "");
        if (!field.equals("image_url") && !field.equals("video_url")) throw new Fail("Unknown field: " + field);
        String extraId = p.get("extra_id");
        int index = Integer.parseInt(p.getOrDefault("index", "0"));
        long offset = Long.parseLong(p.getOrDefault("offset", "0"));
        byte[] data = Base64.getMimeDecoder().decode(p.getOrDefault("data", ""));
        Map<String, Object> user = find(users, "uid", to);
        Map<String, Object> target;
        Map<String, Object> extra = null;
        if (extraId == null) {
            if (!field.equals("image_url")) throw new Fail("A page has no video");
            target = user;
        } else {
            extra = find(extras, "uid", extraId);
            if (extra == null || !to.equals(extra.get("user_uid"))) throw new Fail("Unknown extra");
            String type = (String) extra.get("type");
            if (type.equals("address") || (field.equals("video_url") && !type.equals("video"))) throw new Fail("Nothing to upload to");
            if (index < 0 || index >= ((Number) extra.get("quantity")).intValue()) throw new Fail("Index out of range");
            List<Object> content = extra.get("content") instanceof List ? (List<Object>) extra.get("content") : new ArrayList<>();
            extra.put("content", content);
            while (content.size() <= index) content.add(null);
            if (!(content.get(index) instanceof Map)) content.set(index, new LinkedHashMap<>());
            target = (Map<String, Object>) content.get(index);
        }
        String key = to + "|" + extraId + "|" + field + "|" + index;
        String name;
        if (cmd.equals("add")) {
            String ext = p.getOrDefault("extension", "dat").matches("[A-Za-z0-9]{1,8}") ? p.get("extension") : "dat";
            name = to + "-" + (extraId == null ? "page" : extraId) + "-" + field.replace("_url", "") + index + "-" + (++counter) + "." + ext;
            Files.deleteIfExists(uploads.resolve(name));
            uploadFiles.put(key, name);
        } else {
            name = uploadFiles.get(key);
            if (name == null) throw new Fail("No upload started for this file");
        }
        long size;
        try (RandomAccessFile f = new RandomAccessFile(uploads.resolve(name).toFile(), "rw")) {
            f.seek(offset);
            f.write(data);
            size = f.length();
        }
        String url = BASE + "/uploads/" + name;
        target.put(field, url);
        if (extra != null) extra.put("last_modified", now());
        user.put("last_modified", now());
        log("UPLOAD " + cmd + " " + key + ": " + data.length + " bytes at " + offset + " -> " + name + " (" + size + " bytes)");
        return Map.of("url", url, "size", size);
    }

    // ---- helpers ----

    static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) if (value != null && value.equals(m.get(key))) return m;
        return null;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void sendFile(HttpExchange ex, Path file) throws Exception {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found: " + file.getFileName());
            return;
        }
        String n = file.getFileName().toString();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange ex, int status, String type, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    static void log(String message) {
        System.out.println(now() + " " + message);
        System.out.flush();
    }

    /** Minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, Long/Double numbers) and writer. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            if (i >= s.length()) throw new Fail("Bad JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return true;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return false;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new Fail("Bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new Fail("Bad JSON: expected " + c + " at " + i);
            i++;
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof Collection) {
                sb.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v);   // numbers, booleans, null
            }
        }
    }
}

/*
 * Stands in for the publisher's backend server, which can't be had here.
 *
 * It answers the calls the app makes (start, publication, the edition zip, single edition files,
 * latest, auth, search, the legal pages the settings link to and the XML mobile-auth service) from
 * a small data folder:
 *   <dataDir>/editions/<publication_id>/manifest.json  {publication: {...}, struct: [...]}
 *   <dataDir>/editions/<publication_id>/<id>           one file per page, article, gallery, image...
 *   <dataDir>/users.json                              {authv, users: [{login, password, access,
 *                                                      tester, entitlements: [{productId, since, bezper}]}]}
 * The files are read on each request. It listens on 127.0.0.1 only.
 */
package net.zalsarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request runs on a four-thread pool through handle, which merges the query and POST form
 * parameters, dispatches on the exact path and falls back to serving an edition file. Any
 * exception becomes a 500 carrying the exception text, and the exchange is closed in every case.
 * Editions and users are re-read from disk on each call, and editions are sorted by ymd, then
 * revision_id, so /start answers for the newest edition. Mobile-auth tokens are 32 hex characters
 * drawn from 16 random bytes and live only in the tokens map. Entitlements refuses a token once
 * tokenLifetimeMillis has passed, while RenewAuthToken still swaps an expired one.
 */
public class BackendServer {

    private static final String WRONG_CREDENTIALS = "Wrong e-mail address or password.";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final long tokenLifetimeMillis;
    /** mobile-auth tokens: token -> {login, issued at} */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Token {
        final String login;
        final long issued;

        Token(String login, long issued) {
            this.login = login;
            this.issued = issued;
        }
    }

    /** One edition folder: its manifest and the publication object inside it. */
    private static final class Edition {
        final File dir;
        final JSONObject manifest;
        final JSONObject publication;

        Edition(File dir, JSONObject manifest) throws Exception {
            this.dir = dir;
            this.manifest = manifest;
            this.publication = manifest.getJSONObject("publication");
        }

        String get(String key) throws Exception {
            return publication.getString(key);
        }
    }

    private BackendServer(int port, File dataDir, long tokenLifetimeMillis) throws IOException {
        this.dataDir = dataDir;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server; port 0 picks a free port. */
    public static BackendServer start(int port, File dataDir, long tokenLifetimeMillis) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir, tokenLifetimeMillis);
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getMobileAuthUrl() {
        return getBaseUrl() + "mobile-auth/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port (0 = any free one), data folder. Prints the base URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        BackendServer backend = start(port, dir, 60 * 60 * 1000L);
        System.out.println(backend.getBaseUrl());
    }

    /* ------------------------------------------------------------------------------------------ */

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            switch (ex.getRequestURI().getPath()) {
                case "/start":
                    publicationStatus(ex, p, true);
                    break;
                case "/publication":
                    publicationStatus(ex, p, false);
                    break;
                case "/download":
                    download(ex, p);
                    break;
                case "/latest":
                    latest(ex);
                    break;
                case "/auth":
                    auth(ex, p);
                    break;
                case "/search":
                    search(ex, p);
                    break;
                case "/impressum":
                case "/datenschutz":
                case "/agb":
                    legalPage(ex, ex.getRequestURI().getPath().substring(1));
                    break;
                case "/mobile-auth/SignInWithCredentials":
                    mobileSignIn(ex, p);
                    break;
                case "/mobile-auth/entitlements":
                    mobileEntitlements(ex, p);
                    break;
                case "/mobile-auth/RenewAuthToken":
                    mobileRenew(ex, p);
                    break;
                default:
                    editionFile(ex, ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** GET start / publication: uptodate or needsupdate with the manifest and a download_url. */
    private void publicationStatus(HttpExchange ex, Map<String, String> p, boolean start) throws Exception {
        List<Edition> editions = editions();
        Edition edition = null;
        if (start) {
            edition = editions.isEmpty() ? null : editions.get(0);
        } else {
            edition = findEdition(editions, p.get("publication_id"));
        }
        if (edition == null) {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", "unknown publication");
            sendJson(ex, 404, error.toString());
            return;
        }

        JSONObject user = findUser(p.get("user_login"));
        JSONObject userInfo = new JSONObject();
        userInfo.put("tester", user != null && user.optBoolean("tester") ? "1" : "0");

        JSONObject result = new JSONObject();
        result.put("revision_variant", p.containsKey("variant") ? p.get("variant") : "");
        result.put("user", userInfo);
        String revisionId = edition.get("revision_id");
        if (revisionId.equals(p.get("revision_id"))) {
            result.put("status", "uptodate");
        } else {
            result.put("status", "needsupdate");
            result.put("manifest", edition.manifest);
            result.put("download_url", getBaseUrl() + "download?publication_id="
                    + enc(edition.get("publication_id")) + "&revision_id=" + enc(revisionId));
        }
        sendJson(ex, 200, result.toString());
    }

    /** GET download?publication_id=&revision_id=: the edition folder's files as one zip. */
    private void download(HttpExchange ex, Map<String, String> p) throws Exception {
        Edition edition = findEdition(editions(), p.get("publication_id"));
        if (edition == null || !edition.get("revision_id").equals(p.get("revision_id"))) {
            sendText(ex, 404, "no such edition");
            return;
        }
        File[] files = edition.dir.listFiles(File::isFile);
        Arrays.sort(files, (a, b) -> a.getName().equals("manifest.json") ? -1
                : b.getName().equals("manifest.json") ? 1 : a.getName().compareTo(b.getName()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    /** GET <uri>/<id>: one file of an edition. */
    private void editionFile(HttpExchange ex, String path) throws Exception {
        for (Edition edition : editions()) {
            String prefix = "/" + edition.get("uri") + "/";
            if (!path.startsWith(prefix)) {
                continue;
            }
            String id = path.substring(prefix.length());
            if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.equals("..")) {
                continue;
            }
            File file = new File(edition.dir, id);
            if (file.isFile()) {
                send(ex, 200, contentType(id), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        sendText(ex, 404, "not found");
    }

    /** GET latest: all editions, newest first. */
    private void latest(HttpExchange ex) throws Exception {
        JSONArray list = new JSONArray();
        for (Edition edition : editions()) {
            JSONObject item = new JSONObject();
            item.put("publication_id", edition.get("publication_id"));
            item.put("uri", edition.get("uri"));
            item.put("img", edition.get("img"));
            item.put("ymd", edition.get("ymd"));
            list.put(item);
        }
        JSONObject result = new JSONObject();
        result.put("latest", list);
        sendJson(ex, 200, result.toString());
    }

    /**
     * POST auth, form action=login|access, login, pass, uuid. Known login and password: 200
     * {logged: "1", access: "1"|"0", authv}. Otherwise 401 with [{text: message}], which the
     * login screen shows.
     */
    private void auth(HttpExchange ex, Map<String, String> p) throws Exception {
        String action = p.get("action");
        if (!"login".equals(action) && !"access".equals(action)) {
            sendJson(ex, 400, messageList("Unknown action."));
            return;
        }
        JSONObject user = findUser(p.get("login"));
        if (user == null || !user.optString("password").equals(p.get("pass"))) {
            sendJson(ex, 401, messageList(WRONG_CREDENTIALS));
            return;
        }
        JSONObject result = new JSONObject();
        result.put("logged", "1");
        result.put("access", user.optBoolean("access") ? "1" : "0");
        result.put("authv", users().optString("authv", "1"));
        sendJson(ex, 200, result.toString());
    }

    /** GET search?q=: a form and the articles of all editions whose titles contain q. */
    private void search(HttpExchange ex, Map<String, String> p) throws Exception {
        String q = p.containsKey("q") ? p.get("q").trim() : "";
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>Search</title>\n</head>\n<body>\n")
                .append("<form method=\"get\" action=\"search\">\n")
                .append("<input type=\"search\" name=\"q\" value=\"").append(esc(q)).append("\">\n")
                .append("<button type=\"submit\">Search</button>\n</form>\n");
        if (!q.isEmpty()) {
            String needle = q.toLowerCase(Locale.ROOT);
            List<String> hits = new ArrayList<>();
            for (Edition edition : editions()) {
                JSONArray sections = edition.manifest.optJSONArray("struct");
                for (int s = 0; sections != null && s < sections.length(); s++) {
                    JSONArray pages = sections.getJSONObject(s).optJSONArray("children");
                    for (int pg = 0; pages != null && pg < pages.length(); pg++) {
                        JSONArray articles = pages.getJSONObject(pg).optJSONArray("children");
                        for (int a = 0; articles != null && a < articles.length(); a++) {
                            JSONObject article = articles.getJSONObject(a);
                            String title = article.optString("title");
                            if (title.toLowerCase(Locale.ROOT).contains(needle)) {
                                hits.add("<li><a href=\"nina://go?id=" + esc(enc(article.optString("id"))) + "\">"
                                        + esc(title) + "</a> (" + esc(edition.get("ymd")) + ")</li>");
                            }
                        }
                    }
                }
            }
            if (hits.isEmpty()) {
                html.append("<p>No articles found.</p>\n");
            } else {
                html.append("<ul>\n").append(String.join("\n", hits)).append("\n</ul>\n");
            }
        }
        html.append("</body>\n</html>\n");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET impressum, datenschutz, agb: a plain page named after its path. */
    private void legalPage(HttpExchange ex, String name) throws IOException {
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + name
                + "</title>\n</head>\n<body>\n<h1>" + name + "</h1>\n</body>\n</html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /* ------------------------------------ mobile auth (XML) ------------------------------------ */

    /** SignInWithCredentials?emailAddress=&password=: a new token, or 401 InvalidCredentials. */
    private void mobileSignIn(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject user = findUser(p.get("emailAddress"));
        if (user == null || !user.optString("password").equals(p.get("password"))) {
            sendXml(ex, 401, "InvalidCredentials", "");
            return;
        }
        String token = newToken(user.getString("login"));
        sendXml(ex, 200, "0", "<authToken>" + esc(token) + "</authToken>");
    }

    /** entitlements?authToken=: the token's entitlements; 401 when unknown or expired. */
    private void mobileEntitlements(HttpExchange ex, Map<String, String> p) throws Exception {
        String key = p.get("authToken");
        Token token = key == null ? null : tokens.get(key);
        if (token == null) {
            sendXml(ex, 401, "InvalidToken", "");
            return;
        }
        if (System.currentTimeMillis() - token.issued >= tokenLifetimeMillis) {
            sendXml(ex, 401, "TokenExpired", "");
            return;
        }
        JSONObject user = findUser(token.login);
        JSONArray entitlements = user == null ? null : user.optJSONArray("entitlements");
        StringBuilder xml = new StringBuilder("<entitlements>");
        for (int i = 0; entitlements != null && i < entitlements.length(); i++) {
            JSONObject e = entitlements.getJSONObject(i);
            xml.append("<productId since=\"").append(esc(e.optString("since")))
                    .append("\" bezper=\"").append(esc(e.optString("bezper"))).append("\">")
                    .append(esc(e.optString("productId"))).append("</productId>");
        }
        xml.append("</entitlements>");
        sendXml(ex, 200, "0", xml.toString());
    }

    /** RenewAuthToken?authToken=: replaces a known token (expired or not); 401 when unknown. */
    private void mobileRenew(HttpExchange ex, Map<String, String> p) throws Exception {
        String key = p.get("authToken");
        Token old = key == null ? null : tokens.remove(key);
        if (old == null) {
            sendXml(ex, 401, "InvalidToken", "");
            return;
        }
        sendXml(ex, 200, "0", "<authToken>" + esc(newToken(old.login)) + "</authToken>");
    }

    private String newToken(String login) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Token(login, System.currentTimeMillis()));
        return token.toString();
    }

    /* ----------------------------------------- data ----------------------------------------- */

    /** All edition folders with a manifest.json, newest first (by ymd, then revision_id). */
    private List<Edition> editions() throws Exception {
        List<Edition> list = new ArrayList<>();
        File[] dirs = new File(dataDir, "editions").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                File manifest = new File(dir, "manifest.json");
                if (manifest.isFile()) {
                    list.add(new Edition(dir, new JSONObject(read(manifest))));
                }
            }
        }
        list.sort((a, b) -> {
            try {
                int byYmd = Long.compare(Long.parseLong(b.get("ymd")), Long.parseLong(a.get("ymd")));
                return byYmd != 0 ? byYmd
                        : Long.compare(Long.parseLong(b.get("revision_id")), Long.parseLong(a.get("revision_id")));
            } catch (Exception e) {
                throw new IllegalStateException("bad manifest", e);
            }
        });
        return list;
    }

    private static Edition findEdition(List<Edition> editions, String publicationId) throws Exception {
        for (Edition edition : editions) {
            if (edition.get("publication_id").equals(publicationId)) {
                return edition;
            }
        }
        return null;
    }

    private JSONObject users() throws Exception {
        return new JSONObject(read(new File(dataDir, "users.json")));
    }

    private JSONObject findUser(String login) throws Exception {
        if (login == null || login.isEmpty()) {
            return null;
        }
        JSONArray users = users().optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (login.equalsIgnoreCase(user.optString("login"))) {
                return user;
            }
        }
        return null;
    }

    /* ------------------------------------------ http ------------------------------------------ */

    /** Query parameters, plus the form body of a POST (which wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The mobile-auth answer; the HTTP status equals httpResponseCode. */
    private static void sendXml(HttpExchange ex, int code, String errorCode, String inner) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<result httpResponseCode=\"" + code + "\" errorCode=\"" + esc(errorCode) + "\">" + inner + "</result>";
        send(ex, code, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String messageList(String text) throws Exception {
        JSONObject message = new JSONObject();
        message.put("text", text);
        return new JSONArray().put(message).toString();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

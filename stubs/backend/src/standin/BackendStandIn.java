/*
 * Stands in for the publisher's backend that the e-paper app talks to (the URL templates in
 * BackendTask), a server that can't be had here. It does the work from the app's requests: device
 * registration, accounts, purchases from registered receipts, print subscribers, bookmarks,
 * notification tokens, search, issue packages and web templates built from the files in
 * stubs/backend/data, and a mail outbox. Only the JDK is used (com.sun.net.httpserver).
 *
 * Start: java stubs/backend/src/standin/BackendStandIn.java [port [dataDir]]   (default port 18089)
 * In-process (tests): BackendStandIn.start(0, Paths.get("stubs/backend/data")), then getPort()/stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendStandIn {

    public static final int DEFAULT_PORT = 18089;
    /** Host and path of the widget feed, which the app requests by an absolute URL (through a proxy). */
    static final String FEED_HOST = "www.newspaper.example";
    static final String FEED_PATH = "/contentexport/feed/ipad/news";
    static final int DEVICE_LIMIT = 5;
    static final long ZIP_TIME = 1735689600000L;   // 2025-01-01
    static final DateTimeFormatter PUBLISHED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    static final Pattern SPAN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}):(\\d{4}-\\d{2}-\\d{2})");
    static final Map<String, int[]> PREVIEW_SIZES = new HashMap<>();

    static {
        PREVIEW_SIZES.put("thumbnail", new int[]{200, 286});
        PREVIEW_SIZES.put("thumbnail-double", new int[]{400, 572});
        PREVIEW_SIZES.put("preview", new int[]{600, 858});
        PREVIEW_SIZES.put("preview-double", new int[]{1200, 1716});
    }

    private final Path data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final List<Issue> issues = new ArrayList<>();
    private final List<Map<String, Object>> news;

    private final Map<String, Account> devices = new HashMap<>();   // device uid (mac) -> anonymous account
    private final Map<String, Account> users = new HashMap<>();     // lower-case username -> account
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final Map<String, Subscriber> subscribers = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, byte[]> built = new HashMap<>();      // zips and images made from the data

    static final class Account {
        final String code;
        String username;        // null for an anonymous device account
        String password;
        String deviceToken;
        String mac;
        final Set<String> devices = new HashSet<>();
        Subscriber print;
        final Map<String, Map<String, Object>> bookmarks = new LinkedHashMap<>();   // by hash
        final Map<String, String> notificationTokens = new LinkedHashMap<>();     // registration id -> platform

        Account(String code) {
            this.code = code;
        }
    }

    static final class Purchase {
        Account account;
        final String sku;
        final long issueId;     // 0 for a subscription of the whole publication
        final int publication;
        final String orderKey;
        final long time = System.currentTimeMillis() / 1000;

        Purchase(Account account, String sku, long issueId, int publication, String orderKey) {
            this.account = account;
            this.sku = sku;
            this.issueId = issueId;
            this.publication = publication;
            this.orderKey = orderKey;
        }
    }

    static final class Subscriber {
        final String code, surname;
        final LocalDate validUntil;
        Account account;
        long linkedAt;

        Subscriber(String code, String surname, LocalDate validUntil) {
            this.code = code;
            this.surname = surname;
            this.validUntil = validUntil;
        }

        boolean valid() {
            return !validUntil.isBefore(LocalDate.now());
        }
    }

    static final class Issue {
        long id;
        int publication, version, previewCount, pages, disc, index;
        String title, published, subscription;
        OffsetDateTime publishedAt;
        boolean current, hasImages;
        Path dir;
        List<Map<String, Object>> articles, shapes, downloads = new ArrayList<>();

        /** A plain colour per issue and page, so that covers and pages tell apart. */
        Color colour(int page) {
            return Color.getHSBColor((index * 0.27f + page * 0.07f) % 1f, 0.45f, 0.9f);
        }
    }

    /** An error as the app reads it: {"error":{"code":...,"message":...}} with an HTTP error status. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String method, path, host;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            form(uri.getRawQuery(), params);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
            byte[] body = read.toByteArray();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/form-data") && m.find()) {
                multipart(body, m.group(1), params);
            } else if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        /** The parameter, or "" when it is missing. */
        String p(String name) {
            return params.getOrDefault(name, "");
        }
    }

    private BackendStandIn(int port, Path data) throws IOException {
        this.data = data;
        loadIssues();
        news = maps(Json.parse(read(data.resolve("news.json"))));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- public use (main, tests)

    public static BackendStandIn start(int port, Path dataDir) throws IOException {
        return new BackendStandIn(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataDir = args.length > 1 ? Paths.get(args[1]) : Stream.of("stubs/backend/data", "data", "../data")
                .map(Paths::get).filter(p -> Files.exists(p.resolve("issues.json"))).findFirst()
                .orElseThrow(() -> new IllegalStateException("data directory not found, pass it as the second argument"));
        BackendStandIn standIn = start(port, dataDir);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** For tests alone: records a purchase of one issue for an account (username, token or device uid). */
    public synchronized void addPurchase(String account, long issueId) {
        Issue i = issue(String.valueOf(issueId));
        if (i == null) {
            throw new IllegalArgumentException("unknown issue " + issueId);
        }
        purchases.add(new Purchase(find(account), "issue_" + issueId, issueId, i.publication, "test-" + newCode()));
    }

    /** The push registration ids that set-notification-token or login kept for an account (username, token or device uid). */
    public synchronized Set<String> notificationTokens(String account) {
        return new HashSet<>(find(account).notificationTokens.keySet());
    }

    /** For tests alone: adds a print subscriber, valid for a year. */
    public void addSubscriber(String code, String surname) {
        addSubscriber(code, surname, LocalDate.now().plusYears(1));
    }

    /** For tests alone: adds a print subscriber, valid until the given day. */
    public synchronized void addSubscriber(String code, String surname, LocalDate validUntil) {
        subscribers.put(code, new Subscriber(code, surname, validUntil));
    }

    /** The mails it would have sent, oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                Req req = new Req(ex);
                System.out.println(req.method + " " + ex.getRequestURI());
                synchronized (this) {
                    Object result = route(req);
                    reply = result instanceof Reply ? (Reply) result : json(200, result);
                }
            } catch (Fail f) {
                reply = json(f.status, map("error", map("code", f.code, "message", f.getMessage())));
            } catch (Exception e) {
                e.printStackTrace();
                reply = json(500, map("error", map("code", "server-error", "message", String.valueOf(e))));
            }
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            if ("HEAD".equals(ex.getRequestMethod()) && reply.status == 200) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            }
            if ("HEAD".equals(ex.getRequestMethod()) || reply.status == 304 || reply.body.length == 0) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length);
                ex.getResponseBody().write(reply.body);
            }
        } catch (IOException e) {
            System.out.println("Response failed: " + e);
        } finally {
            ex.close();
        }
    }

    private Object route(Req q) {
        if (FEED_HOST.equalsIgnoreCase(q.host)) {
            if (q.path.equals(FEED_PATH)) {
                return widgetFeed();
            }
            throw new Fail(404, "bad-parameters", "unknown feed " + q.path);
        }
        String p = q.path.substring(1);
        if (p.startsWith("images/")) {
            return newsImage(p.substring("images/".length()));
        }
        if (p.startsWith("downloads/")) {
            return downloadPage(p.substring("downloads/".length()));
        }
        switch (p) {
            case "register": return register(q);
            case "login": return login(q);
            case "sign-up": return signUp(q);
            case "recover-password": return recoverPassword(q);
            case "change-password": return changePassword(q);
            case "register-print-user": return registerPrintUser(q);
            case "validate-vdi-user": return validateVdiUser(q);
            case "issues": return issues(q);
            case "issue-page-preview": return issuePagePreview(q);
            case "frontend-images": return frontendImage(q);
            case "google-purchase-options": return map("subscriptions", options(need(issue(q.p("id")))));
            case "google-register-receipt": return registerReceipt(q);
            case "purchase-history": return purchaseHistory(q);
            case "issue-package": return issuePackage(q);
            case "article-search": return articleSearch(q);
            case "bookmarks": return bookmarks(q);
            case "bookmarks-store": return storeBookmarks(q);
            case "set-notification-token": return setNotificationToken(q);
            case "config": return Json.parse(read(data.resolve("config.json")));
            case "webapp": return webapp(q);
            case "send-download-email": return sendDownloadEmail(q);
            case "_outbox": return new Reply(200, "text/plain; charset=utf-8",
                    (outbox.isEmpty() ? "(no mails)\n" : String.join("\n", outbox)).getBytes(StandardCharsets.UTF_8));
            default: throw new Fail(404, "bad-parameters", "unknown endpoint " + q.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Object register(Req q) {
        Account a = deviceAccount(q.p("mac"));
        return auth(a, a.deviceToken);
    }

    private Object login(Req q) {
        String username = q.p("username").trim();
        String password = q.p("password");
        if (username.isEmpty() || password.isEmpty()) {
            throw bad("Username and password are required.");
        }
        Account a = users.get(username.toLowerCase(Locale.ROOT));
        if (a == null) {
            throw new Fail(404, "invalid-username", "Unknown username.");
        }
        if (!a.password.equals(password)) {
            throw new Fail(403, "access-denied", "Wrong password.");
        }
        String mac = q.p("mac");
        if (!mac.isEmpty() && !a.devices.contains(mac)) {
            if (a.devices.size() >= DEVICE_LIMIT) {
                throw new Fail(403, "device-limit", "The account is used on " + DEVICE_LIMIT + " devices already.");
            }
            a.devices.add(mac);
        }
        keepNotificationToken(a, q);
        return auth(a, newToken(a));
    }

    private Object signUp(Req q) {
        String username = q.p("username").trim();
        String password = q.p("password");
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            throw bad("A mail address and a password are required.");
        }
        String key = username.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) {
            throw new Fail(409, "username-exists", "This username is registered already.");
        }
        Account a = new Account(newCode());
        a.username = username;
        a.password = password;
        users.put(key, a);
        // The new account takes over what the device bought and bookmarked before.
        Account device = account(q);
        if (device != null && device.username == null) {
            purchases.stream().filter(p -> p.account == device).forEach(p -> p.account = a);
            a.bookmarks.putAll(device.bookmarks);
            device.bookmarks.clear();
            if (device.mac != null) {
                a.devices.add(device.mac);
            }
        }
        return auth(a, newToken(a));
    }

    private Object recoverPassword(Req q) {
        String username = q.p("username").trim();
        if (username.isEmpty()) {
            throw bad("The username is required.");
        }
        Account a = users.get(username.toLowerCase(Locale.ROOT));
        if (a == null) {
            throw new Fail(404, "invalid-username", "Unknown username.");
        }
        a.password = newCode();
        mail(a.username, "Your new password", "Your password was reset. Your new password is: " + a.password);
        return ok();
    }

    private Object changePassword(Req q) {
        Account a = account(q);
        if (a == null || a.username == null) {
            throw denied("Log in first.");
        }
        if (!a.password.equals(q.p("password"))) {
            throw new Fail(403, "invalid-password", "The current password is wrong.");
        }
        if (q.p("new_password").isEmpty()) {
            throw bad("The new password is empty.");
        }
        a.password = q.p("new_password");
        return ok();
    }

    private Object registerPrintUser(Req q) {
        Account a = account(q);
        if (a == null) {
            throw denied("Unknown token.");
        }
        String code = q.p("code").trim();
        String surname = q.p("surname").trim();
        if (code.isEmpty() || surname.isEmpty()) {
            throw new Fail(400, "invalid-print-subscription", "Subscription number and name are required.");
        }
        Subscriber s = subscribers.get(code);
        if (s == null || !s.surname.equalsIgnoreCase(surname)) {
            throw new Fail(403, "print-user-invalid", "No print subscriber with this number and name.");
        }
        if (!s.valid()) {
            throw new Fail(403, "print-user-expired", "The print subscription has expired.");
        }
        if (s.account != null && s.account != a) {
            throw new Fail(403, "print-user-different", "The print subscription belongs to another account.");
        }
        if (a.print != null && a.print != s) {
            a.print.account = null;
        }
        s.account = a;
        s.linkedAt = System.currentTimeMillis() / 1000;
        a.print = s;
        return ok();
    }

    private Object validateVdiUser(Req q) {
        Account a = users.get(q.p("username").trim().toLowerCase(Locale.ROOT));
        return map("valid", a != null && a.print != null && a.print.valid());
    }

    private Object setNotificationToken(Req q) {
        Account a = account(q);
        if (a == null) {
            throw denied("Unknown token.");
        }
        keepNotificationToken(a, q);
        return ok();
    }

    private void keepNotificationToken(Account a, Req q) {
        String id = q.p("notification");
        if (!id.isEmpty() && !id.equals("null")) {
            a.notificationTokens.put(id, q.p("platform"));
        }
    }

    private Map<String, Object> auth(Account a, String token) {
        Map<String, Object> m = map("code", a.code, "token", token);
        if (a.print != null) {
            m.put("print", a.print.code);
            m.put("zip", a.print.surname);
        }
        return m;
    }

    private Account deviceAccount(String mac) {
        Account a = devices.get(mac);
        if (a == null) {
            a = new Account(newCode());
            a.mac = mac;
            a.deviceToken = newToken(a);
            devices.put(mac, a);
        }
        return a;
    }

    /** The account of the request's token; null for none, the literal TOKEN or an unknown one. */
    private Account account(Req q) {
        return tokens.get(q.p("token"));
    }

    private Account find(String key) {
        Account a = users.get(key.toLowerCase(Locale.ROOT));
        if (a == null) {
            a = tokens.get(key);
        }
        if (a == null && key.contains("@")) {
            throw new IllegalArgumentException("unknown user " + key);
        }
        return a != null ? a : deviceAccount(key);
    }

    private String newToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, a);
        return token;
    }

    private String newCode() {
        return String.format("%08d", random.nextInt(100_000_000));
    }

    private void mail(String to, String subject, String body) {
        String m = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        outbox.add(m);
        System.out.println("Mail put in the outbox:\n" + m);
    }

    // ---------------------------------------------------------------- issues and purchases

    private boolean entitled(Account a, Issue i) {
        if (a == null) {
            return false;
        }
        if (a.print != null && a.print.valid()) {
            return true;
        }
        return purchases.stream().anyMatch(p -> p.account == a
                && (p.issueId == i.id || (p.issueId == 0 && p.publication == i.publication)));
    }

    private Object issues(Req q) {
        Account a = account(q);
        String[] variants = variants(q.p("variants"));
        String id = q.p("id");
        String publication = q.p("publication");
        Matcher span = SPAN.matcher(q.p("published"));
        boolean bySpan = span.matches();
        List<Object> out = new ArrayList<>();
        for (Issue i : issues) {
            LocalDate day = i.publishedAt.toLocalDate();
            if ((!id.isEmpty() && !id.equals(String.valueOf(i.id)))
                    || (bySpan && (day.isBefore(LocalDate.parse(span.group(1))) || day.isAfter(LocalDate.parse(span.group(2)))))
                    || (!publication.isEmpty() && !publication.equals("0") && !publication.equals(String.valueOf(i.publication)))) {
                continue;
            }
            out.add(document(i, a, variants));
        }
        return map("count", out.size(), "issues", out);
    }

    /** The variant names the app sent: slot 0 the full (or full HD) variant, slot 1 the lite one. */
    private static String[] variants(String s) {
        String[] v = new String[2];
        List<String> parts = Stream.of(s.split(",", -1)).map(String::trim).collect(Collectors.toList());
        if (parts.size() >= 2) {
            v[0] = parts.get(0);
            v[1] = parts.get(1);
        } else if (!s.equals("VARIANTS")) {
            v[isLite(s) ? 1 : 0] = s;
        }
        for (int n = 0; n < 2; n++) {
            if (v[n] != null && (v[n].isEmpty() || v[n].equals("null"))) {
                v[n] = null;
            }
        }
        return v;
    }

    private static boolean isLite(String variant) {
        return variant.toLowerCase(Locale.ROOT).contains("lite");
    }

    private Map<String, Object> document(Issue i, Account a, String[] variants) {
        Map<String, Object> sizes = new LinkedHashMap<>();
        if (variants[0] != null) {
            sizes.put(variants[0], (long) issuePackage(i, false).length);
        }
        if (variants[1] != null) {
            sizes.put(variants[1], (long) issuePackage(i, true).length);
        }
        return map("id", i.id, "title", i.title, "version", i.version, "published", i.published,
                "purchased", entitled(a, i), "sizes", sizes, "subscription", i.subscription,
                "current_issue", i.current, "has_images", i.hasImages, "image_preview_count", i.previewCount,
                "preview", i.previewCount > 0, "disc", i.disc);
    }

    private List<Map<String, Object>> options(Issue i) {
        return Arrays.asList(
                map("product_id", "issue_" + i.id, "title", i.title, "description", "This issue."),
                map("product_id", "subscription_" + i.publication, "title", "Subscription of publication " + i.publication,
                        "description", "All issues of publication " + i.publication + "."));
    }

    private Object registerReceipt(Req q) {
        Account a = account(q);
        if (a == null) {
            throw denied("Unknown token.");
        }
        Issue i = issue(q.p("tag"));
        if (i == null) {
            throw bad("Unknown issue " + q.p("tag") + ".");
        }
        String sku, orderKey;
        if (!q.p("receipt").isEmpty()) {
            // Google: {"purchase_data":{...Play purchase...},"data_signature":"..."}
            Map<String, Object> purchase;
            try {
                // Only purchase_data is read. The data_signature that Google Play sends alongside
                // it, for a server to verify, is never checked here. Any receipt is accepted if
                // its productId is a product of the issue, it has an order id or purchase token,
                // and its purchaseState is 0 (purchased). A missing purchaseState also counts as
                // 0.
                purchase = map(map(Json.parse(q.p("receipt"))).get("purchase_data"));
            } catch (RuntimeException e) {
                throw bad("The receipt cannot be read.");
            }
            sku = String.valueOf(purchase.get("productId"));
            Object key = purchase.containsKey("orderId") ? purchase.get("orderId") : purchase.get("purchaseToken");
            orderKey = key == null ? "" : String.valueOf(key);
            if (!"0".equals(String.valueOf(purchase.getOrDefault("purchaseState", 0L)))) {
                throw bad("The purchase is not completed.");
            }
        } else {
            // Amazon: purchase_token, sku, item_type, date, user_id
            sku = q.p("sku");
            orderKey = q.p("purchase_token");
        }
        if (orderKey.isEmpty()) {
            throw bad("The receipt has no order id.");
        }
        if (options(i).stream().noneMatch(o -> o.get("product_id").equals(sku))) {
            throw bad("Product " + sku + " does not grant issue " + i.id + ".");
        }
        if (purchases.stream().noneMatch(p -> p.orderKey.equals(orderKey))) {
            purchases.add(new Purchase(a, sku, sku.startsWith("issue_") ? i.id : 0, i.publication, orderKey));
        }
        return ok();
    }

    private Object purchaseHistory(Req q) {
        Account a = account(q);
        List<Object> out = new ArrayList<>();
        for (Purchase p : purchases) {
            if (p.account != a) {
                continue;
            }
            if (p.issueId != 0) {
                out.add(historyItem(issue(String.valueOf(p.issueId))));
            } else {
                out.add(map("multiple", true, "name", "Subscription of publication " + p.publication, "created_at", p.time,
                        "issues", issues.stream().filter(i -> i.publication == p.publication).map(this::historyItem).collect(Collectors.toList())));
            }
        }
        if (a != null && a.print != null) {
            out.add(map("multiple", true, "name", "Print subscription " + a.print.code, "created_at", a.print.linkedAt,
                    "issues", issues.stream().map(this::historyItem).collect(Collectors.toList())));
        }
        return out;
    }

    private Map<String, Object> historyItem(Issue i) {
        return map("tag", i.id, "name", i.title, "version", i.version,
                "published", i.publishedAt.toEpochSecond(), "multiple", false);
    }

    private Object issuePackage(Req q) {
        Issue i = issue(q.p("id"));
        if (i == null) {
            throw new Fail(404, "bad-parameters", "Unknown issue " + q.p("id") + ".");
        }
        if (!entitled(account(q), i)) {
            throw denied("Issue " + i.id + " is not purchased.");
        }
        return new Reply(200, "application/zip", issuePackage(i, isLite(q.p("variant"))));
    }

    /**
     * The issue package: json/ (catalogue, shapes, articles, downloads), image/, downloadThumbnails/
     * and preview/ for both variants; html/, thumbnail/ and issue.pdf (for an app that reads PDF issues)
     * for the full one only.
     */
    private byte[] issuePackage(Issue i, boolean lite) {
        return cached("package " + i.id + (lite ? " lite" : " full"), k -> {
            String base = "http://127.0.0.1:" + getPort() + "/";
            TreeMap<String, byte[]> files = new TreeMap<>();
            for (Path f : files(i.dir.resolve("json"))) {
                files.put("json/" + f.getFileName(), read(f).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            }
            for (Map<String, Object> article : i.articles) {
                if (article.get("image") != null) {
                    String name = String.valueOf(map(article.get("image")).get("filename"));
                    files.put("image/" + name, image(colourOf(name), 320, 200, name));
                }
            }
            for (Map<String, Object> download : i.downloads) {
                String name = String.valueOf(download.get("image"));
                files.put("downloadThumbnails/" + name, image(colourOf(name), 120, 120, name));
            }
            for (int n = 1; n <= i.pages; n++) {
                files.put("preview/" + n + ".jpg", image(i.colour(n), 300, 429, ".jpg"));
                if (!lite) {
                    files.put("thumbnail/" + n + ".jpg", image(i.colour(n), 100, 143, ".jpg"));
                }
            }
            if (!lite) {
                for (Path f : files(i.dir.resolve("html"))) {
                    files.put("html/" + f.getFileName(), bytes(f));
                }
                files.put("html/page.css", bytes(data.resolve("page.css")));
                files.put("issue.pdf", pdf(i));
            }
            return zip(files);
        });
    }

    private Object issuePagePreview(Req q) {
        Issue i = issue(q.p("id"));
        int[] size = PREVIEW_SIZES.get(q.p("format"));
        if (i == null || size == null) {
            throw new Fail(404, "bad-parameters", "Unknown issue or format.");
        }
        return imageReply(image(i.colour(1), size[0], size[1], ".jpg"), ".jpg");
    }

    /** Preview pages for the web templates: &id=<issue>&page=<n>[&format=...], up to image_preview_count. */
    private Object frontendImage(Req q) {
        Issue i = issue(q.p("id"));
        int page = q.p("page").matches("\\d{1,4}") ? Integer.parseInt(q.p("page")) : 0;
        int[] size = PREVIEW_SIZES.getOrDefault(q.p("format"), PREVIEW_SIZES.get("preview"));
        if (i == null || page < 1 || page > i.previewCount) {
            throw new Fail(404, "bad-parameters", "No such preview page.");
        }
        return imageReply(image(i.colour(page), size[0], size[1], ".jpg"), ".jpg");
    }

    // ---------------------------------------------------------------- search, bookmarks, downloads

    private Object articleSearch(Req q) {
        String query = q.p("query").trim();
        String needle = query.toLowerCase(Locale.ROOT);
        String only = q.p("issue");
        Account a = account(q);
        List<Object> out = new ArrayList<>();
        for (Issue i : issues) {
            if (query.isEmpty() || (!only.isEmpty() && !only.equals(String.valueOf(i.id)))) {
                continue;
            }
            for (Map<String, Object> article : i.articles) {
                long articleId = ((Number) article.get("articleId")).longValue();
                String text = articleText(i, articleId);
                int at = text.toLowerCase(Locale.ROOT).indexOf(needle);
                if (at < 0) {
                    continue;
                }
                int page = pageWith(i, articleId, needle, ((Number) article.get("page")).intValue());
                Map<String, Object> hit = map("id", articleId, "page", page, "title", article.get("title"),
                        "teaser", String.valueOf(article.get("teaser")).replaceAll("<[^>]*>", ""),
                        "highlight", highlight(text, at, query.length()), "link", article.get("link"),
                        "issue", document(i, a, variants(q.p("variants"))));
                i.shapes.stream().filter(s -> articleId == ((Number) s.get("articleId")).longValue()
                        && page == ((Number) s.get("page")).intValue()).findFirst().ifPresent(s -> hit.put("coo", s.get("coo")));
                out.add(hit);
            }
        }
        return map("count", out.size(), "articles", out);
    }

    private String articleText(Issue i, long articleId) {
        Map<String, Object> article = map(Json.parse(read(i.dir.resolve("json/article_" + articleId + ".json"))));
        StringBuilder b = new StringBuilder(article.get("title") + ". " + article.get("teaser"));
        for (Object d : list(article.get("data"))) {
            Object content = map(d).get("content");
            if (content != null) {
                b.append(' ').append(map(content).get("string"));
            }
        }
        return b.toString();
    }

    /** The first page of the article whose page HTML holds the term, as the reader highlights it there. */
    private int pageWith(Issue i, long articleId, String needle, int fallback) {
        return i.shapes.stream().filter(s -> articleId == ((Number) s.get("articleId")).longValue())
                .map(s -> ((Number) s.get("page")).intValue()).sorted()
                .filter(p -> read(i.dir.resolve("html/issue" + p + ".page.html")).replaceAll("<[^>]*>", " ")
                        .toLowerCase(Locale.ROOT).contains(needle))
                .findFirst().orElse(fallback);
    }

    private static String highlight(String text, int at, int length) {
        int from = Math.max(0, at - 60);
        int to = Math.min(text.length(), at + length + 60);
        return (from > 0 ? "… " : "") + escape(text.substring(from, at)) + "<b>" + escape(text.substring(at, at + length))
                + "</b>" + escape(text.substring(at + length, to)) + (to < text.length() ? " …" : "");
    }

    private Object bookmarks(Req q) {
        Account a = account(q);
        List<Object> out = new ArrayList<>();
        if (a != null) {
            for (Map<String, Object> b : a.bookmarks.values()) {
                if (!Boolean.TRUE.equals(b.get("deleted"))) {
                    Map<String, Object> copy = new LinkedHashMap<>(b);
                    // Uploaded in seconds; the app keeps what it reads as milliseconds.
                    copy.put("created_at", ((Number) b.getOrDefault("created_at", 0L)).longValue() * 1000);
                    out.add(copy);
                }
            }
        }
        return map("bookmarks", out);
    }

    private Object storeBookmarks(Req q) {
        Account a = account(q);
        if (a == null) {
            throw denied("Unknown token.");
        }
        List<Object> uploaded;
        try {
            uploaded = list(Json.parse(q.p("bookmarks")));
        } catch (RuntimeException e) {
            throw bad("The bookmarks are not a JSON array.");
        }
        // Upsert by hash. Bookmarks missing from the upload stay (other devices), a deletion stays.
        for (Object o : uploaded) {
            Map<String, Object> b = map(o);
            String hash = String.valueOf(b.get("hash"));
            Map<String, Object> old = a.bookmarks.get(hash);
            if (b.get("hash") != null && (old == null || !Boolean.TRUE.equals(old.get("deleted")))) {
                a.bookmarks.put(hash, b);
            }
        }
        return ok();
    }

    private Map<String, Object> download(String id) {
        return issues.stream().flatMap(i -> i.downloads.stream()).filter(d -> id.equals(d.get("downloadId")))
                .findFirst().orElse(null);
    }

    private String downloadLink(Map<String, Object> d) {
        return String.valueOf(map(d.get("params")).get("url")).replace("{base}", "http://127.0.0.1:" + getPort() + "/");
    }

    private Object sendDownloadEmail(Req q) {
        Account a = account(q);
        if (a == null || a.username == null) {
            throw denied("Log in first.");
        }
        Map<String, Object> d = download(q.p("download-id"));
        if (d == null) {
            throw bad("Unknown download " + q.p("download-id") + ".");
        }
        mail(a.username, "Download: " + d.get("title"), "Your download link for " + d.get("title") + ": " + downloadLink(d));
        return ok();
    }

    /** The page that a download link of a mail names. */
    private Object downloadPage(String id) {
        Map<String, Object> d = download(id);
        if (d == null) {
            throw new Fail(404, "bad-parameters", "Unknown download " + id + ".");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(String.valueOf(d.get("title")))
                + "</title></head><body><h1>" + escape(String.valueOf(d.get("title"))) + "</h1><p>"
                + escape(String.valueOf(d.get("teaser"))) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- web templates, widget, images

    private Object webapp(Req q) {
        byte[] zip = cached("webapp", k -> {
            TreeMap<String, byte[]> files = new TreeMap<>();
            for (Path f : files(data.resolve("webapp"))) {
                files.put(f.getFileName().toString(), bytes(f));
            }
            Map<String, Object> previews = new LinkedHashMap<>();
            issues.forEach(i -> previews.put(String.valueOf(i.id), i.previewCount));
            files.put("data.json", Json.write(map("news", news, "previews", previews)).getBytes(StandardCharsets.UTF_8));
            return zip(files);
        });
        String etag = "\"" + hex(sha1(zip)) + "\"";
        Reply r = etag.equals(q.ex.getRequestHeaders().getFirst("If-None-Match"))
                ? new Reply(304, null, new byte[0]) : new Reply(200, "application/zip", zip);
        r.headers.put("ETag", etag);
        return r;
    }

    private Object widgetFeed() {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> n : news) {
            items.add(map("uid", String.valueOf(n.get("uid")), "tit", String.valueOf(n.get("title")),
                    "dsc", String.valueOf(n.get("description")),
                    "pic", "cache://127.0.0.1:" + getPort() + "/images/" + n.get("image")));
        }
        return map("nws", items);
    }

    /** The news pictures that the widget feed and the web templates name. */
    private Object newsImage(String name) {
        if (news.stream().noneMatch(n -> name.equals(n.get("image")))) {
            throw new Fail(404, "bad-parameters", "Unknown image " + name + ".");
        }
        return imageReply(image(colourOf(name), 400, 225, name), name);
    }

    /** Made once from the data and kept (not computeIfAbsent: the makers nest). */
    private byte[] cached(String key, Function<String, byte[]> make) {
        byte[] b = built.get(key);
        if (b == null) {
            b = make.apply(key);
            built.put(key, b);
        }
        return b;
    }

    private static Reply imageReply(byte[] image, String name) {
        return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", image);
    }

    private static Color colourOf(String name) {
        return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
    }

    /** A plain placeholder picture of one colour; PNG for a .png name, JPEG otherwise. */
    private byte[] image(Color colour, int width, int height, String name) {
        String format = name.endsWith(".png") ? "png" : "jpg";
        return cached("image " + colour.getRGB() + " " + width + "x" + height + " " + format, k -> {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, format, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** The issue as a PDF: an A4 page a page, in the page's colour, with the title and page number. */
    private static byte[] pdf(Issue i) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int n = 1; n <= i.pages; n++) {
            kids.append(2 + 2 * n).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + i.pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        String title = i.title.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1");
        for (int n = 1; n <= i.pages; n++) {
            float[] rgb = i.colour(n).getRGBColorComponents(null);
            String content = String.format(Locale.ROOT, "%.3f %.3f %.3f rg 0 0 595 842 re f 0 g BT /F1 20 Tf 40 790 Td (%s - page %d) Tj ET",
                    rgb[0], rgb[1], rgb[2], title, n);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (3 + 2 * n) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int k = 0; k < objects.size(); k++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(k + 1).append(" 0 obj\n").append(objects.get(k)).append("\nendobj\n");
        }
        int at = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(at).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A zip as the app unpacks it: each directory entry before the files in it. */
    private static byte[] zip(TreeMap<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> dirs = new HashSet<>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                for (int s = f.getKey().indexOf('/'); s >= 0; s = f.getKey().indexOf('/', s + 1)) {
                    String dir = f.getKey().substring(0, s + 1);
                    if (dirs.add(dir)) {
                        ZipEntry e = new ZipEntry(dir);
                        e.setMethod(ZipEntry.STORED);
                        e.setSize(0);
                        e.setCrc(new CRC32().getValue());
                        e.setTime(ZIP_TIME);
                        zip.putNextEntry(e);
                        zip.closeEntry();
                    }
                }
                ZipEntry e = new ZipEntry(f.getKey());
                e.setTime(ZIP_TIME);   // the same bytes every run, so the ETag and the sizes stay
                zip.putNextEntry(e);
                zip.write(f.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- data

    private void loadIssues() {
        for (Object o : list(Json.parse(read(data.resolve("issues.json"))))) {
            Map<String, Object> m = map(o);
            Issue i = new Issue();
            i.id = ((Number) m.get("id")).longValue();
            i.publication = Integer.parseInt(String.valueOf(i.id).substring(0, 2));
            i.title = String.valueOf(m.get("title"));
            i.version = ((Number) m.get("version")).intValue();
            i.published = String.valueOf(m.get("published"));
            i.publishedAt = OffsetDateTime.parse(i.published, PUBLISHED);
            i.subscription = String.valueOf(m.getOrDefault("subscription", ""));
            i.previewCount = ((Number) m.getOrDefault("image_preview_count", 0L)).intValue();
            i.dir = data.resolve("issues").resolve(String.valueOf(i.id));
            i.pages = (int) files(i.dir.resolve("html")).stream()
                    .filter(f -> f.getFileName().toString().matches("issue\\d+\\.page\\.html")).count();
            i.articles = maps(Json.parse(read(i.dir.resolve("json/articles.json"))));
            i.shapes = maps(Json.parse(read(i.dir.resolve("json/shapes.json"))));
            if (Files.exists(i.dir.resolve("json/downloads.json"))) {
                i.downloads = maps(Json.parse(read(i.dir.resolve("json/downloads.json"))));
            }
            i.disc = i.downloads.stream().mapToInt(d -> ((Number) d.get("disc")).intValue()).max().orElse(0);
            i.hasImages = i.articles.stream().anyMatch(a -> a.get("image") != null);
            issues.add(i);
        }
        issues.sort((x, y) -> y.publishedAt.compareTo(x.publishedAt));
        Set<Integer> seen = new HashSet<>();
        for (int n = 0; n < issues.size(); n++) {
            issues.get(n).index = n;
            issues.get(n).current = seen.add(issues.get(n).publication);   // newest of its publication
        }
    }

    private Issue issue(String id) {
        return issues.stream().filter(i -> String.valueOf(i.id).equals(id)).findFirst().orElse(null);
    }

    private static Issue need(Issue i) {
        if (i == null) {
            throw bad("Unknown issue.");
        }
        return i;
    }

    private static List<Path> files(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] bytes(Path f) {
        try {
            return Files.readAllBytes(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(Path f) {
        return new String(bytes(f), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- small helpers

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> ok() {
        return map("status", "ok");
    }

    private static Fail bad(String message) {
        return new Fail(400, "bad-parameters", message);
    }

    private static Fail denied(String message) {
        return new Fail(403, "access-denied", message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < keysAndValues.length; n += 2) {
            m.put((String) keysAndValues[n], keysAndValues[n + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("not a JSON array");
        }
        return (List<Object>) o;
    }

    static List<Map<String, Object>> maps(Object o) {
        return list(o).stream().map(BackendStandIn::map).collect(Collectors.toList());
    }

    static void form(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            // The raw text stays on a failure. For example, a malformed escape such as %zz comes
            // back undecoded here, where URLDecoder alone would throw IllegalArgumentException.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    static void multipart(byte[] body, String boundary, Map<String, String> into) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4);
                value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                into.putIfAbsent(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] sha1(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.space();
            if (j.i != s.length()) {
                throw new IllegalArgumentException("JSON: text after the value at " + j.i);
            }
            return v;
        }

        private void space() {
            // Character.isWhitespace accepts more than the four whitespace characters that JSON
            // allows (space, tab, line feed, carriage return). A form feed between tokens, for
            // example, is skipped here rather than rejected.
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean next(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            }
        }

        private Object value() {
            space();
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!next('}')) {
                    do {
                        space();
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } while (next(','));
                    expect('}');
                }
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                if (!next(']')) {
                    do {
                        l.add(value());
                    } while (next(','));
                    expect(']');
                }
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            // This pattern is looser than JSON numbers. It allows leading zeros, so 007 is read as
            // the Long 7, where JSON rejects it. A fraction or exponent gives a Double (1e2
            // becomes 100.0); anything else is parsed as a Long. An integer outside the long range
            // throws NumberFormatException instead of falling back to a double.
            Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("JSON: value expected at " + i);
            }
            i = m.end();
            return m.group(1) == null && m.group(2) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            i++;
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object v : (Collection<?>) o) {
                    b.append(sep);
                    write(b, v);
                    sep = ",";
                }
                b.append(']');
            } else {
                b.append(o);   // numbers, booleans, null
            }
        }
    }
}

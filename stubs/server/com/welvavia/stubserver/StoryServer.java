// Stand-in for the app's backend (WordPress / WooCommerce / Stripe style), for tests and the start example.
// One HTTP server on 127.0.0.1 (free port) that routes by path only; the app swaps its placeholder hosts
// for url(). Content comes from stubs/server/catalogue.json; accounts, likes, stats and orders live in memory.
package com.welvavia.stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoryServer {
    /** A registered account, as tests see it. */
    public record User(String id, String email, String name) {}

    private static final class Account {
        String id, login, email, password, firstName, lastName, displayName, fbId, origin, token, cookie = "";
    }

    private interface Handler { Reply handle(Call c) throws IOException; }
    private record Route(String method, Pattern path, Handler handler) {}
    private record Reply(int status, String type, byte[] body) {}
    private record Call(Matcher path, Map<String, String> params, String body) {
        String param(String key) { return params.getOrDefault(key, ""); }
        String group(int i) { return path.group(i) == null ? "" : path.group(i); }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson USERS = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final String JSON = "application/json; charset=UTF-8";
    private final Catalogue catalogue;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, String> pendingFacebook = new HashMap<>(); // e-mail -> fb_id of a "user_not_found" check
    private final List<JsonObject> shopCustomers = new ArrayList<>();
    private final List<JsonObject> stripeCustomers = new ArrayList<>();
    private final List<String> stats = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private final List<String> subscriptionUpdates = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    private StoryServer() throws IOException {
        catalogue = new Catalogue(Paths.get("stubs/server/catalogue.json"));
        for (JsonObject u : catalogue.list("users")) {
            Account a = USERS.fromJson(u, Account.class);
            a.token = token(16);
            accounts.add(a);
            Set<String> liked = new LinkedHashSet<>();
            for (JsonElement id : u.getAsJsonArray("likes")) liked.add(id.getAsString());
            likes.put(a.id, liked);
        }
        route("GET", "/wp-json/wc/v3/products/(\\d+)", this::product);
        route("GET", "/wp-json/sdr/v1/genres", c -> json(200, catalogue.genres(url())));
        route("GET", "/wp-json/sdr/v1/splashscreen", c -> json(200, catalogue.splash(url())));
        route("GET", "/wp-json/sdr/v1/genre/progress/u(?:/([^/]*))?", c -> json(200, likesReply(c.group(1))));
        route("POST", "/wp-json/sdr/v1/genre/like", this::like);
        route("POST", "/wp-json/sdr/v1/storytext", this::storyText);
        route("POST", "/wp-json/app/v1/genres/stats", this::stats);
        route("POST", "/wp-json/sdr/v1/fbcheck", this::facebookCheck);
        route("GET", "/wp-json/(?:sdr|app)/v1/customer/subscriptions(?:/([^/]*))?", this::subscriptions);
        route("POST", "/wp-json/(?:sdr|app)/v1/customer/subscriptions(?:/([^/]*))?", this::subscriptionUpdate);
        route("POST", "/wp-json/app/v1/customer/login", this::login);
        route("POST", "/wp-json/wc/v3/orders", this::order);
        route("GET", "/wp-json/wc/v3/customers", c -> json(200, withEmail(shopCustomers, c.param("email"))));
        route("POST", "/wp-json/wc/v3/customers", this::shopCustomer);
        route("GET", "/v1/customers", this::stripeList);
        route("POST", "/v1/customers", this::stripeCustomer);
        route("*", "/(?:sdr)?mobileapi/get_nonce", this::nonce);
        route("GET", "/(?:sdr)?mobileapi/user/register", this::register);
        route("*", "/(?:sdr)?mobileapi/user/update_user_meta(?:_vars)?", this::updateMeta);
        route("GET", "/(?:sdr)?mobileapi/user/retrieve_password", this::retrievePassword);
        route("GET", "/audio/(\\d+)/(jour|nuit)-(\\d+)\\.mp3", this::audio);
        route("GET", "/images/([\\w-]+)\\.png", c -> new Reply(200, "image/png", Catalogue.png(c.group(1))));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    /** Loads stubs/server/catalogue.json (relative to the working directory) and listens on 127.0.0.1:0. */
    public static StoryServer start() throws IOException {
        StoryServer server = new StoryServer();
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized Set<String> likes(String userId) { return new LinkedHashSet<>(likes.getOrDefault(userId, Set.of())); }

    /** The raw "stats" form fields received. */
    public synchronized List<String> stats() { return new ArrayList<>(stats); }

    public synchronized List<User> users() {
        List<User> out = new ArrayList<>();
        for (Account a : accounts) out.add(new User(a.id, a.email, a.displayName));
        return out;
    }

    public synchronized User user(String email) {
        Account a = byEmail(email);
        return a == null ? null : new User(a.id, a.email, a.displayName);
    }

    /** E-mails for which a password reset was accepted. */
    public synchronized List<String> resetRequests() { return new ArrayList<>(resetRequests); }

    /** Raw JSON bodies of the orders stored. */
    public synchronized List<String> orders() { return new ArrayList<>(orders); }

    /** "userId=active" of every subscription update received (the subscriptions it reports stay inactive). */
    public synchronized List<String> subscriptionUpdates() { return new ArrayList<>(subscriptionUpdates); }

    /** "METHOD /path?query" of every request received. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** From now on, every path starting with pathPrefix answers httpStatus with a JSON error body. */
    public synchronized void failPath(String pathPrefix, int httpStatus) { failures.put(pathPrefix, httpStatus); }

    public synchronized void clearFailures() { failures.clear(); }

    // ---- HTTP plumbing ----

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    /**
     * No credentials are checked on any route, whereas Stripe and the WooCommerce REST API answer
     * 401 to calls made without an API key or consumer key.
     */
    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            form(uri.getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Only query strings and non-JSON bodies are form-decoded into params; WordPress REST
            // also exposes the fields of an application/json body as request parameters, so here a
            // field sent only in a JSON body reaches a handler only through c.body().
            if (type == null || !type.contains("json")) form(body, params);
            synchronized (this) {
                requests.add(method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                reply = dispatch(method, uri.getRawPath(), params, body);
            }
        } catch (Exception e) {
            reply = error(500, "internal_error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply dispatch(String method, String rawPath, Map<String, String> params, String body) throws IOException {
        // A simulated failure answers in the WordPress error shape on every path, including /v1
        // ones, where Stripe would answer with an object under an "error" key instead; it is
        // checked before routing, so it also hits paths that have no route.
        for (Map.Entry<String, Integer> f : failures.entrySet())
            if (rawPath.startsWith(f.getKey())) return error(f.getValue(), "stub_failure", "Panne simulée.");
        String path = rawPath.length() > 1 ? rawPath.replaceAll("/+$", "") : rawPath;
        boolean pathKnown = false;
        for (Route r : routes) {
            // Patterns are matched case-sensitively, while WordPress matches REST routes without
            // regard to case.
            Matcher m = r.path().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (r.method().equals("*") || r.method().equals(method)) return r.handler().handle(new Call(m, params, body));
        }
        // A known path with the wrong method gets 405 here, whereas WordPress answers that case
        // with 404 rest_no_route as well.
        return pathKnown ? error(405, "rest_no_route", "Méthode non autorisée.")
                : error(404, "rest_no_route", "Aucune route ne correspond à cette adresse.");
    }

    private static void form(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // a malformed pair is skipped
            }
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** WordPress REST error shape. */
    private static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        o.add("data", data);
        return json(status, o);
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    /** Mobile API error shape: {"status":"error","error":...}. */
    private static Reply fail(String message) {
        JsonObject o = status("error");
        o.addProperty("error", message);
        return json(200, o);
    }

    private static JsonObject parse(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private Account find(Predicate<Account> test) {
        for (Account a : accounts) if (test.test(a)) return a;
        return null;
    }

    private Account byEmail(String email) { return find(a -> a.email.equalsIgnoreCase(email.trim())); }

    /**
     * Matching ignores case and returns every hit with no paging, and an empty email returns every
     * customer; Stripe's email filter is case-sensitive and its lists hold 10 customers by
     * default, and WooCommerce pages customer lists at 10 unless per_page says otherwise.
     */
    private static JsonArray withEmail(List<JsonObject> customers, String email) {
        JsonArray out = new JsonArray();
        for (JsonObject c : customers)
            if (email.isEmpty() || Catalogue.str(c, "email").equalsIgnoreCase(email)) out.add(c.deepCopy());
        return out;
    }

    // ---- content ----

    private Reply product(Call c) {
        JsonObject p = catalogue.find("products", c.group(1));
        return p == null ? error(404, "woocommerce_rest_product_invalid_id", "Identifiant de produit invalide.") : json(200, p);
    }

    private JsonObject likesReply(String userId) {
        JsonArray ids = new JsonArray();
        for (String id : likes.getOrDefault(userId, Set.of())) ids.add(id);
        JsonObject o = status("200 OK");
        o.add("likes", ids);
        return o;
    }

    private Reply like(Call c) {
        String userId = c.param("user_id"), storyId = c.param("genre_id"), like = c.param("like");
        if (find(a -> a.id.equals(userId)) == null || catalogue.find("stories", storyId) == null
                || !(like.equals("198") || like.equals("188")))
            return error(400, "rest_invalid_param", "Paramètres invalides.");
        Set<String> liked = likes.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        if (like.equals("198")) liked.add(storyId); else liked.remove(storyId);
        return json(200, likesReply(userId));
    }

    private Reply storyText(Call c) {
        JsonObject s = catalogue.find("stories", c.param("genre_id"));
        if (s == null) return error(404, "rest_invalid_param", "Conte inconnu.");
        JsonObject o = new JsonObject();
        o.addProperty("genre_id", Catalogue.str(s, "id"));
        o.addProperty("text", Catalogue.str(s, "text"));
        return json(200, o);
    }

    private Reply stats(Call c) {
        JsonObject o = parse(c.param("stats"));
        if (o == null || !o.has("stats") || !o.get("stats").isJsonArray()) return json(400, status("400 Bad Request"));
        stats.add(c.param("stats"));
        return json(200, status("200 OK"));
    }

    private Reply audio(Call c) {
        JsonObject s = catalogue.find("stories", c.group(1));
        int tracks = s == null ? 0 : s.getAsJsonArray(c.group(2).equals("nuit") ? "night" : "day").size();
        if (Integer.parseInt(c.group(3)) >= tracks) return error(404, "rest_no_route", "Piste inconnue.");
        return new Reply(200, "audio/mpeg", Catalogue.mp3());
    }

    // ---- accounts ----

    private Reply facebookCheck(Call c) {
        String fbId = c.param("fb_id"), email = c.param("email").trim();
        if (fbId.isEmpty()) return error(400, "rest_missing_callback_param", "Paramètre manquant : fb_id.");
        Account a = find(x -> fbId.equals(x.fbId));
        JsonObject o;
        if (a != null) {
            o = status(a.origin.equals("app") ? "user_exists_api_fb_created" : "user_exists_in_social_website");
            o.addProperty("user_id", a.id);
        } else if (!email.isEmpty() && byEmail(email) != null) {
            o = status(byEmail(email).origin.equals("app") ? "user_exists_api_created" : "user_exists_in_website_ask_to_login");
        } else {
            o = status("user_not_found");
            o.addProperty("password", token(6));
            String target = email;
            if (email.isEmpty()) {
                target = "fb" + fbId + "@example.com";
                o.addProperty("email_random", target);
            }
            pendingFacebook.put(target.toLowerCase(Locale.ROOT), fbId);
        }
        return json(200, o);
    }

    private Reply nonce(Call c) {
        if (!c.param("controller").equals("user") || !c.param("method").equals("register"))
            return fail("Contrôleur ou méthode inconnus.");
        String nonce = token(5);
        nonces.add(nonce);
        JsonObject o = status("ok");
        o.addProperty("controller", "user");
        o.addProperty("method", "register");
        o.addProperty("nonce", nonce);
        return json(200, o);
    }

    private Reply register(Call c) {
        String login = c.param("username").trim(), email = c.param("email").trim();
        if (!nonces.contains(c.param("nonce"))) return fail("Invalid access, unverifiable 'nonce' value. Use the 'get_nonce' Api method.");
        if (login.isEmpty()) return fail("Username required.");
        if (find(a -> a.login.equalsIgnoreCase(login)) != null) return fail("Username already exists.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("E-mail address is invalid.");
        if (byEmail(email) != null) return fail("E-mail address is already in use.");
        if (c.param("user_pass").isEmpty()) return fail("Password required.");
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.login = login;
        a.email = email;
        a.password = c.param("user_pass");
        a.firstName = c.param("first_name");
        a.lastName = c.param("last_name");
        a.displayName = c.param("display_name");
        a.fbId = pendingFacebook.getOrDefault(email.toLowerCase(Locale.ROOT), "");
        a.origin = "app";
        a.token = token(16);
        long expires = System.currentTimeMillis() / 1000 + 14 * 86400;
        // Shaped like a WordPress auth cookie (login|expiry|token|hash) with its 14-day
        // remember-me lifetime, but the last field is the account token that updateMeta compares,
        // not an HMAC.
        a.cookie = login.replaceAll("[^\\w.@-]", "") + "|" + expires + "|" + token(16) + "|" + a.token;
        accounts.add(a);
        JsonObject o = status("ok");
        o.addProperty("cookie", a.cookie);
        o.addProperty("user_id", a.id);
        return json(200, o);
    }

    private Reply updateMeta(Call c) {
        Account a = find(x -> !x.cookie.isEmpty() && x.cookie.equals(c.param("cookie")));
        if (a == null || !a.token.equals(c.param("sdr_api_autologin_token"))) return fail("Invalid cookie. Use the `generate_auth_cookie` method.");
        return json(200, status("ok"));
    }

    /** The user object as login returns it; a subscription is never active here. */
    private static JsonObject userReply(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("email", a.email);
        user.addProperty("first_name", a.firstName);
        user.addProperty("last_name", a.lastName);
        user.addProperty("display_name", a.displayName);
        user.addProperty("sdr_token", a.token);
        JsonObject subscription = new JsonObject();
        subscription.addProperty("active", false);
        user.add("subscription", subscription);
        JsonObject o = status("200 OK");
        o.add("user", user);
        return o;
    }

    private Reply subscriptions(Call c) {
        Account a = find(x -> x.id.equals(c.group(1)));
        if (a != null) return json(200, userReply(a));
        JsonObject o = status("404 Not Found");
        o.addProperty("message", "Utilisateur inconnu.");
        return json(200, o);
    }

    /** Records what the app reports; the user's subscription stays inactive, as every reply says. */
    private Reply subscriptionUpdate(Call c) {
        subscriptionUpdates.add(c.group(1) + "=" + c.param("active"));
        return subscriptions(c);
    }

    private Reply login(Call c) {
        Account a = byEmail(c.param("email"));
        if (a != null && a.password.equals(c.param("password"))) return json(200, userReply(a));
        JsonObject o = status("401 Unauthorized");
        o.addProperty("message", "Identifiants incorrects.");
        return json(200, o);
    }

    private Reply retrievePassword(Call c) {
        String who = c.param("user_login").trim();
        Account a = find(x -> x.email.equalsIgnoreCase(who) || x.login.equalsIgnoreCase(who));
        if (a == null) return fail("Aucun utilisateur n'est enregistré avec cette adresse.");
        resetRequests.add(a.email);
        JsonObject o = status("ok");
        o.addProperty("msg", "Un lien pour choisir un nouveau mot de passe a été envoyé par e-mail.");
        return json(200, o);
    }

    // ---- payment: orders stay unpaid, customers are only recorded ----

    private Reply order(Call c) {
        JsonObject body = parse(c.body());
        // WooCommerce creates a pending order even with no billing or line_items; this stub
        // answers 400 instead and accepts only a JSON body.
        if (body == null || !body.has("billing") || !body.has("line_items")) return error(400, "woocommerce_rest_invalid_json", "Corps de commande invalide.");
        String email = Catalogue.str(body.getAsJsonObject("billing"), "email");
        // WooCommerce accepts any billing e-mail on an order; here an e-mail already held by a
        // stored shop customer is refused with the customer-registration error.
        if (!email.isEmpty() && withEmail(shopCustomers, email).size() > 0)
            return error(400, "registration-error-email-exists", "Un compte est déjà enregistré avec cette adresse e-mail.");
        // The total is price times quantity (1 when quantity is absent), so two of a product
        // priced 4.99 give 9.98; unlike WooCommerce, no tax, shipping or coupon is applied and the
        // currency is always EUR.
        double total = 0;
        for (JsonElement e : body.getAsJsonArray("line_items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = catalogue.find("products", Catalogue.str(item, "product_id"));
            if (p == null) return error(400, "woocommerce_rest_invalid_product_id", "Identifiant de produit invalide.");
            total += Double.parseDouble(Catalogue.str(p, "price")) * (item.has("quantity") ? item.get("quantity").getAsInt() : 1);
        }
        orders.add(c.body());
        JsonObject o = new JsonObject();
        // Order and customer ids are strings here, where WooCommerce sends integers; they share
        // the nextId counter with accounts registered through register.
        o.addProperty("id", String.valueOf(nextId++));
        // Any set_paid in the request is ignored and the order always stays pending, whereas
        // WooCommerce marks an order paid and processing when set_paid is true.
        o.addProperty("status", "pending");
        o.addProperty("set_paid", false);
        o.addProperty("currency", "EUR");
        o.addProperty("total", String.format(Locale.ROOT, "%.2f", total));
        o.add("billing", body.get("billing").deepCopy());
        o.add("line_items", body.get("line_items").deepCopy());
        return json(201, o);
    }

    private Reply shopCustomer(Call c) {
        JsonObject body = parse(c.body());
        String email = body == null ? "" : Catalogue.str(body, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "registration-error-invalid-email", "Adresse e-mail invalide.");
        if (withEmail(shopCustomers, email).size() > 0)
            return error(400, "registration-error-email-exists", "Un compte est déjà enregistré avec cette adresse e-mail.");
        JsonObject customer = new JsonObject();
        customer.addProperty("id", String.valueOf(nextId++));
        customer.addProperty("email", email);
        customer.addProperty("username", Catalogue.str(body, "username").isEmpty() ? email : Catalogue.str(body, "username"));
        customer.addProperty("role", "customer");
        shopCustomers.add(customer);
        return json(201, customer);
    }

    private Reply stripeList(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("object", "list");
        o.add("data", withEmail(stripeCustomers, c.param("email")));
        o.addProperty("has_more", false);
        o.addProperty("url", "/v1/customers");
        return json(200, o);
    }

    private Reply stripeCustomer(Call c) {
        // Stripe fills many more fields (created, livemode and others) and leaves email null when
        // none is sent; this stub keeps only id, object and email, with an empty email when the
        // field is missing.
        JsonObject customer = new JsonObject();
        customer.addProperty("id", "cus_" + token(7));
        customer.addProperty("object", "customer");
        customer.addProperty("email", c.param("email"));
        stripeCustomers.add(customer);
        return json(200, customer);
    }
}

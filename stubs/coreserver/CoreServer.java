// Stand-in for the app's Core server (content, ticketing and payment server at R.string.target_host_root_url):
// answers the app's form POSTs with "flatjson" node arrays built from stubs/coreserver/data, keeps sign-ins,
// orders and vouchers in memory, and plays the billing page (unpaid unless setPaymentsPaid(true)); a payment
// picker's token (Google Pay, Braintree) pays as it is posted.
package coreserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CoreServer {

    private static final Path DATA = Paths.get("stubs/coreserver/data");
    private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern RELATIVE_DATE = Pattern.compile("\\{now(?:([+-]\\d+)([mhd]))?\\}");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static CoreServer running;
    private static volatile boolean paymentsPaid;

    private final int port;
    private final HttpServer http;
    private final Map<String, JsonObject> nodes = new LinkedHashMap<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private JsonObject templates;
    private JsonArray users;
    private Map<String, String> request = Map.of();
    private int counter;
    private boolean verbose;

    private static class Order {
        String ref;
        String userId;
        String bucketId;
        List<JsonObject> products = new ArrayList<>();
        boolean paid;
        boolean fulfilled;
    }

    private CoreServer(int port) throws IOException {
        this.port = port;
        reset();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on port, or resets and returns the one already running there. */
    public static synchronized CoreServer start(int port) throws IOException {
        if (running != null && running.port == port) {
            running.reset();
            return running;
        }
        if (running != null) {
            running.stop();
        }
        running = new CoreServer(port);
        return running;
    }

    public void stop() {
        http.stop(0);
        synchronized (CoreServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Back to the data files: no sign-ins, no orders, vouchers as in users.json, payments unpaid. */
    public synchronized void reset() {
        nodes.clear();
        for (JsonElement e : read("content.json").getAsJsonArray()) {
            nodes.put(e.getAsJsonObject().get("ID").getAsString(), e.getAsJsonObject());
        }
        templates = read("vouchers.json").getAsJsonObject();
        users = read("users.json").getAsJsonArray();
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            JsonArray vouchers = new JsonArray();
            for (JsonElement spec : user.getAsJsonArray("vouchers")) {
                vouchers.add(voucher(user, spec.getAsJsonObject(), spec.getAsJsonObject().get("ID").getAsString()));
            }
            user.add("vouchers", vouchers);
        }
        tokens.clear();
        orders.clear();
        lastRequests.clear();
        counter = 0;
        paymentsPaid = false;
    }

    /** The form fields of the last request to the path (and its c3-userauth header as "header:c3-userauth"). */
    public synchronized Map<String, String> lastRequest(String path) {
        return lastRequests.get(path);
    }

    public static void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    public static void main(String[] args) throws IOException {
        Path strings = Paths.get("src/main/res/values/strings.xml");
        Matcher m = Pattern.compile("target_host_root_url\">https?://[^:/<]+:(\\d+)")
                .matcher(Files.exists(strings) ? Files.readString(strings) : "");
        CoreServer server = start(m.find() ? Integer.parseInt(m.group(1)) : 8765);
        server.verbose = true;
        System.out.println("Core server stand-in on http://localhost:" + server.port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Object answer;
            synchronized (this) {
                Map<String, String> seen = new HashMap<>(params);
                seen.put("header:c3-userauth", String.valueOf(exchange.getRequestHeaders().getFirst("c3-userauth")));
                lastRequests.put(path, seen);
                request = params;
                JsonObject user = user(exchange.getRequestHeaders().getFirst("c3-userauth"));
                String paidBucket = params.containsKey("webpay-result")
                        ? paid(JsonParser.parseString(params.get("webpay-result")).getAsJsonObject()) : null;
                answer = route(path, params, user);
                if (paidBucket != null && answer instanceof JsonArray) {
                    // The app empties the bucket it paid for
                    JsonObject root = ((JsonArray) answer).get(0).getAsJsonObject();
                    if (!root.has("Tags")) {
                        root.add("Tags", new JsonObject());
                    }
                    root.getAsJsonObject("Tags").addProperty("ClientAction.Bucket.Clear", paidBucket);
                }
                if (answer instanceof JsonArray) {
                    answer = substitute(GSON.toJson(answer), user);
                } else if (answer instanceof String) {
                    contentType = "text/html; charset=utf-8";
                }
            }
            if (answer instanceof byte[]) {
                contentType = "image/png";
                body = (byte[]) answer;
            } else {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " /" + path + " -> " + status + " "
                    + new String(body, 0, Math.min(body.length, 120), StandardCharsets.UTF_8).replace('\n', ' '));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(String path, Map<String, String> p, JsonObject user) throws IOException {
        switch (path) {
            case "Vendor/ClientSupport/GetAuthenticationForm":
                return page("login_root", user);
            case "Vendor/ClientSupport/GetNodesWithQuery":
                return page(p.getOrDefault("CorePath", ""), user);
            case "Vendor/ClientSupport/GetNodesWithNode":
                return page(xmlId(p.getOrDefault("Node", "")), user);
            case "Vendor/ClientSupport/GetAccountEditor":
                return page("account.editor", user);
            case "Vendor/ClientSupport/HandleScannedBarcode":
                return page(p.getOrDefault("value", "").replace("part://", ""), user);
            case "Vendor/ClientSupport/FetchVouchers":
                return user == null ? authRequired() : vouchers(user, p.getOrDefault("fromdt", ""));
            case "Vendor/ClientSupport/FlagVoucherOpened":
                return simple("OK");
            case "Vendor/ClientSupport/RequestVoucherUnlock":
                return user == null ? authRequired() : unlock(user);
            case "ep/vendor/get-wallet-addition-form":
                return page("wallet.add." + p.get("type"), user);
            case "Workflows/HandleEventWithNode":
                return click(nodes.get(xmlId(p.getOrDefault("Node", ""))), p, user);
            case "Workflows/HandleEvent":
                return "Checkout".equals(p.get("Event")) ? checkout(p.getOrDefault("ControlNodeID", ""), p, user)
                        : error("Unknown event " + p.get("Event"));
            case "Northwind/ClientSupport/SetTicketExpiry_v2":
                return activate(user, p, false);
            case "Northwind/ClientSupport/SetTicketTimeout":
                return activate(user, p, true);
            case "deltictickit/pay":
                return payPage(orders.get(p.get("ref")));
            default:
        }
        if (path.startsWith("img/")) {
            return png(path);
        }
        for (JsonObject n : nodes.values()) {
            String uri = tag(n, "GeoTag.RegionChangeUri");
            if (!uri.isEmpty() && uri.replace("part://", "").split("\\?")[0].replace('.', '/').equals(path)) {
                return region(n, p);
            }
        }
        return page(path.replace('/', '.'), user);
    }

    // ---- pages

    private JsonArray page(String id, JsonObject user) {
        JsonObject node = nodes.get(id);
        if (node == null) {
            JsonObject voucher = user == null ? null : findVoucher(user, id);
            return voucher == null ? error("Page not found: " + id) : voucherPage(voucher);
        }
        for (JsonObject n = node; n != null; n = nodes.get(str(n, "ParentID"))) {
            if (n.has("_auth") && user == null) {
                return authRequired();
            }
        }
        JsonArray tree = new JsonArray();
        addTree(tree, node);
        return tree;
    }

    private void addTree(JsonArray tree, JsonObject node) {
        tree.add(out(node));
        if (node.has("_basket")) {
            addBucketItems(tree, node);
        }
        for (JsonObject child : nodes.values()) {
            if (str(child, "ParentID").equals(str(node, "ID"))) {
                addTree(tree, child);
            }
        }
    }

    /** A copy for the app: without the server's "_" keys, with AncestorIDArray. */
    private JsonObject out(JsonObject node) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : node.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        List<String> ancestors = ancestors(node);
        if (!ancestors.isEmpty()) {
            copy.add("AncestorIDArray", GSON.toJsonTree(ancestors));
        }
        if (str(node, "Type").endsWith("Picker")) {
            BigDecimal total = BigDecimal.ZERO;
            for (String line : bucketItems("")) {
                total = total.add(price(nodes.get(xmlId(line))));
            }
            copy.addProperty("Total", total);
        }
        return copy;
    }

    /** The IDs above the node, the page's root first. */
    private List<String> ancestors(JsonObject node) {
        List<String> ancestors = new ArrayList<>();
        for (String p = str(node, "ParentID"); !p.isEmpty(); p = nodes.containsKey(p) ? str(nodes.get(p), "ParentID") : "") {
            ancestors.add(0, p);
        }
        return ancestors;
    }

    private JsonArray region(JsonObject map, Map<String, String> p) {
        JsonArray answer = answer(out(map));
        for (JsonObject n : nodes.values()) {
            if (str(n, "ParentID").equals(str(map, "ID")) && n.has("Lat")
                    && (!p.containsKey("swlat") || inside(n, p))) {
                answer.add(out(n));
            }
        }
        return answer;
    }

    private static boolean inside(JsonObject n, Map<String, String> p) {
        double lat = n.get("Lat").getAsDouble();
        double lng = n.get("Long").getAsDouble();
        return lat >= Double.parseDouble(p.get("swlat")) && lat <= Double.parseDouble(p.get("nelat"))
                && lng >= Double.parseDouble(p.get("swlong")) && lng <= Double.parseDouble(p.get("nelong"));
    }

    // ---- buttons, sign-in

    private JsonArray click(JsonObject node, Map<String, String> p, JsonObject user) {
        if (node == null) {
            return error("Unknown control");
        }
        if (str(node, "Type").endsWith("PayWithGooglePicker") || str(node, "Type").endsWith("VZeroPicker")) {
            return pickerPayment(node, p, user);
        }
        JsonElement action = node.get("_click");
        if (action == null) {
            return simple("OK");
        }
        if (action.isJsonObject()) {
            JsonObject root = action.getAsJsonObject().deepCopy();
            root.addProperty("ID", "response-" + ++counter);
            if (!root.has("Type")) {
                root.addProperty("Type", "Node.Internal.SimpleResponse");
            }
            return answer(root);
        }
        switch (action.getAsString()) {
            case "signin":
                return signIn(form(p.getOrDefault("c3-controlvals", "")));
            case "signout":
                if (user != null) {
                    tokens.remove(str(user, "id"));
                }
                JsonObject root = simple("You are signed out").get(0).getAsJsonObject();
                root.add("Tags", tags("DisplayAsToast", "1", "ClientAction.Session.Reset", "1"));
                return answer(root);
            case "checkout":
                return checkout(str(node, "C:Bucket.ID"), p, user);
            default:
                return page(action.getAsString(), user);
        }
    }

    /** The sign-in form's two dropdowns (content.json login_root) hold the account name and the PIN. */
    private JsonArray signIn(Map<String, String> controls) {
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            if (str(user, "name").equals(controls.get("login-account")) && str(user, "pin").equals(controls.get("login-pin"))) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.computeIfAbsent(str(user, "id"), k -> new HashSet<>()).add(token);
                JsonObject root = new JsonObject();
                root.addProperty("ID", str(user, "id"));
                root.addProperty("Type", "Node.Internal.User");
                root.addProperty("Name", str(user, "display"));
                root.addProperty("AuthToken", token);
                // The form's values (the PIN) are not kept by the app after sign-in
                root.add("Tags", tags("ClientConfig.AllowScreengrabs", "1", "ClientAction.Forms.ClearCache", "1"));
                return answer(root);
            }
        }
        return error("Wrong account or PIN");
    }

    /** c3-userauth is sha1hex(userId + AuthToken) + "|" + userId (VoucherUtils.signWithHash). */
    private JsonObject user(String auth) throws Exception {
        if (auth == null || !auth.contains("|")) {
            return null;
        }
        String id = auth.substring(auth.lastIndexOf('|') + 1);
        for (String token : tokens.getOrDefault(id, Set.of())) {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((id + token).getBytes(StandardCharsets.US_ASCII));
            if (HexFormat.of().formatHex(hash).equals(auth.substring(0, auth.lastIndexOf('|')))) {
                return userById(id);
            }
        }
        return null;
    }

    private JsonObject userById(String id) {
        for (JsonElement u : users) {
            if (str(u.getAsJsonObject(), "id").equals(id)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- checkout and payment

    private JsonArray checkout(String bucketId, Map<String, String> p, JsonObject user) {
        if (user == null) {
            return authRequired();
        }
        Order order = new Order();
        order.bucketId = bucketId;
        if (p.containsKey("dynamic-basket")) {
            for (JsonElement e : JsonParser.parseString(p.get("dynamic-basket")).getAsJsonObject().getAsJsonArray("basketItems")) {
                JsonObject entry = e.getAsJsonObject();
                for (int i = 0; i < entry.get("quantity").getAsInt(); i++) {
                    order.products.add(nodes.get(entry.get("id").getAsString()));
                }
            }
        } else {
            for (String line : bucketItems(bucketId)) {
                order.products.add(nodes.get(xmlId(line)));
            }
        }
        if (order.products.isEmpty()) {
            return error("Your basket is empty");
        }
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject product : order.products) {
            if (product == null || !product.has("_voucher")) {
                return error("This item is not for sale");
            }
            total = total.add(price(product));
        }
        order.ref = String.valueOf(1000 + ++counter);
        order.userId = str(user, "id");
        orders.put(order.ref, order);
        JsonObject link = new JsonObject();
        link.addProperty("ID", "payment-" + order.ref);
        link.addProperty("Type", "Node.Link");
        link.addProperty("Name", "Pay €" + total);
        link.addProperty("Price", total.toString());
        link.addProperty("Uri", "{root}deltictickit/pay?ref=" + order.ref);
        link.add("Tags", tags("Payment.Ref", order.ref));
        return answer(link);
    }

    /** A payment picker's click: its token (c3-controlvals) pays for the bucket of the picker's page. */
    private JsonArray pickerPayment(JsonObject picker, Map<String, String> p, JsonObject user) {
        if (user == null) {
            return authRequired();
        }
        if (form(p.getOrDefault("c3-controlvals", "")).getOrDefault(str(picker, "ID"), "").isEmpty()) {
            return error("Not paid");
        }
        JsonArray link = checkout(str(nodes.get(str(picker, "ParentID")), "C:Bucket.ID"), p, user);
        Order order = orders.get(tag(link.get(0).getAsJsonObject(), "Payment.Ref"));
        if (order == null) {
            return link;
        }
        order.paid = true;
        JsonObject root = simple("Paid with " + str(picker, "Name")).get(0).getAsJsonObject();
        root.add("Tags", tags("DisplayAsToast", "1", "ClientAction.Navigate.Back", "1", "ClientAction.Bucket.Clear", fulfil(order)));
        return answer(root);
    }

    /** The items (node XML lines) of the bucket posted with the request, or of all its buckets. */
    private List<String> bucketItems(String bucketId) {
        List<String> items = new ArrayList<>();
        String buckets = bucketId.isEmpty() ? request.getOrDefault("c3-bucketids", "") : bucketId;
        for (String bucket : buckets.split(",")) {
            for (String line : request.getOrDefault("c3-bucket-" + bucket, "").split("\n")) {
                if (!line.isEmpty() && !line.startsWith("<")) {
                    items.add(line);
                }
            }
        }
        return items;
    }

    private static BigDecimal price(JsonObject product) {
        return new BigDecimal(product.has("Price") ? str(product, "Price") : tag(product, "Node.Price"));
    }

    /** A basket group (_basket = bucket ID): a removable cell for each posted item, with the item's own ID. */
    private void addBucketItems(JsonArray tree, JsonObject group) {
        List<String> ancestors = ancestors(group);
        ancestors.add(str(group, "ID"));
        for (String line : bucketItems(str(group, "_basket"))) {
            JsonObject product = nodes.get(xmlId(line));
            Matcher id = Pattern.compile("\\sID=\"([^\"]*)\"").matcher(URLDecoder.decode(line, StandardCharsets.UTF_8));
            id.find();
            JsonObject item = new JsonObject();
            item.addProperty("ID", id.group(1));
            item.addProperty("ParentID", str(group, "ID"));
            item.add("AncestorIDArray", GSON.toJsonTree(ancestors));
            item.addProperty("SortOrder", tree.size());
            item.addProperty("Type", "Node");
            item.addProperty("Name", str(product, "Name"));
            item.addProperty("Subtitle", "€" + price(product));
            item.add("Tags", tags("Bucket.RemovableItem", "1", "Bucket.RemovableItem.BucketID", str(group, "_basket")));
            tree.add(item);
        }
    }

    /** The billing stand-in: redirects to the partner result page PaymentWebFragment watches for. */
    private String payPage(Order order) {
        boolean ok = order != null && paymentsPaid;
        int id = order == null ? 0 : Integer.parseInt(order.ref);
        if (ok) {
            order.paid = true;
        }
        String result = "http://payment-host.example/partner/result?status="
                + (ok ? "success&msg=Paid&id=" + id + "&barcode=" + (4000000 + id) : "failure&msg=Not%20paid&id=" + id + "&barcode=0");
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + result + "\"></head>"
                + "<body><a href=\"" + result + "\">" + (ok ? "Paid" : "Not paid") + "</a></body></html>";
    }

    /** webpay-result (WebPaymentResult as Gson writes it) saying success: fulfils its order; gives the order's bucket, or null. */
    private String paid(JsonObject result) {
        Order order = result.has("paymentRef") ? orders.get(result.get("paymentRef").getAsString()) : null;
        if (!result.get("success").getAsBoolean() || order == null || order.fulfilled || !(order.paid || paymentsPaid)) {
            return null;
        }
        return fulfil(order);
    }

    /** Makes the paid order's vouchers for its user; gives the order's bucket. */
    private String fulfil(Order order) {
        JsonObject owner = userById(order.userId);
        for (JsonObject product : order.products) {
            JsonObject spec = new JsonObject();
            spec.add("template", product.get("_voucher"));
            owner.getAsJsonArray("vouchers").add(voucher(owner, spec, "v-" + order.ref + "-" + (++counter)));
        }
        order.fulfilled = true;
        return order.bucketId;
    }

    // ---- vouchers

    private JsonObject voucher(JsonObject user, JsonObject spec, String id) {
        JsonObject voucher = new JsonObject();
        voucher.addProperty("ID", id);
        voucher.addProperty("Type", "Node.Voucher");
        voucher.addProperty("ParentID", "vouchers-" + str(user, "id"));
        String template = GSON.toJson(templates.get(spec.get("template").getAsString())).replace("{code}", id.toUpperCase());
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(template).getAsJsonObject().entrySet()) {
            voucher.add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> e : spec.entrySet()) {
            if (!e.getKey().equals("template") && !e.getKey().equals("ID")) {
                voucher.add(e.getKey(), e.getValue());
            }
        }
        voucher.addProperty("_modified", Instant.now().getEpochSecond());
        return voucher;
    }

    /** A voucher's page: the voucher, then the cells that show it (its template's _cells). */
    private JsonArray voucherPage(JsonObject voucher) {
        JsonArray page = answer(out(voucher));
        for (JsonElement e : voucher.getAsJsonArray("_cells")) {
            JsonObject cell = e.getAsJsonObject().deepCopy();
            cell.addProperty("ID", str(voucher, "ID") + "." + str(cell, "ID"));
            cell.addProperty("ParentID", str(voucher, "ID"));
            cell.add("AncestorIDArray", GSON.toJsonTree(Collections.singletonList(str(voucher, "ID"))));
            page.add(cell);
        }
        return page;
    }

    private JsonObject findVoucher(JsonObject user, String id) {
        for (JsonElement v : user.getAsJsonArray("vouchers")) {
            if (str(v.getAsJsonObject(), "ID").equals(id.split("\\|")[0])) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's vouchers changed since fromdt (a server date, UTC); those on another device stay back. */
    private JsonArray vouchers(JsonObject user, String fromdt) {
        long from = 0;
        try {
            from = LocalDateTime.parse(fromdt.replace("Z", ""), SERVER_DATE).toEpochSecond(ZoneOffset.UTC);
        } catch (Exception ignored) {
            // no date: all of them
        }
        JsonObject root = new JsonObject();
        root.addProperty("ID", "vouchers-" + str(user, "id"));
        root.addProperty("Type", "Node.QueryResult");
        root.addProperty("Name", "My tickets");
        root.addProperty("CommonChildType", "Node.Voucher");
        root.addProperty("TimeStamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        JsonArray answer = answer(root);
        boolean locked = false;
        for (JsonElement e : user.getAsJsonArray("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (v.has("_locked")) {
                locked = true;
            } else if (v.get("_modified").getAsLong() >= from) {
                JsonObject copy = out(v);
                copy.addProperty("TimeStamp", Instant.ofEpochSecond(v.get("_modified").getAsLong()).toString());
                answer.add(copy);
            }
        }
        root.add("Tags", tags("Ticket.OtherVouchersAvailable", locked ? "1" : "0"));
        return answer;
    }

    private JsonArray unlock(JsonObject user) {
        int count = 0;
        for (JsonElement e : user.getAsJsonArray("vouchers")) {
            if (e.getAsJsonObject().remove("_locked") != null) {
                e.getAsJsonObject().addProperty("_modified", Instant.now().getEpochSecond());
                count++;
            }
        }
        return simple(count == 0 ? "There are no tickets to move" : count + " ticket(s) moved to this device");
    }

    /** SetTicketExpiry_v2 (ticketid, todt, activateddt) or SetTicketTimeout (ticketid, todt). */
    private JsonArray activate(JsonObject user, Map<String, String> p, boolean timeout) {
        JsonObject voucher = user == null ? null : findVoucher(user, p.getOrDefault("ticketid", ""));
        if (voucher == null) {
            return error("Unknown ticket");
        }
        if (!voucher.has("Tags")) {
            voucher.add("Tags", new JsonObject());
        }
        JsonObject tags = voucher.getAsJsonObject("Tags");
        if (timeout) {
            tags.addProperty("Ticket.Timeout", p.get("todt"));
        } else {
            voucher.addProperty("Expiry", p.get("todt").replace("Z", ""));
            tags.addProperty("Ticket.Activated", p.get("activateddt"));
            if (p.containsKey("Ticket_ExpiryReason")) {
                tags.addProperty("Ticket.ExpiryReason", p.get("Ticket_ExpiryReason"));
            }
        }
        voucher.addProperty("_modified", Instant.now().getEpochSecond());
        return simple("OK");
    }

    // ---- small answers and helpers

    private static JsonArray answer(JsonObject root) {
        JsonArray answer = new JsonArray();
        answer.add(root);
        return answer;
    }

    private JsonArray rootOnly(String type, String name) {
        JsonObject root = new JsonObject();
        root.addProperty("ID", "response-" + ++counter);
        root.addProperty("Type", type);
        root.addProperty("Name", name);
        return answer(root);
    }

    private JsonArray simple(String name) {
        return rootOnly("Node.Internal.SimpleResponse", name);
    }

    private JsonArray error(String name) {
        return rootOnly("Node.Internal.Error", name);
    }

    private JsonArray authRequired() {
        return rootOnly("Node.Internal.AuthenticationRequiredError", "Please sign in");
    }

    private static JsonObject tags(String... keyValues) {
        JsonObject tags = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            tags.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return tags;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String tag(JsonObject o, String key) {
        return o.has("Tags") ? str(o.getAsJsonObject("Tags"), key) : "";
    }

    /** The ID of the first element of URL-encoded node XML (ContentNode.toEncodedXml): OriginalID for bucket copies. */
    private static String xmlId(String encodedXml) {
        String xml = URLDecoder.decode(encodedXml, StandardCharsets.UTF_8);
        String first = xml.substring(0, Math.max(xml.indexOf('>'), 0));
        Matcher m = Pattern.compile("\\sOriginalID=\"([^\"]*)\"").matcher(first);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("\\sID=\"([^\"]*)\"").matcher(first);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /** {root}: this server's URL; {user.key}: the signed-in user's fields. */
    private String substitute(String json, JsonObject user) {
        json = json.replace("{root}", "http://localhost:" + port + "/");
        if (user != null) {
            for (Map.Entry<String, JsonElement> e : user.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    json = json.replace("{user." + e.getKey() + "}", e.getValue().getAsString());
                }
            }
        }
        return json.replaceAll("\\{user\\.\\w+\\}", "");
    }

    /** A data file, with {now}, {now+2h}, {now-3d}, {now+90m} turned into server dates (UTC). */
    private static JsonElement read(String name) {
        try {
            Matcher m = RELATIVE_DATE.matcher(Files.readString(DATA.resolve(name)));
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                LocalDateTime date = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
                if (m.group(1) != null) {
                    date = date.plus(Long.parseLong(m.group(1)),
                            m.group(2).equals("m") ? ChronoUnit.MINUTES : m.group(2).equals("h") ? ChronoUnit.HOURS : ChronoUnit.DAYS);
                }
                m.appendReplacement(text, date.format(SERVER_DATE));
            }
            m.appendTail(text);
            return JsonParser.parseString(text.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A small square PNG whose colour comes from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}

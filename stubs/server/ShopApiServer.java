package server;

/*
 * Stand-in for the company's shop API server (http://shop-api.example/index.php/Web_service/<name>
 * and the image folders under http://shop-api.example/images/), which can't be had here.
 * It holds employees, master data, targets, app versions, expenses, tickets and everything the app
 * uploads, seeded from stubs/server/data.json (or the file named by -Dshopapi.data), and keeps all
 * of it in memory for its life. Every answer is computed from what it holds and what the app sent:
 * a wrong PIN is refused, uploaded beats, shops, orders, locations, expenses (with their bill
 * images) and ticket replies are kept and come back in later downloads and lists.
 * Transport as the app uses it: POST form field "data" holding JSON (Volley, HttpURLConnection,
 * Retrofit), multipart parts "data" and "file" for Add_expense, plain form fields for the ticket
 * lists; answers are one-line JSON objects with "error" and "msg".
 * Run alone: java -cp <classes>:gson.jar server.ShopApiServer  (listens on port 80 of the address shop-api.example resolves to, e.g. with
 *   -Djdk.net.hosts.file=stubs/hosts, else of 127.0.0.1)
 */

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
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopApiServer {
    private static final String API = "/index.php/Web_service/";
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final JsonObject store;
    private final Path imageDir;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    /** A refusal: answered as {"error":true,"msg":message}. */
    private static class Refuse extends RuntimeException {
        Refuse(String msg) { super(msg); }
    }

    /** What one request carried: form fields (or multipart text parts), files, the data JSON. */
    private static class Req {
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        JsonObject data = new JsonObject();
        String host;
    }

    private ShopApiServer(int port) throws IOException {
        Path file = Paths.get(System.getProperty("shopapi.data", "stubs/server/data.json"));
        store = new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        imageDir = file.toAbsolutePath().getParent().resolve("images");
        listen(port);
    }

    /** Answers on the port; after stop() it answers again with all it holds. */
    public void listen(int port) throws IOException {
        // The address the app's host name resolves to (the hosts file given to the JVM), else loopback.
        InetAddress address;
        try {
            address = InetAddress.getByName("shop-api.example");
        } catch (IOException e) {
            address = InetAddress.getLoopbackAddress();
        }
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-api"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ShopApiServer start(int port) {
        try {
            return new ShopApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** The live store (seed plus uploads); tests may read it or change it (synchronize on the server). */
    public JsonObject data() { return store; }

    /** Bytes of an uploaded bill image by the file name the server gave it (see Get_expense_image), or null. */
    public byte[] uploadedImage(String name) { return uploads.get("expense_images/" + name); }

    public static void main(String[] args) {
        ShopApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Shop API server on 127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
            } else if (path.startsWith(API)) {
                Req r = read(ex);
                JsonObject answer;
                synchronized (this) {
                    try {
                        answer = dispatch(path.substring(API.length()), r);
                    } catch (Refuse e) {
                        answer = err(e.getMessage());
                    }
                }
                send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8",
                        gson.toJson(answer == null ? err("Unknown method") : answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "application/json; charset=utf-8", "{\"error\":true,\"msg\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"error\":true,\"msg\":\"Server error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void serveImage(HttpExchange ex, String rel) throws IOException {
        byte[] body = uploads.get(rel);
        Path p = imageDir.resolve(rel).normalize();
        if (body == null && p.startsWith(imageDir) && Files.isRegularFile(p)) {
            body = Files.readAllBytes(p);
        }
        if (body == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String n = rel.toLowerCase();
            send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg", body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.host = ex.getRequestHeaders().getFirst("Host") == null ? "shop-api.example" : ex.getRequestHeaders().getFirst("Host");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && b.find()) {
            readMultipart(body, b.group(1), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
        }
        parseForm(ex.getRequestURI().getRawQuery(), r.form);
        String data = r.form.get("data");
        if (data != null) {
            try {
                JsonElement e = new JsonParser().parse(data);
                if (e.isJsonObject()) r.data = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not JSON: handled as an empty request, refused by the field checks
            }
        }
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.putIfAbsent(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void readMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2 >= headEnd + 4 ? next - 2 : next; // part ends with CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (file.find()) {
                        r.files.put(name.group(1), content);
                        r.fileNames.put(name.group(1), file.group(1));
                    } else {
                        r.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject err(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("msg", msg);
        return o;
    }

    /** A field as text: "" when missing or null. */
    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v.isEmpty()) throw new Refuse(k + " is required");
        return v;
    }

    private static double num(JsonObject o, String k) {
        String v = s(o, k);
        try {
            return v.isEmpty() ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Refuse("Invalid " + k);
        }
    }

    private static int integer(String v, String what) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Refuse("Invalid " + what);
        }
    }

    private static String money(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static JsonArray arrayOf(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) throw new Refuse(k + " is required");
        return e.getAsJsonArray();
    }

    private JsonArray table(String name) {
        if (!store.has(name)) store.add(name, new JsonArray());
        return store.getAsJsonArray(name);
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement e : table(table)) if (s(e.getAsJsonObject(), key).equalsIgnoreCase(value)) return e.getAsJsonObject();
        return null;
    }

    /** Copies the listed fields (missing ones as "") so every key the app reads is present. */
    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject c = new JsonObject();
        for (String k : keys) c.add(k, o.has(k) && !o.get(k).isJsonNull() ? o.get(k).deepCopy() : new com.google.gson.JsonPrimitive(""));
        return c;
    }

    private JsonArray list(String table, String empId, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (empId == null || s(o, "emp_id").equals(empId)) out.add(pick(o, keys));
        }
        return out;
    }

    private JsonObject answer(String key, JsonArray rows) {
        JsonObject o = ok(rows.size() + " records");
        o.add(key, rows);
        return o;
    }

    private JsonObject employee(JsonObject d) {
        JsonObject e = find("employees", "emp_id", need(d, "Empid"));
        if (e == null) throw new Refuse("Invalid Employee");
        return e;
    }

    private static String today() { return LocalDate.now().toString(); }

    private static String nextId(Iterable<JsonElement> rows, String key) {
        long max = 0;
        for (JsonElement e : rows) {
            try { max = Math.max(max, Long.parseLong(s(e.getAsJsonObject(), key))); } catch (NumberFormatException ignored) { }
        }
        return String.valueOf(max + 1);
    }

    /** Keeps each item through keep (which returns its code or refuses); refuses only if none was kept. */
    private static JsonArray batch(JsonArray items, Function<JsonObject, String> keep) {
        JsonArray codes = new JsonArray();
        String problem = null;
        for (JsonElement e : items) {
            try {
                codes.add(keep.apply(e.getAsJsonObject()));
            } catch (Refuse r) {
                problem = r.getMessage();
            }
        }
        if (codes.size() == 0) throw new Refuse(problem == null ? "Nothing to save" : problem);
        return codes;
    }

    private void replace(String table, String key, JsonObject row) {
        JsonArray t = table(table);
        for (int i = 0; i < t.size(); i++) {
            if (s(t.get(i).getAsJsonObject(), key).equals(s(row, key))) { t.set(i, row); return; }
        }
        t.add(row);
    }

    private void ownedBy(String table, String key, String code, String empId, String what) {
        JsonObject old = find(table, key, code);
        if (old != null && !s(old, "emp_id").equals(empId)) throw new Refuse(what + " " + code + " belongs to another employee");
    }

    // ---------------------------------------------------------------- endpoints

    private JsonObject dispatch(String name, Req r) {
        JsonObject d = r.data;
        switch (name) {
            case "Login_v2": {
                JsonObject e = find("employees", "emp_code", need(d, "Empcode"));
                if (e == null) throw new Refuse("Invalid Employee Code");
                if (!s(e, "pin").equals(s(d, "Pin"))) throw new Refuse("Invalid Pin");
                e.addProperty("imei", s(d, "imei"));
                if (!s(d, "FcmToken").isEmpty()) e.addProperty("fcm_token", s(d, "FcmToken"));
                JsonObject o = ok("Login Successfully");
                o.addProperty("Employee_id", s(e, "emp_id"));
                o.addProperty("pin_status", s(e, "pin_status"));
                o.addProperty("action_type", actionToday(e));
                return o;
            }
            case "forgot_pin": {
                JsonObject e = find("employees", "emp_code", need(d, "Empcode"));
                if (e == null) throw new Refuse("Invalid Employee Code");
                JsonObject req = new JsonObject();
                req.addProperty("emp_id", s(e, "emp_id"));
                req.addProperty("time", System.currentTimeMillis());
                table("pin_requests").add(req);
                return ok("Your request has been submitted");
            }
            case "Reset_pin": {
                JsonObject e = find("employees", "emp_code", need(d, "Empcode"));
                if (e == null) throw new Refuse("Invalid Employee Code");
                if (!s(e, "pin").equals(s(d, "Oldpin"))) throw new Refuse("Your Pin is Invalid");
                e.addProperty("pin", need(d, "Newpin"));
                e.addProperty("pin_status", "0");
                return ok("Your Pin is Changed Successfully");
            }
            case "LoginAction": {
                JsonObject e = employee(d);
                int action = integer(need(d, "ActionType"), "ActionType");
                if (action != 1 && action != 2 && action != 3 && action != 5) throw new Refuse("Invalid Action Type");
                if (action == 2) {
                    JsonObject with = find("employees", "emp_id", need(d, "JoinEmpID"));
                    if (with == null || with == e) throw new Refuse("Invalid Join Employee");
                }
                JsonObject rec = pick(d, "Empid", "ActionType", "JoinEmpID", "Remarks", "latitude", "longitude");
                rec.addProperty("date", today());
                table("actions").add(rec);
                e.addProperty("action_type", action);
                e.addProperty("action_date", today());
                JsonObject o = ok("Action Saved Successfully");
                o.addProperty("action_type", action);
                return o;
            }
            case "get_join_emp": {
                JsonObject e = employee(d);
                JsonArray list = new JsonArray();
                for (JsonElement x : table("employees")) {
                    if (x.getAsJsonObject() == e) continue;
                    JsonObject u = new JsonObject();
                    u.addProperty("user_id", s(x.getAsJsonObject(), "emp_id"));
                    u.addProperty("user_name", s(x.getAsJsonObject(), "name"));
                    list.add(u);
                }
                return answer("emp_list", list);
            }
            case "Logout": {
                employee(d);
                JsonObject rec = pick(d, "Empid", "latitude", "longitude");
                rec.addProperty("time", System.currentTimeMillis());
                table("logouts").add(rec);
                return ok("Logout Successfully");
            }
            case "get_app_version": {
                int installed = integer(need(d, "app_version"), "app_version");
                JsonArray newer = new JsonArray();
                for (JsonElement x : table("app_versions")) {
                    if (integer(s(x.getAsJsonObject(), "version_code"), "version_code") > installed) {
                        newer.add(pick(x.getAsJsonObject(), "version_code", "version_url", "version_note"));
                    }
                }
                return answer("version_data", newer);
            }
            case "get_target": {
                JsonObject e = employee(d);
                double sell = num(e, "sell");
                LocalDate now = LocalDate.now();
                for (JsonElement x : table("orders")) {
                    JsonObject o = x.getAsJsonObject();
                    LocalDate day = dateOf(s(o, "call_time"));
                    if (s(o, "emp_id").equals(s(e, "emp_id")) && s(o, "product_order_type").equals("1")
                            && day != null && day.getYear() == now.getYear() && day.getMonth() == now.getMonth()) {
                        sell += num(o, "grand_total");
                    }
                }
                JsonObject o = ok("Target found");
                o.addProperty("target", s(e, "target").isEmpty() ? null : s(e, "target"));
                o.addProperty("sell", money(sell));
                return o;
            }
            case "get_state":
                employee(d);
                return answer("state", list("states", null, "state_id", "state_name"));
            case "get_headquarter":
                employee(d);
                return answer("headquarter", list("headquarters", null, "hq_id", "hq_name", "state_id"));
            case "get_district":
                employee(d);
                return answer("district", list("districts", null, "district_id", "district_name", "hq_id"));
            case "get_town":
                employee(d);
                return answer("town", list("towns", null, "town_id", "town_name", "district_id"));
            case "get_product_type":
                employee(d);
                return answer("Product_type", list("product_types", null, "product_type_id", "product_type"));
            case "get_product_brand":
                employee(d);
                return answer("brand", list("brands", null, "brand_id", "brand_name", "product_type_id"));
            case "get_product":
                employee(d);
                return answer("Product", list("products", null, "product_id", "product_name", "product_image",
                        "product_mrp", "product_ptr", "product_pts", "brand_id"));
            case "get_dealer":
                employee(d);
                return answer("dealer", list("dealers", null, "dealer_code", "dealer_name", "dealer_parent_id", "dealer_type"));
            case "get_expense_type":
                employee(d);
                return answer("expense_data", list("expense_types", null, "expense_type_id", "expense_type_name"));
            case "get_shop_category":
                employee(d);
                return answer("state", list("shop_categories", null, "shop_category_id", "shop_category"));
            case "get_reason":
                employee(d);
                return answer("Reason", list("reasons", null, "reason_id", "reason"));
            case "get_bits":
                return answer("bits", list("beats", s(employee(d), "emp_id"), "bit_code", "town_id", "bit_name"));
            case "get_shop":
                return answer("shops", list("shops", s(employee(d), "emp_id"), "shop_code", "shop_name", "shop_address",
                        "pincode", "shop_mobile", "shop_landline", "gst_number", "bit", "latitude", "longitude",
                        "shop_type", "shop_category"));
            case "get_order":
                return answer("order", list("orders", s(employee(d), "emp_id"), "call_code", "selfie_pic", "shop_id",
                        "latitude", "longitude", "accuracy", "dealer_code", "total_quantity", "grand_total", "reason",
                        "product_order_type", "call_time"));
            case "get_order_details": {
                String empId = s(employee(d), "emp_id");
                JsonArray lines = new JsonArray();
                for (JsonElement x : table("orders")) {
                    if (!s(x.getAsJsonObject(), "emp_id").equals(empId) || !x.getAsJsonObject().has("lines")) continue;
                    for (JsonElement l : x.getAsJsonObject().getAsJsonArray("lines")) {
                        lines.add(pick(l.getAsJsonObject(), "call_code", "order_code", "product_id", "quantity", "mrp",
                                "total_ptr_with_taxes", "pts"));
                    }
                }
                return answer("order", lines);
            }
            case "add_bit": {
                String empId = s(employee(d), "emp_id");
                JsonObject o = ok("Beats saved");
                o.add("bit_code", batch(arrayOf(d, "bits"), b -> keepBeat(empId, b)));
                return o;
            }
            case "add_shop_details": {
                String empId = s(employee(d), "emp_id");
                JsonObject o = ok("Shop saved");
                o.add("shop_code", batch(arrayOf(d, "shop"), x -> keepShop(empId, x)));
                return o;
            }
            case "add_order": {
                String empId = s(employee(d), "emp_id");
                JsonArray lineIds = new JsonArray();
                JsonObject o = ok("Order saved");
                o.add("success_call_id", batch(arrayOf(d, "order"), x -> keepOrder(empId, x, lineIds)));
                o.add("success_order_id", lineIds);
                return o;
            }
            case "add_location": {
                String empId = s(employee(d), "emp_id");
                JsonArray kept = batch(arrayOf(d, "Location"), x -> keepLocation(empId, x));
                return ok(kept.size() + " locations saved");
            }
            case "Add_expense": {
                String empId = s(employee(d), "emp_id");
                byte[] bill = r.files.get("file");
                if (bill == null || bill.length == 0) throw new Refuse("Please upload the bill image");
                JsonArray items = arrayOf(d, "expenses");
                String fileName = r.fileNames.getOrDefault("file", "");
                String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
                String image = need(items.get(0).getAsJsonObject(), "expense_code").replaceAll("[^A-Za-z0-9_-]", "_") + ext;
                JsonObject o = ok("Expense added successfully");
                o.add("expense_code", batch(items, x -> keepExpense(empId, x, image)));
                uploads.put("expense_images/" + image, bill);
                return o;
            }
            case "upload_all_data": {
                String empId = s(employee(d), "emp_id");
                String action = need(d, "action");
                JsonObject o = ok("Saved");
                JsonArray codes = new JsonArray();
                switch (action) {
                    case "save_order": {
                        JsonArray lineIds = new JsonArray();
                        codes.add(keepOrder(empId, d, lineIds));
                        o.add("success_call_id", codes);
                        o.add("success_order_id", lineIds);
                        break;
                    }
                    case "save_location": keepLocation(empId, d); break;
                    case "save_shop": codes.add(keepShop(empId, d)); o.add("shop_code", codes); break;
                    case "save_beats": codes.add(keepBeat(empId, d)); o.add("bit_code", codes); break;
                    case "save_expenses": codes.add(keepExpense(empId, d, "")); o.add("expense_code", codes); break;
                    default: throw new Refuse("Unknown action " + action);
                }
                return o;
            }
            case "Get_expense": {
                String empId = s(employee(d), "emp_id");
                int month = integer(need(d, "month"), "month"), year = integer(need(d, "year"), "year");
                JsonArray rows = new JsonArray();
                for (JsonElement x : table("expenses")) {
                    JsonObject e = x.getAsJsonObject();
                    LocalDate day = dateOf(s(e, "em_date"));
                    if (s(e, "emp_id").equals(empId) && day != null && day.getYear() == year && day.getMonthValue() == month) {
                        JsonObject row = pick(e, "em_id", "em_expense_type", "em_expense_detail", "em_amount",
                                "em_approved_amount", "em_expense_status", "em_lat", "em_long", "em_date");
                        if (s(e, "em_approved_amount").isEmpty()) row.addProperty("em_approved_amount", "0");
                        rows.add(row);
                    }
                }
                return answer("expense_data", rows);
            }
            case "Get_expense_image": {
                String id = need(d, "em_id");
                JsonObject e = find("expenses", "em_id", id);
                if (e == null) e = find("expenses", "expense_code", id);
                if (e == null || s(e, "bill_image").isEmpty()) throw new Refuse("No image found");
                JsonObject img = new JsonObject();
                img.addProperty("expense_image", "http://" + r.host + "/images/expense_images/" + s(e, "bill_image"));
                JsonArray rows = new JsonArray();
                rows.add(img);
                return answer("expense_data", rows);
            }
            case "help_ticket_list": {
                String code = r.form.getOrDefault("employee_code", s(d, "employee_code"));
                JsonObject e = code.isEmpty() ? find("employees", "emp_id", s(d, "Empid")) : find("employees", "emp_code", code);
                if (e == null) {
                    JsonObject o = err("Invalid Employee Code");
                    o.addProperty("message", "Invalid Employee Code");
                    return o;
                }
                JsonArray rows = new JsonArray();
                for (JsonElement x : table("tickets")) {
                    JsonObject t = x.getAsJsonObject();
                    if (!s(t, "ht_employee_code").equalsIgnoreCase(s(e, "emp_code"))) continue;
                    JsonObject row = pick(t, "ht_id", "ht_ticket_no", "ht_employee_code", "ht_employee_subject",
                            "ht_department", "ht_employee_message", "ht_employee_image", "status");
                    row.addProperty("ht_employee_name", s(e, "name"));
                    String reply = "";
                    if (t.has("messages")) for (JsonElement m : t.getAsJsonArray("messages")) {
                        if (s(m.getAsJsonObject(), "type").equals("1")) reply = s(m.getAsJsonObject(), "message");
                    }
                    row.addProperty("ha_reply", reply);
                    rows.add(row);
                }
                JsonObject o = answer("row", rows);
                o.add("bits", rows); // the ShowSync caller reads the same rows under "bits"
                return o;
            }
            case "help_ticket_sub_list": {
                JsonObject t = find("tickets", "ht_id", r.form.getOrDefault("ht_id", s(d, "ht_id")));
                if (t == null) {
                    JsonObject o = err("No message");
                    o.addProperty("message", "No message");
                    return o;
                }
                JsonArray rows = new JsonArray();
                if (t.has("messages")) for (JsonElement m : t.getAsJsonArray("messages")) rows.add(pick(m.getAsJsonObject(), "ha_id", "type", "message"));
                return answer("row", rows);
            }
            case "add_message": {
                JsonObject t = find("tickets", "ht_id", need(d, "ht_id"));
                if (t == null) throw new Refuse("Invalid Ticket");
                if (s(t, "status").equalsIgnoreCase("Close")) throw new Refuse("Ticket is closed");
                String text = need(d, "message");
                if (!t.has("messages")) t.add("messages", new JsonArray());
                JsonArray all = new JsonArray();
                for (JsonElement x : table("tickets")) if (x.getAsJsonObject().has("messages")) all.addAll(x.getAsJsonObject().getAsJsonArray("messages"));
                JsonObject m = new JsonObject();
                m.addProperty("ha_id", nextId(all, "ha_id"));
                m.addProperty("type", "2");
                m.addProperty("message", text);
                m.addProperty("reply_to", s(d, "ha_id"));
                t.getAsJsonArray("messages").add(m);
                return ok("Message sent successfully");
            }
            default:
                return null;
        }
    }

    /** The day's action: one recorded today, or a standing one from the seed (no action_date); else 0. */
    private static int actionToday(JsonObject e) {
        String date = s(e, "action_date");
        if (!date.isEmpty() && !date.equals(today())) return 0;
        String a = s(e, "action_type");
        return a.isEmpty() ? 0 : integer(a, "action_type");
    }

    /** Epoch ms (or yyyy-MM-dd...) as a local date, or null. */
    private static LocalDate dateOf(String v) {
        try {
            return Instant.ofEpochMilli(Long.parseLong(v)).atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (NumberFormatException e) {
            try { return LocalDate.parse(v.length() >= 10 ? v.substring(0, 10) : v); } catch (RuntimeException e2) { return null; }
        }
    }

    private String keepBeat(String empId, JsonObject b) {
        String code = need(b, "bit_code"), name = need(b, "bit_name");
        int town = integer(need(b, "town_id"), "town_id");
        if (find("towns", "town_id", String.valueOf(town)) == null) throw new Refuse("Unknown town " + town);
        ownedBy("beats", "bit_code", code, empId, "Beat");
        JsonObject row = new JsonObject();
        row.addProperty("bit_code", code);
        row.addProperty("bit_name", name);
        row.addProperty("town_id", town);
        row.addProperty("emp_id", empId);
        replace("beats", "bit_code", row);
        return code;
    }

    private String keepShop(String empId, JsonObject x) {
        String code = need(x, "Shopcode"), name = need(x, "Shopname"), bit = need(x, "Bitid");
        JsonObject beat = find("beats", "bit_code", bit);
        if (beat != null && !s(beat, "emp_id").equals(empId)) throw new Refuse("Unknown beat " + bit);
        ownedBy("shops", "shop_code", code, empId, "Shop");
        JsonObject row = new JsonObject();
        row.addProperty("shop_code", code);
        row.addProperty("shop_name", name);
        row.addProperty("shop_address", s(x, "Address"));
        row.addProperty("pincode", s(x, "Pincode"));
        row.addProperty("shop_mobile", s(x, "shop_mobile"));
        row.addProperty("shop_landline", s(x, "shop_landline"));
        row.addProperty("gst_number", s(x, "GST"));
        row.addProperty("bit", bit); // a beat that reaches the server later keeps its shops
        row.addProperty("latitude", num(x, "Latitude"));
        row.addProperty("longitude", num(x, "Longitude"));
        row.addProperty("shop_type", s(x, "Type"));
        row.addProperty("shop_category", s(x, "Category"));
        row.addProperty("emp_id", empId);
        replace("shops", "shop_code", row);
        return code;
    }

    private String keepOrder(String empId, JsonObject x, JsonArray lineIds) {
        String callId = need(x, "call_id");
        ownedBy("orders", "call_code", callId, empId, "Order");
        JsonArray lines = new JsonArray();
        JsonArray ids = new JsonArray();
        if (x.has("order_details") && x.get("order_details").isJsonArray()) {
            for (JsonElement e : x.getAsJsonArray("order_details")) {
                JsonObject l = e.getAsJsonObject();
                String lineId = need(l, "order_id"), product = need(l, "product_id");
                if (find("products", "product_id", product) == null) throw new Refuse("Unknown product " + product);
                JsonObject line = new JsonObject();
                line.addProperty("call_code", callId);
                line.addProperty("order_code", lineId);
                line.addProperty("product_id", product);
                line.addProperty("quantity", s(l, "quantity"));
                line.addProperty("mrp", s(l, "mrp"));
                line.addProperty("total_ptr_with_taxes", s(l, "ptr"));
                line.addProperty("pts", s(l, "pts"));
                lines.add(line);
                ids.add(lineId);
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("call_code", callId);
        row.addProperty("selfie_pic", s(x, "identity_pic"));
        row.addProperty("shop_id", s(x, "shop_id"));
        row.addProperty("latitude", num(x, "latitude"));
        row.addProperty("longitude", num(x, "longitude"));
        row.addProperty("accuracy", num(x, "accuracy"));
        row.addProperty("dealer_code", s(x, "dealer_code").isEmpty() ? "0" : s(x, "dealer_code"));
        row.addProperty("total_quantity", s(x, "total_qty").isEmpty() ? "0" : s(x, "total_qty"));
        row.addProperty("grand_total", num(x, "grand_total"));
        row.addProperty("reason", s(x, "order_reason").isEmpty() ? "0" : s(x, "order_reason"));
        row.addProperty("product_order_type", s(x, "order_type"));
        row.addProperty("call_time", s(x, "time").isEmpty() ? String.valueOf(System.currentTimeMillis()) : s(x, "time"));
        row.addProperty("emp_id", empId);
        row.add("lines", lines);
        replace("orders", "call_code", row);
        lineIds.addAll(ids);
        return callId;
    }

    private String keepLocation(String empId, JsonObject x) {
        JsonObject row = new JsonObject();
        row.addProperty("emp_id", empId);
        row.addProperty("latitude", num(x, "latitude"));
        row.addProperty("longitude", num(x, "longitude"));
        row.addProperty("accuracy", num(x, "accuracy"));
        row.addProperty("time", need(x, "time"));
        table("locations").add(row);
        return s(row, "time");
    }

    private String keepExpense(String empId, JsonObject x, String image) {
        String code = need(x, "expense_code"), type = need(x, "expense_type");
        if (find("expense_types", "expense_type_id", type) == null) throw new Refuse("Unknown expense type " + type);
        num(x, "expense_amount");
        String amount = need(x, "expense_amount");
        ownedBy("expenses", "expense_code", code, empId, "Expense");
        JsonObject old = find("expenses", "expense_code", code);
        JsonObject row = new JsonObject();
        row.addProperty("em_id", old != null ? s(old, "em_id") : nextId(table("expenses"), "em_id"));
        row.addProperty("expense_code", code);
        row.addProperty("emp_id", empId);
        row.addProperty("em_expense_type", type);
        row.addProperty("em_expense_detail", s(x, "expense_detail"));
        row.addProperty("em_amount", amount);
        row.addProperty("em_approved_amount", "0");
        row.addProperty("em_expense_status", "0");
        row.addProperty("em_lat", s(x, "lat"));
        row.addProperty("em_long", s(x, "long"));
        row.addProperty("em_date", s(x, "date").isEmpty() ? String.valueOf(System.currentTimeMillis()) : s(x, "date"));
        row.addProperty("bill_image", image.isEmpty() && old != null ? s(old, "bill_image") : image);
        replace("expenses", "expense_code", row);
        return code;
    }
}

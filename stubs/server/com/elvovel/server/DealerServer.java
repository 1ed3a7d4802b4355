// Stand-in for the dealer web service (the real one cannot be had): a small working server that
// answers every call of ../shared/api.md from its data file, dealer-data.json beside it. It
// filters, orders, pages, counts and stores for real; uploads go to a temporary folder.
package com.elvovel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerServer {
    private static DealerServer running;

    private final HttpServer http;
    private final File uploads;
    private JSONObject data;
    private final Map<String, List<String>> garages = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final List<JSONObject> leads = new ArrayList<>();
    private int nextId = 1000;

    /** Starts the server once on the port, or hands back the one already running there. */
    public static synchronized DealerServer start(int port) throws IOException {
        if (running == null) {
            running = new DealerServer(port);
        }
        running.reset();
        return running;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Dealer web service stand-in on port " + running.http.getAddress().getPort());
    }

    private DealerServer(int port) throws IOException {
        uploads = Files.createTempDirectory("dealer-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "dealer-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Reloads the data file and forgets garages, push tokens, leads and uploads. */
    public synchronized void reset() {
        try (InputStream in = DealerServer.class.getResourceAsStream("/dealer-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("dealer-data.json", e);
        }
        garages.clear();
        pushTokens.clear();
        leads.clear();
    }

    /** The leads sent so far, each {"leadKey","leadData"}. */
    public synchronized List<JSONObject> getLeads() {
        return new ArrayList<>(leads);
    }

    /** The push token registered for a device, or null. */
    public synchronized String getPushToken(String udid) {
        return pushTokens.get(udid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            if (path.startsWith("images/")) {
                reply = image(path);
                type = "image/png";
            } else if (path.startsWith("uploads/")) {
                reply = Files.readAllBytes(new File(uploads, new File(path).getName()).toPath());
                type = "application/octet-stream";
            } else {
                int slash = path.lastIndexOf('/');
                if (slash < 0 || !path.substring(slash + 1).equals(data.getString("SiteKey"))) {
                    throw new Status(404, "unknown site key");
                }
                String call = path.substring(0, slash);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                boolean multipart = contentType != null && contentType.startsWith("multipart/");
                Object answer;
                synchronized (this) {
                    answer = multipart ? upload(call, contentType, body) : answer(call, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
                // One line a call answered, with the body it got; an upload prints its own, with the stored file's size.
                if (!multipart) {
                    System.out.println(call + " " + new String(body, StandardCharsets.UTF_8));
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            status = e.code;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object answer(String call, JSONObject req) throws Exception {
        JSONObject settings = data.getJSONObject("Settings");
        switch (call) {
            case "settings":
                if (req.optInt("AppVersion") < data.getInt("MinAppVersion")) {
                    return new JSONObject().put("Flash", data.getJSONObject("Flash"));
                }
                JSONObject reply = new JSONObject(settings.toString());
                JSONArray own = new JSONArray();
                for (Object id : list(settings.getJSONArray("AppDealerIds"))) {
                    own.put(dealer(((Number) id).intValue()));
                }
                reply.put("Dealers", own).remove("AppDealerIds");
                return reply.put("GarageVehicleIds", new JSONArray(garage(req.getString("UDID"))));
            case "registerPushToken":
                pushTokens.put(req.getString("UDID"), req.getString("Token"));
                return success(true);
            case "authenticate":
                for (JSONObject user : objects(data.getJSONArray("Users"))) {
                    if (user.getString("username").equals(req.optString("username"))
                            && user.getString("password").equals(req.optString("password"))) {
                        return new JSONObject().put("isAuthorized", 1);
                    }
                }
                return new JSONObject().put("isAuthorized", 0);
            case "buyFigures": {
                if (!settings.getString("ApiKey").equals(req.optString("leadKey"))) {
                    throw new Status(403, "unknown lead key");
                }
                List<JSONObject> all = objects(data.getJSONArray("BuyFigures"));
                all.sort(Comparator.comparing((JSONObject o) -> o.optString("SentDate")).reversed());
                JSONArray limit = req.getJSONObject("filter").getJSONArray("limit");
                return new JSONObject().put("BuyFiguresCount", all.size())
                        .put("BuyFigures", new JSONArray(page(all, limit.getInt(0), limit.getInt(1))));
            }
            case "buyFigureDetails":
                return new JSONObject().put("buyFigure", find(data.getJSONArray("BuyFigures"), "Id", req.getString("buyFigureId")));
            case "getWebsite/getDealerListing":
                return dealerListing(req.getJSONObject("filter"));
            case "getWebsite/getDealer":
                return dealer(req.getJSONObject("filter").getJSONObject("where").getInt("dealer_id"));
            case "websiteHelper/getValuesForSearchboxAdvanced":
                return "dealer_id".equals(req.optString("countBy")) ? dealerValues(req) : vehicleValues(req);
            case "getWebsite/getVehicleListing": {
                List<JSONObject> found = vehicles(req.getJSONObject("filter"));
                JSONArray limit = req.getJSONObject("filter").optJSONArray("limit");
                List<JSONObject> shown = limit == null ? found : page(found, limit.getInt(0), limit.getInt(1));
                JSONArray out = new JSONArray();
                for (JSONObject vehicle : shown) {
                    out.put(vehicleOut(vehicle));
                }
                return new JSONObject().put("Vehicles", out).put("VehiclesCount", found.size());
            }
            case "getWebsite/getVehicle":
                return vehicleOut(vehicle(req.getJSONObject("filter").getJSONObject("where").getJSONArray("vuid").getString(0)));
            case "getVehicleFeatures": {
                JSONObject features = vehicle(req.getString("vuid")).optJSONObject("features");
                return features != null ? features : new JSONObject();
            }
            case "addToGarage": {
                List<String> garage = garage(req.getString("UDID"));
                String vuid = req.getString("vuid");
                boolean known = findOrNull(data.getJSONArray("Vehicles"), "VUID", vuid) != null;
                if (known && !garage.contains(vuid)) {
                    garage.add(vuid);
                }
                return success(known);
            }
            case "deleteFromGarage": {
                List<String> garage = garage(req.getString("UDID"));
                boolean all = true;
                for (Object vuid : list(req.getJSONArray("vuids"))) {
                    all &= garage.remove(vuid);
                }
                return success(all);
            }
            case "getCoupons":
                return new JSONObject().put("Coupons", data.getJSONArray("Coupons"));
            case "getCoupon":
                return new JSONObject().put("Coupon", find(data.getJSONArray("Coupons"), "Id", req.getString("couponId")));
            case "getStyleIds": {
                JSONObject vin = data.getJSONObject("Vins").optJSONObject(req.getString("vin").toUpperCase(Locale.US));
                return vin != null ? new JSONObject().put("StyleIds", vin.getJSONArray("Styles")).put("Title", vin.getString("Title"))
                        : new JSONObject().put("StyleIds", new JSONArray()).put("Title", "");
            }
            case "getStyleInfo": {
                JSONObject style = data.getJSONObject("Styles").optJSONObject(String.valueOf(req.getInt("styleId")));
                if (style == null) {
                    throw new Status(404, "unknown style");
                }
                return style;
            }
            case "sendLead":
                return success(lead(req, settings));
            default:
                throw new Status(404, "unknown call " + call);
        }
    }

    private boolean lead(JSONObject req, JSONObject settings) throws JSONException {
        String key = req.optString("leadKey");
        JSONObject keys = settings.getJSONObject("LeadKeys");
        boolean known = key.equals(settings.getString("ApiKey"));
        for (Iterator<String> names = keys.keys(); names.hasNext(); ) {
            known |= keys.getString(names.next()).equals(key);
        }
        if (!known) {
            return false;
        }
        leads.add(req);
        // A buy figure lead becomes a new buy figure in the list.
        if (key.equals(settings.getString("ApiKey")) || key.equals(keys.optString("buy_figure"))) {
            JSONObject figure = new JSONObject(req.getJSONObject("leadData").toString());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            figure.put("Id", String.valueOf(nextId++)).put("SentDate", format.format(new Date()));
            data.getJSONArray("BuyFigures").put(figure);
        }
        return true;
    }

    private JSONObject upload(String call, String contentType, byte[] body) throws Exception {
        String field = call.equals("saveBuyFigureImages") ? "photo" : call.equals("saveBuyFigureVideos") ? "video" : null;
        if (field == null) {
            throw new Status(404, "unknown call " + call);
        }
        byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(marker))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + field + "\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String name = "upload-" + (nextId++) + "-" + new File(fileName.isEmpty() ? field : fileName).getName();
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(new File(uploads, name).toPath(), content);
            System.out.println(call + " " + content.length + " bytes");
            String url = "http://localhost:" + http.getAddress().getPort() + "/uploads/" + name;
            return new JSONObject().put(field.equals("photo") ? "BuyFigureImage" : "BuyFigureVideo", url);
        }
        throw new Status(400, "no " + field + " part");
    }

    private JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("Success", success);
    }

    private List<String> garage(String udid) {
        return garages.computeIfAbsent(udid, k -> new ArrayList<>());
    }

    // ---- dealers ----

    private JSONObject dealer(int id) throws Exception {
        return find(data.getJSONArray("Dealers"), "Id", id);
    }

    private List<JSONObject> matchingDealers(JSONObject where, String without) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject dealer : objects(data.getJSONArray("Dealers"))) {
            List<Object> makes = list(dealer.getJSONArray("Makes"));
            if (where.has("keyword")) {
                String keyword = where.getString("keyword").toLowerCase(Locale.US);
                boolean hit = dealer.getString("Dealer_Name").toLowerCase(Locale.US).contains(keyword)
                        || dealer.getString("Dealer_City").toLowerCase(Locale.US).contains(keyword);
                for (Object make : makes) {
                    hit |= make.toString().toLowerCase(Locale.US).contains(keyword);
                }
                if (!hit) continue;
            }
            if (where.has("NewUsed") && !list(dealer.getJSONArray("Sells")).contains(where.getString("NewUsed"))) continue;
            if (!"make".equals(without) && where.has("make") && !anyOf(where.getJSONArray("make"), makes)) continue;
            double miles = milesFromHome(dealer.getString("Dealer_Latlng"));
            if (where.has("distanceMin") && miles < where.getDouble("distanceMin")) continue;
            if (where.has("distanceMax") && miles > where.getDouble("distanceMax")) continue;
            found.add(dealer);
        }
        return found;
    }

    private JSONObject dealerListing(JSONObject filter) throws JSONException {
        List<JSONObject> found = matchingDealers(filter.optJSONObject("where") != null ? filter.getJSONObject("where") : new JSONObject(), null);
        JSONObject order = filter.optJSONObject("order");
        if (order != null) {
            Comparator<JSONObject> byName = Comparator.comparing(d -> d.optString("Dealer_Name"));
            found.sort("desc".equals(order.optString("dealer_name")) ? byName.reversed() : byName);
        }
        JSONArray limit = filter.optJSONArray("limit");
        return new JSONObject().put("Dealers", new JSONArray(limit == null ? found : page(found, limit.getInt(0), limit.getInt(1))))
                .put("DealersCount", found.size());
    }

    private JSONArray dealerValues(JSONObject req) throws JSONException {
        JSONArray out = new JSONArray();
        if ("make".equals(req.optString("field"))) {
            TreeSet<String> makes = new TreeSet<>();
            for (JSONObject dealer : matchingDealers(req.getJSONObject("filter").getJSONObject("where"), "make")) {
                for (Object make : list(dealer.getJSONArray("Makes"))) makes.add(make.toString());
            }
            for (String make : makes) out.put(new JSONObject().put("value", make));
        } else {
            for (Object step : list(data.getJSONArray("DistanceSteps"))) out.put(step.toString());
        }
        return out;
    }

    private double milesFromHome(String latLng) throws JSONException {
        String[] a = data.getString("HomePoint").split(","), b = latLng.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[0])), lat2 = Math.toRadians(Double.parseDouble(b[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    // ---- vehicles ----

    private JSONObject vehicle(String vuid) throws Exception {
        return find(data.getJSONArray("Vehicles"), "VUID", vuid);
    }

    private JSONObject vehicleOut(JSONObject vehicle) throws Exception {
        JSONObject out = new JSONObject(vehicle.toString());
        out.remove("features");
        int owners = 0;
        for (List<String> garage : garages.values()) {
            if (garage.contains(vehicle.getString("VUID"))) owners++;
        }
        out.put("AmountOfGarageOwners", owners);
        return out.put("Dealer", dealer(vehicle.getInt("dealer_id")));
    }

    private static final Map<String, String> FIELDS = new LinkedHashMap<>();
    static {
        FIELDS.put("year", "Year");
        FIELDS.put("SField_Price", "Final_Price");
        FIELDS.put("standardbody", "StandardBody");
        FIELDS.put("make", "Make");
        FIELDS.put("model", "Model");
        FIELDS.put("state", "state");
    }

    private String value(JSONObject vehicle, String field) throws Exception {
        return field.equals("state") ? dealer(vehicle.getInt("dealer_id")).getString("Dealer_State") : vehicle.getString(FIELDS.get(field));
    }

    private List<JSONObject> vehicles(JSONObject filter) throws Exception {
        JSONObject where = filter.optJSONObject("where") != null ? filter.getJSONObject("where") : new JSONObject();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : objects(data.getJSONArray("Vehicles"))) {
            if (where.has("keyword")) {
                String keyword = URLDecoder.decode(where.getString("keyword"), "UTF-8").toLowerCase(Locale.US);
                String text = (v.getString("Year") + " " + v.getString("Make") + " " + v.getString("Model") + " " + v.getString("Trim")
                        + " " + v.getString("VIN") + " " + v.getString("StockNumber")).toLowerCase(Locale.US);
                boolean all = true;
                for (String word : keyword.split("\\s+")) all &= text.contains(word);
                if (!all) continue;
            }
            if (where.has("isspecial") && v.getInt("isspecial") != where.getInt("isspecial")) continue;
            if (where.has("NewUsed") && v.getInt("NewUsed") != where.getInt("NewUsed")) continue;
            if (where.has("dealer_id") && v.getInt("dealer_id") != where.getInt("dealer_id")) continue;
            boolean ok = true;
            for (String field : new String[] {"make", "model", "standardbody", "state"}) {
                ok &= !where.has(field) || list(where.getJSONArray(field)).contains(value(v, field));
            }
            if (where.has("vuid")) ok &= list(where.getJSONArray("vuid")).contains(v.getString("VUID"));
            if (where.has("year >=")) ok &= v.getInt("Year") >= where.getInt("year >=");
            if (where.has("year <=")) ok &= v.getInt("Year") <= where.getInt("year <=");
            if (where.has("SField_Price >=")) ok &= v.getInt("Final_Price") >= where.getInt("SField_Price >=");
            if (where.has("SField_Price <=")) ok &= v.getInt("Final_Price") <= where.getInt("SField_Price <=");
            if (ok) found.add(v);
        }
        JSONArray order = filter.optJSONArray("order");
        if (order != null) {
            String[] by = order.getString(0).split(" ");
            Comparator<JSONObject> cmp = Comparator.comparingDouble(v -> v.optDouble(by[0], 0));
            found.sort(by.length > 1 && by[1].equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
        }
        return found;
    }

    /** Distinct values of the field among the matching vehicles, ascending; counted as "Value [n]". */
    private JSONArray vehicleValues(JSONObject req) throws Exception {
        String field = req.getString("field");
        boolean numeric = field.equals("year") || field.equals("SField_Price");
        TreeMap<String, Integer> counts = new TreeMap<>(numeric ? Comparator.comparingInt(Integer::parseInt) : Comparator.naturalOrder());
        for (JSONObject v : vehicles(req.getJSONObject("filter"))) {
            counts.merge(value(v, field), 1, Integer::sum);
        }
        JSONArray out = new JSONArray();
        boolean counted = req.has("countBy");
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.put(counted ? e.getKey() + " [" + e.getValue() + "]" : e.getKey());
        }
        return out;
    }

    // ---- helpers ----

    private static List<JSONObject> page(List<JSONObject> all, int offset, int count) {
        int from = Math.max(0, Math.min(offset, all.size()));
        return all.subList(from, count < 0 ? all.size() : Math.min(all.size(), from + count));
    }

    private static boolean anyOf(JSONArray wanted, List<Object> values) throws JSONException {
        for (Object w : list(wanted)) {
            if (values.contains(w)) return true;
        }
        return false;
    }

    private static List<Object> list(JSONArray array) throws JSONException {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.get(i));
        return out;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws Exception {
        JSONObject found = findOrNull(array, key, value);
        if (found == null) {
            throw new Status(404, "no " + key + " " + value);
        }
        return found;
    }

    private static JSONObject findOrNull(JSONArray array, String key, Object value) throws JSONException {
        for (JSONObject o : objects(array)) {
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    // ---- images: a plain one-colour PNG of the asked size, its colour taken from the name ----

    private static byte[] image(String path) throws IOException {
        String w = path.replaceAll(".*/w_([0-9.]+).*", "$1"), h = path.replaceAll(".*/h_([0-9.]+).*", "$1");
        int width = path.contains("/w_") ? Math.max(1, (int) Double.parseDouble(w)) : 160;
        int height = path.contains("/h_") ? Math.max(1, (int) Double.parseDouble(h)) : 120;
        int hash = path.substring(path.lastIndexOf('/') + 1).hashCode();
        byte[] rgb = {(byte) (64 + (hash & 0x7f)), (byte) (64 + ((hash >> 8) & 0x7f)), (byte) (64 + ((hash >> 16) & 0x7f))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) raw.write(rgb);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = content.length;
        png.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        png.write(t);
        png.write(content);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        long c = crc.getValue();
        png.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}

/*
 * Serves a loopback HTTP server whose state is a map of named tables of string rows, loaded from a
 * JSON seed file and then changed in place by the handlers and by the public helpers row, insert
 * and rows. A POST is routed by the last path segment to a handler registered in register;
 * exchange parses the form body, then checks the HMAC-MD5 Sign, the session's login and the AccNum
 * while holding the object's monitor, and renders the Reply as XML, or as raw bytes for
 * DownloadFile. GetRandomNumber is the only call that creates a session and sets its cookie, so it
 * has to come before AccountLogin, whose 3DES password check is keyed by that session's Random.
 * GET requests, also under the monitor, serve the H5 pages, the pay page that settles an order
 * opened by payOrder, and the qr and pos/charge helpers, whose orders and codes the QR endpoints
 * then read. Money is kept as cents in strings and shown as yuan with two decimals.
 */
package stub.cardserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the campus-card server that the card app talks to (com.lanmenix.util.HttpRequest,
 * Command, XmlParser). The real server is not to be had; this one answers every endpoint the app
 * calls, on loopback, from its own state loaded from seed.json beside it.
 *
 * Protocol: POST {address}/{Endpoint}, form body Time=..&Key=urlencoded..&Sign=..; the reply is
 * XML whose root holds Code ("1" = OK), Msg, basic fields, Table elements (one row each) and Row
 * elements (fields plus nested Tables). GetRandomNumber issues a Random and the session cookie;
 * every request's Sign is checked (HMAC-MD5 over the sorted pairs, the scheme of the encrypt
 * stand-in in stubs/encrypt), passwords are 3DES-CBC under the session's Random, and a wrong Sign
 * or password is refused with Code 0 and a Msg. GET pages on the same server: the JSON
 * h5/h5FunctionList, the H5 pages (h5/page), the third-party pay page (pay/{id}), and two
 * terminal helpers that stand in for merchants' devices: qr?Type=2|3|4|5&DeviceNum=..[&Money=cents]
 * prints a device's encrypted QR text (qr?Type=1&AccNum=.. a person's payment code, to transfer to), pos/charge?AuthCode=..&DeviceNum=..&Money=cents charges a
 * virtual-card code. SMS codes are "sent" by printing them.
 *
 * Start: see README ("card app stand-ins"); main(port, seed) binds 127.0.0.1 (port 0 = free).
 */
public class CardServer {
    /** The stand-in's own keys, the same as in stubs/encrypt/encrypt.c. */
    static final String SIGN_KEY = "card-stand-in-sign-key";
    static final String QR_KEY = "card-stand-in-qr-key";

    private final HttpServer http;
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> latestSession = new HashMap<>();   // AccNum -> session id
    private final Map<String, String> smsCodes = new HashMap<>();        // phone -> code
    private final Map<String, Map<String, String>> qrCodes = new HashMap<>();  // AuthNum -> code
    private final Map<String, Map<String, String>> orders = new HashMap<>();   // OrderNum -> order
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int serial = 1000;

    interface Endpoint {
        Reply handle(Req r) throws Exception;
    }

    static class Session {
        String id;
        String random;
        String accNum;
    }

    class Req {
        final Map<String, String> p;
        final Session s;
        final String base;   // http://host:port/prefix, for the URLs the replies hand out

        Req(Map<String, String> p, Session s, String base) {
            this.p = p;
            this.s = s;
            this.base = base;
        }

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        Map<String, String> acc() {
            return find("accounts", "AccNum", s.accNum);
        }

        /** The password field, deciphered with the session's Random, equals the account's. */
        boolean passwordOk(String field, Map<String, String> acc) {
            String plain = decryptPassword(get(field), s.random);
            return acc != null && plain != null && plain.equals(acc.get("Password"));
        }
    }

    static class Row {
        final Map<String, String> fields;
        final List<Map<String, String>> tables = new ArrayList<>();

        Row(Map<String, String> fields) {
            this.fields = fields;
        }
    }

    static class Reply {
        String code = "1";
        String msg = "";
        byte[] raw;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> tables = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();

        Reply put(String key, String value) {
            fields.put(key, value == null ? "" : value);
            return this;
        }

        Reply putAll(Map<String, String> map) {
            map.forEach(this::put);
            return this;
        }

        Reply tables(List<Map<String, String>> list) {
            tables.addAll(list);
            return this;
        }

        String xml() {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Result>\n");
            leaf(b, "Code", code);
            leaf(b, "Msg", msg);
            fields.forEach((k, v) -> leaf(b, k, v));
            for (Map<String, String> t : tables) element(b, "Table", t, null);
            for (Row row : rows) element(b, "Row", row.fields, row.tables);
            return b.append("</Result>\n").toString();
        }

        private static void element(StringBuilder b, String name, Map<String, String> map,
                                    List<Map<String, String>> inner) {
            b.append('<').append(name).append(">\n");
            map.forEach((k, v) -> leaf(b, k, v));
            if (inner != null) for (Map<String, String> t : inner) element(b, "Table", t, null);
            b.append("</").append(name).append(">\n");
        }

        private static void leaf(StringBuilder b, String name, String value) {
            String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\r", "").replace("\n", "&#10;");
            b.append('<').append(name).append('>').append(v).append("</").append(name).append(">\n");
        }
    }

    static Reply ok() {
        return new Reply();
    }

    static Reply fail(String msg) {
        Reply r = new Reply();
        r.code = "0";
        r.msg = msg;
        return r;
    }

    /** Endpoints that answer without a logged-in session. */
    private static final List<String> OPEN = Arrays.asList("GetSysParams", "GetRandomNumber", "AccountLogin",
            "GetVersionInfo", "DownloadFile", "SendMsgCode", "GetAccPhoneNum", "GetPasswordQuestion",
            "GetQuestionNew", "CheckPwdAnswer", "ResetAccPassword", "ResetPasswordBySMS", "GetLoginStatus");

    public CardServer(int port, Path seed) throws IOException {
        load(seed);
        register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts on a free loopback port with the seed beside this file. */
    public static CardServer start() throws IOException {
        return new CardServer(0, Paths.get("stubs/card-server/seed.json"));
    }

    /** The address to save as the app's server setting. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/card";
    }

    /** The live row of a table that matches the pairs (for a test to read or set the server's state). */
    public Map<String, String> row(String table, String... kv) {
        return find(table, kv);
    }

    /** Adds a row to a table (for a test to set the server's state). */
    public Map<String, String> insert(String table, String... kv) {
        return add(table, kv);
    }

    /** Ends an account's session on the server, as a login on another phone does. */
    public void endSession(String accNum) {
        latestSession.remove(accNum);
    }

    /** The last SMS code "sent" to a phone (the phone's inbox). */
    public String sms(String phone) {
        return smsCodes.get(phone);
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows of a table of the server's state that match the key-value pairs, for tests to read. */
    public synchronized List<Map<String, String>> rows(String table, String... kv) {
        return all(table, kv);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/card-server/seed.json");
        CardServer server = new CardServer(port, seed);
        System.out.println("card server stand-in: " + server.address());
    }

    // ---------------------------------------------------------------- state

    private void load(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : root.entrySet()) {
                List<Map<String, String>> rows = new ArrayList<>();
                for (JsonElement e : table.getValue().getAsJsonArray()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    e.getAsJsonObject().entrySet().forEach(f -> row.put(f.getKey(), f.getValue().getAsString()));
                    rows.add(row);
                }
                data.put(table.getKey(), rows);
            }
        }
    }

    private List<Map<String, String>> all(String table, String... kv) {
        return data.computeIfAbsent(table, k -> new ArrayList<>()).stream().filter(row -> {
            for (int i = 0; i < kv.length; i += 2) {
                if (!kv[i + 1].equals(row.get(kv[i]))) return false;
            }
            return true;
        }).collect(Collectors.toList());
    }

    private Map<String, String> find(String table, String... kv) {
        List<Map<String, String>> rows = all(table, kv);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<String, String> add(String table, String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        data.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
        return row;
    }

    private Map<String, String> sys() {
        return data.get("sys").get(0);
    }

    private String next() {
        return String.valueOf(++serial);
    }

    static Map<String, String> pick(Map<String, String> from, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) {
            String v = from == null ? null : from.get(k);
            out.put(k, v == null ? "" : v);
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String yuan(long cents) {
        return new BigDecimal(cents).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** Yuan text to cents; -1 when it is no positive amount. */
    static long cents(String yuan) {
        try {
            long c = new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
            return c > 0 ? c : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A 1-based page of a list; a begin of 0 counts as 1. */
    static <T> List<T> page(List<T> list, String begin, String count) {
        int from = Math.max(1, parse(begin, 1)) - 1;
        int to = Math.min(list.size(), from + Math.max(0, parse(count, 10)));
        return from >= to ? new ArrayList<>() : new ArrayList<>(list.subList(from, to));
    }

    static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private Map<String, String> account(String usrNumber) {
        Map<String, String> acc = find("accounts", "UsrNumber", usrNumber);
        return acc != null ? acc : find("accounts", "Phone", usrNumber);
    }

    private Map<String, String> ep(String epid) {
        return find("eps", "EPID", epid);
    }

    private List<Map<String, String>> cardsOf(String accNum, String epid) {
        return epid.isEmpty() || epid.equals("0") ? all("cards", "AccNum", accNum)
                : all("cards", "AccNum", accNum, "EPID", epid);
    }

    private Map<String, String> cardOf(String accNum, String cardAccNum) {
        return find("cards", "AccNum", accNum, "CardAccNum", cardAccNum);
    }

    /** The wallets on an account's cards in an EP ("0" = all), those with flag "1" when flag is given. */
    private List<Map<String, String>> walletsOf(String accNum, String epid, String flag) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> card : cardsOf(accNum, epid)) {
            for (Map<String, String> w : all("wallets", "CardAccNum", card.get("CardAccNum"))) {
                if (flag == null || "1".equals(w.get(flag))) out.add(w);
            }
        }
        return out;
    }

    private Map<String, String> walletRow(Map<String, String> w) {
        Map<String, String> card = find("cards", "CardAccNum", w.get("CardAccNum"));
        Map<String, String> row = pick(w, "WalletNum", "CardAccNum", "WalletName");
        row.put("CardName", card.get("CardName"));
        row.put("WalletMoney", yuan(Long.parseLong(w.get("Cents"))));
        row.put("Unit", ep(card.get("EPID")).get("Unit"));
        return row;
    }

    private List<Map<String, String>> walletRows(List<Map<String, String>> wallets) {
        return wallets.stream().map(this::walletRow).collect(Collectors.toList());
    }

    /** The wallet a payment from this card takes: the given wallet number, else the card's first. */
    private Map<String, String> payWallet(Map<String, String> card, String walletNum) {
        if (card == null || !"1".equals(card.get("CardStatusNum"))) return null;
        Map<String, String> w = find("wallets", "CardAccNum", card.get("CardAccNum"), "WalletNum", walletNum);
        return w != null ? w : find("wallets", "CardAccNum", card.get("CardAccNum"));
    }

    /** Books signed cents on a wallet and writes the deal record. */
    private Map<String, String> deal(Map<String, String> wallet, String feeCategory, String typeNum, String typeName,
                                     long signedCents, String... extra) {
        long balance = Long.parseLong(wallet.get("Cents")) + signedCents;
        wallet.put("Cents", String.valueOf(balance));
        Map<String, String> d = add("deals", "PayRecNum", next(), "CardAccNum", wallet.get("CardAccNum"),
                "WalletNum", wallet.get("WalletNum"), "Time", now(), "FeeCategory", feeCategory, "TypeNum", typeNum,
                "TypeName", typeName, "Cents", String.valueOf(signedCents), "BalanceCents", String.valueOf(balance));
        for (int i = 0; i < extra.length; i += 2) d.put(extra[i], extra[i + 1]);
        return d;
    }

    private void optRec(String accNum, Map<String, String> card, String typeName, String place) {
        Map<String, String> ep = card == null ? null : ep(card.get("EPID"));
        add("optRecs", "AccNum", accNum, "Time", now(), "CardName", card == null ? "" : card.get("CardName"),
                "TypeName", typeName, "OptPlace", place, "EPName", ep == null ? "" : ep.get("EPName"));
    }

    private boolean inPackage(String accNum, String epid) {
        return find("package", "AccNum", accNum, "EPID", epid) != null;
    }

    private String code6() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    private boolean checkSms(String phone, String code) {
        String issued = smsCodes.get(phone);
        if (issued == null || !issued.equals(code)) return false;
        smsCodes.remove(phone);
        return true;
    }

    /** Business pricing of an amount: NeedMoney, Discount, ManagerFee, RealMoney (cents). */
    private long[] price(Map<String, String> business, long need) {
        long discount = need * parse(business.get("DiscountPercent"), 0) / 100;
        long fee = parse(business.get("ManagerFeeCents"), 0);
        return new long[]{need, discount, fee, need - discount + fee};
    }

    /** Settles a payment; null when done, else the refusal. */
    private String pay(Map<String, String> wallet, Map<String, String> device, long[] price, String typeName) {
        if (wallet == null) return "卡片不可用";
        if (Long.parseLong(wallet.get("Cents")) < price[3]) return "余额不足";
        Map<String, String> business = find("businesses", "BusinessId", device.get("BusinessId"));
        deal(wallet, "1", "1", typeName, -price[3], "DeviceName", device.get("DeviceName"),
                "BusinessName", business.get("BusinessName"));
        return null;
    }

    static Reply priced(long[] price) {
        return ok().put("NeedMoney", yuan(price[0])).put("Discount", yuan(price[1]))
                .put("ManagerFee", yuan(price[2])).put("RealMoney", yuan(price[3]));
    }

    // ---------------------------------------------------------------- ciphers

    static String sign(Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("Sign");
        String msg = sorted.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return hex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02X", x & 0xff));
        return b.toString();
    }

    static byte[] fit(String s, int n) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), n);
    }

    /** A password as the app sends it: 3DES-CBC, key = Random (+16 zeros when 8 long), IV 12347890. */
    static String decryptPassword(String text, String sessionRandom) {
        if (sessionRandom == null) return null;
        String key = sessionRandom.length() == 8 ? sessionRandom + "0000000000000000" : sessionRandom;
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fit(key, 24), "DESede"),
                    new IvParameterSpec(fit("12347890", 8)));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The QR cipher of the encrypt stand-in, keyed from the school's ClientID as VirtualCard and Scan do. */
    private String qrEncrypt(String text) throws Exception {
        int clientId = Integer.parseInt(sys().get("ClientID"));
        String seed = QR_KEY + ":" + ((clientId >> 8) & 0xffff) + ":" + (clientId & 0xff);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
        byte[] key = Arrays.copyOf(md5, 24);
        System.arraycopy(md5, 0, key, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return hex(c.doFinal(text.getBytes("GB2312")));
    }

    /** A plain one-colour PNG as Base64, for card faces and business photos. */
    static String picture(String rgb) {
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, 160, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (ex.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    get(ex, path);
                }
                return;
            }
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Reply reply;
            Session session;
            synchronized (this) {
                session = session(ex.getRequestHeaders().getFirst("Cookie"), name.equals("GetRandomNumber"));
                String accNum = params.get("AccNum");
                if (!sign(params).equals(params.get("Sign"))) {
                    reply = fail("签名错误");
                } else if (!OPEN.contains(name) && session.accNum == null) {
                    reply = fail("登录已失效，请重新登录");
                } else if (accNum != null && !OPEN.contains(name) && !name.equals("GetAccPhoto")
                        && !accNum.equals(session.accNum)) {
                    reply = fail("账号与登录不符");
                } else {
                    reply = endpoint.handle(new Req(params, session, "http://"
                            + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/'))));
                }
            }
            if (name.equals("GetRandomNumber")) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
            }
            if (name.equals("DownloadFile")) {
                if (reply.raw == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", reply.raw);
            } else {
                send(ex, 200, "text/xml; charset=utf-8", reply.xml().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = pair.substring(eq + 1);
            // The Sign value is sent as it is; every other value is URL-encoded.
            params.put(key, key.equals("Sign") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private Session session(String cookie, boolean create) {
        String id = null;
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) id = kv[1];
            }
        }
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            s = new Session();
            if (create) {
                byte[] b = new byte[12];
                random.nextBytes(b);
                s.id = hex(b);
                sessions.put(s.id, s);
            }
        }
        return s;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new LinkedHashMap<>() : form(q);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** GET: the H5 function list (JSON), H5 pages, the pay page and the terminal helpers. */
    private void get(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = query(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host")
                + path.replaceAll("/(h5|pay|qr|pos)(/.*)?$", "");
        if (path.endsWith("/h5/h5FunctionList")) {
            Map<String, String> acc = find("accounts", "AccNum", q.getOrDefault("AccNum", ""));
            String json;
            if (acc == null || !acc.get("PersonID").equals(q.get("PerCode"))) {
                json = "{\"code\":0,\"data\":\"\",\"msg\":\"账号信息不符\"}";
            } else {
                String url = base + "/h5/page?JumpMod=" + enc(q.getOrDefault("JumpMod", "")) + "&AccNum="
                        + acc.get("AccNum") + "&Epid=" + enc(q.getOrDefault("Epid", "0"));
                json = "{\"code\":1,\"data\":\"" + url + "\",\"msg\":\"\"}";
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/h5/page")) {
            send(ex, 200, "text/html; charset=utf-8", h5Page(q).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches(".*/pay/\\d+(/done)?")) {
            payPage(ex, path, base, q);
        } else if (path.endsWith("/qr")) {
            send(ex, 200, "text/plain; charset=utf-8", deviceCode(q).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/pos/charge")) {
            send(ex, 200, "text/plain; charset=utf-8", charge(q).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static final Map<String, String> H5_TITLES = Map.of("1", "缴费", "2", "活动", "3", "热水",
            "4", "人脸采集", "5", "热水", "bill", "账单", "finance", "理财");

    /** An H5 page: the function's title, the account's wallets and its latest deals. */
    private String h5Page(Map<String, String> q) {
        String mod = q.containsKey("Type") ? q.get("Type") : q.getOrDefault("JumpMod", "");
        Map<String, String> acc = find("accounts", "AccNum", q.getOrDefault("AccNum", ""));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(html(H5_TITLES.getOrDefault(mod, mod))).append("</title></head><body><h3>")
                .append(html(H5_TITLES.getOrDefault(mod, mod))).append("</h3>");
        if (acc == null) return b.append("<p>账号不存在</p></body></html>").toString();
        b.append("<p>").append(html(acc.get("AccName"))).append("</p><ul>");
        for (Map<String, String> w : walletRows(walletsOf(acc.get("AccNum"), "0", null))) {
            b.append("<li>").append(html(w.get("CardName"))).append(' ').append(html(w.get("WalletName")))
                    .append(": ").append(w.get("WalletMoney")).append("</li>");
        }
        b.append("</ul><table>");
        for (Map<String, String> d : dealsOf(acc.get("AccNum"), "0", "0", "0", "-1").stream().limit(10)
                .collect(Collectors.toList())) {
            b.append("<tr><td>").append(d.get("Time")).append("</td><td>").append(html(d.get("TypeName")))
                    .append("</td><td>").append(yuan(Long.parseLong(d.get("Cents")))).append("</td></tr>");
        }
        return b.append("</table><a href=\"com.lanmenix.h5call://?paramjson=")
                .append(enc("{\"action\":\"closeWin\"}")).append("\">关闭</a></body></html>").toString();
    }

    /** The third-party pay page of an order from lanmenixPayByOtherType / GetOtherPayUrl. */
    private void payPage(HttpExchange ex, String path, String base, Map<String, String> q) throws IOException {
        String id = path.replaceAll(".*/pay/(\\d+).*", "$1");
        Map<String, String> order = orders.get("pay" + id);
        if (order == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (!path.endsWith("/done")) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                    + "<p>充值 " + yuan(Long.parseLong(order.get("Cents"))) + " 元</p>"
                    + "<a href=\"" + base + "/pay/" + id + "/done?ok=1\">确认支付</a> "
                    + "<a href=\"" + base + "/pay/" + id + "/done?ok=0\">取消</a></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String status = "TRADE_CLOSED";
        if ("1".equals(q.get("ok")) && order.get("Status").equals("1")) {
            Map<String, String> wallet = find("wallets", "CardAccNum", order.get("CardAccNum"),
                    "WalletNum", order.get("WalletNum"));
            deal(wallet, "2", "11", "第三方充值", Long.parseLong(order.get("Cents")),
                    "TransInterfaceType", "第三方支付");
            order.put("Status", "2");
            status = "TRADE_SUCCESS";
        } else if (order.get("Status").equals("2")) {
            status = "TRADE_SUCCESS";
        }
        String target = order.get("Url").isEmpty() ? "callback://lanmenixPayCallBack" : order.get("Url");
        ex.getResponseHeaders().set("Location", target + "?trade_status=" + status);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** A device's QR text, encrypted as the app's Scan decrypts it. Type 3 with Money opens an order. */
    private String deviceCode(Map<String, String> q) throws Exception {
        Map<String, String> device = find("devices", "DeviceNum", q.getOrDefault("DeviceNum", ""));
        String type = q.getOrDefault("Type", "2");
        int clientId = Integer.parseInt(sys().get("ClientID"));
        Map<String, String> acc = find("accounts", "AccNum", q.getOrDefault("AccNum", ""));
        if (type.equals("1") && acc != null) {
            // Type 1: a person's payment code, as their VirtualCard shows it; a payer scans it to transfer.
            Map<String, String> card = find("cards", "CardAccNum", acc.get("CardAccNum"));
            String auth = String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
            return qrEncrypt(String.join(",", "10", "1", String.valueOf(clientId & 0xff),
                    String.valueOf((clientId >> 8) & 0xffff), acc.get("AccNum"), acc.get("CardNo"), acc.get("AccName"),
                    acc.get("PersonID"), auth, card.get("CardAccNum"), String.valueOf(System.currentTimeMillis() / 1000),
                    card.get("EPID")));
        }
        if (device == null) return "no such device";
        String head = "20," + type + "," + (clientId & 0xff) + "," + ((clientId >> 8) & 0xffff) + ",";
        String dev = device.get("DeviceNum");
        String biz = device.get("BusinessId");
        String text;
        if (type.equals("2")) {
            text = head + dev + ",0," + biz + ",0," + next();
        } else if (type.equals("3")) {
            long money = parse(q.getOrDefault("Money", "0"), 0);
            if (money <= 0) return "no amount";
            String orderNum = "0";
            if (!"1".equals(q.get("Offline"))) {
                orderNum = next();
                Map<String, String> order = new LinkedHashMap<>(Map.of("DeviceNum", dev, "Cents",
                        String.valueOf(money), "Status", "1"));
                orders.put(orderNum, order);
            }
            text = head + orderNum + "," + money + "," + dev + ",0," + biz + ",0," + next() + ",1";
        } else {
            text = head + dev + ",1," + System.currentTimeMillis() / 1000;
        }
        return qrEncrypt(text);
    }

    /** A merchant terminal charges a virtual-card code (GetQRCode); GetOrderByCode then reports it. */
    private String charge(Map<String, String> q) {
        Map<String, String> code = qrCodes.get(q.getOrDefault("AuthCode", ""));
        Map<String, String> device = find("devices", "DeviceNum", q.getOrDefault("DeviceNum", ""));
        long money = parse(q.getOrDefault("Money", "0"), 0);
        if (code == null || device == null || money <= 0) return "refused";
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(code.get("Issued"));
        Map<String, String> business = find("businesses", "BusinessId", device.get("BusinessId"));
        long[] price = price(business, money);
        Map<String, String> card = cardOf(code.get("AccNum"), code.get("CardAccNum"));
        String refused = age > parse(sys().get("QRValid"), 60) ? "二维码已过期"
                : pay(payWallet(card, "1"), device, price, "扫码消费");
        Map<String, String> order = new LinkedHashMap<>(priced(price).fields);
        order.put("Status", refused == null ? "2" : "3");
        orders.put("code" + q.get("AuthCode"), order);
        return refused == null ? "paid" : refused;
    }

    // ---------------------------------------------------------------- endpoints

    private void on(String name, Endpoint e) {
        endpoints.put(name, e);
    }

    private List<Map<String, String>> dealsOf(String accNum, String cardAccNum, String epid, String walletNum,
                                              String typeNum) {
        List<String> cards = cardsOf(accNum, epid).stream().map(c -> c.get("CardAccNum"))
                .filter(c -> cardAccNum.equals("0") || cardAccNum.isEmpty() || c.equals(cardAccNum))
                .collect(Collectors.toList());
        Map<String, String> categories = Map.of("-2", "1", "-3", "2", "-4", "3", "-5", "4");
        return all("deals").stream().filter(d -> cards.contains(d.get("CardAccNum")))
                .filter(d -> walletNum.equals("0") || walletNum.isEmpty() || walletNum.equals(d.get("WalletNum")))
                .filter(d -> typeNum.equals("-1") || typeNum.isEmpty()
                        || (categories.containsKey(typeNum) ? categories.get(typeNum).equals(d.get("FeeCategory"))
                        : typeNum.equals(d.get("TypeNum"))))
                .sorted(Comparator.comparing((Map<String, String> d) -> d.get("Time")).reversed())
                .collect(Collectors.toList());
    }

    private String epNameOfCard(String cardAccNum) {
        return ep(find("cards", "CardAccNum", cardAccNum).get("EPID")).get("EPName");
    }

    private Reply wallets(List<Map<String, String>> wallets, String none) {
        return wallets.isEmpty() ? fail(none) : ok().tables(walletRows(wallets));
    }

    private Reply authority(Req r, String kind) {
        if (!inPackage(r.s.accNum, r.get("EPID"))) return fail("未开通该卡");
        List<Map<String, String>> list = all("authorities", "EPID", r.get("EPID"), "Kind", kind);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> a : page(list, r.get("BeginRecNum"), r.get("Count"))) {
            Map<String, String> row = new LinkedHashMap<>(a);
            row.remove("Kind");
            rows.add(row);
        }
        return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
    }

    private Reply eps(Req r, String keywords) {
        List<Map<String, String>> list = all("eps").stream().filter(e -> !inPackage(r.s.accNum, e.get("EPID")))
                .filter(e -> e.get("EPName").contains(keywords)).collect(Collectors.toList());
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> e : page(list, r.get("BeginRecNum"), r.get("Count"))) {
            rows.add(pick(e, "EPID", "EPName", "PicVersion"));
        }
        return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
    }

    private Reply setPassword(Map<String, String> acc, Req r, String field) {
        String plain = decryptPassword(r.get(field), r.s.random);
        if (plain == null || plain.isEmpty()) return fail("新密码无效");
        acc.put("Password", plain);
        acc.put("IsDefaultPWD", "0");
        return ok();
    }

    private Reply accountDetail(Map<String, String> acc) {
        return ok().putAll(pick(acc, "AccNum", "AccName", "AccDepName", "Sex", "PersonID", "AccType", "OpenDate",
                "DisableDate", "Phone", "Email", "QQ", "IDType", "IDNo"));
    }

    private Reply dealDetail(Req r) {
        Map<String, String> d = find("deals", "PayRecNum", r.get("PayRecNum"));
        if (d == null || cardOf(r.s.accNum, d.get("CardAccNum")) == null) return fail("记录不存在");
        Map<String, String> w = find("wallets", "CardAccNum", d.get("CardAccNum"), "WalletNum", d.get("WalletNum"));
        return ok().putAll(pick(d, "PayRecNum", "TypeName", "DeviceName", "BusinessName", "BankName", "BankCardNum",
                        "TransInterfaceType", "BatchNum", "Status", "AccName"))
                .put("Money", yuan(Long.parseLong(d.get("Cents")))).put("WalletName", w.get("WalletName"))
                .put("WalletMoney", yuan(Long.parseLong(d.get("BalanceCents"))))
                .put("EPName", epNameOfCard(d.get("CardAccNum")));
    }

    /** An order opened for a third-party recharge; its Url is the pay page on this server. */
    private Reply payOrder(Req r) {
        Map<String, String> card = cardOf(r.s.accNum, r.get("CardAccNum"));
        Map<String, String> wallet = card == null ? null
                : find("wallets", "CardAccNum", card.get("CardAccNum"), "WalletNum", r.get("InEWalletNum"));
        long money = cents(r.get("MonTrans"));
        if (wallet == null || !"1".equals(wallet.get("CanIn"))) return fail("钱包不可充值");
        if (money < 0) return fail("金额错误");
        String id = next();
        orders.put("pay" + id, new LinkedHashMap<>(Map.of("CardAccNum", card.get("CardAccNum"),
                "WalletNum", wallet.get("WalletNum"), "Cents", String.valueOf(money), "Status", "1",
                "Url", r.get("Url"))));
        return ok().put("Url", r.base + "/pay/" + id);
    }

    private void register() {
        on("GetSysParams", r -> ok().putAll(pick(sys(), "OnlyPhoneNum", "MsgCode", "LoginStatusTime", "IsSMSEnable",
                "Version", "IsSCP")));
        on("GetRandomNumber", r -> {
            r.s.random = String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
            return ok().put("Random", r.s.random);
        });
        on("AccountLogin", r -> {
            Map<String, String> acc = account(r.get("UsrNumber"));
            if (acc == null) return fail("账号不存在");
            if (r.s.random == null) return fail("请先获取随机数");
            if (!r.passwordOk("Password", acc)) return fail("密码错误");
            if (r.get("LoginType").equals("3") && !checkSms(acc.get("Phone"), r.get("MsgCode"))) {
                return fail("验证码错误");
            }
            r.s.accNum = acc.get("AccNum");
            latestSession.put(r.s.accNum, r.s.id);
            Map<String, String> def = find("package", "AccNum", r.s.accNum, "IsDefault", "1");
            Map<String, String> ep = ep(def != null ? def.get("EPID") : "1");
            optRec(r.s.accNum, find("cards", "CardAccNum", acc.get("CardAccNum")), "登录", r.get("DeviceModel"));
            return ok().putAll(pick(acc, "AccNum", "CardAccNum", "ClientID", "CardNo"))
                    .putAll(pick(ep, "EPID", "EPName", "Unit"));
        });
        on("GetLoginStatus", r -> {
            boolean valid = r.get("AccNum").equals(r.s.accNum) && Objects.equals(r.s.id, latestSession.get(r.s.accNum));
            return ok().put("Status", valid ? "1" : "0");
        });
        on("Logout", r -> {
            latestSession.remove(r.s.accNum);
            r.s.accNum = null;
            return ok();
        });
        on("GetVersionInfo", r -> {
            Map<String, String> file = find("files", "FileID", sys().get("AppFileID"));
            return ok().putAll(pick(sys(), "Version", "ForceVersion")).put("FileID", file.get("FileID"))
                    .put("FileSize", String.valueOf(file.get("Text").getBytes(StandardCharsets.UTF_8).length));
        });
        on("DownloadFile", r -> {
            Map<String, String> file = find("files", "FileID", r.get("FileID"));
            Reply reply = file == null ? fail("文件不存在") : ok();
            if (file != null) reply.raw = file.get("Text").getBytes(StandardCharsets.UTF_8);
            return reply;
        });
        on("SendMsgCode", r -> {
            Map<String, String> acc = account(r.get("PhoneNum"));
            if (acc == null || acc.get("Phone").isEmpty()) return fail("手机号未登记");
            String code = code6();
            smsCodes.put(acc.get("Phone"), code);
            System.out.println("card server stand-in: SMS to " + acc.get("Phone") + ": " + code);
            return ok();
        });
        on("GetAccPhoneNum", r -> {
            Map<String, String> acc = account(r.get("UsrNumber"));
            return acc == null || acc.get("Phone").isEmpty() ? fail("未登记手机号") : ok().put("Phone", acc.get("Phone"));
        });
        Endpoint questions = r -> ok().tables(all("questions"));
        on("GetPasswordQuestion", questions);
        on("GetQuestionNew", questions);
        on("CheckPwdAnswer", r -> {
            Map<String, String> acc = account(r.get("UsrNumber"));
            boolean right = acc != null && !acc.get("QuestionID").isEmpty()
                    && acc.get("QuestionID").equals(r.get("QuestionID")) && acc.get("Answer").equals(r.get("Answer"));
            return right ? ok() : fail("密保答案错误");
        });
        on("ResetAccPassword", r -> {
            Map<String, String> acc = account(r.get("UsrNumber"));
            boolean right = acc != null && !acc.get("QuestionID").isEmpty()
                    && acc.get("QuestionID").equals(r.get("QuestionID")) && acc.get("Answer").equals(r.get("Answer"));
            return right ? setPassword(acc, r, "NewPassword") : fail("密保答案错误");
        });
        on("ResetPasswordBySMS", r -> {
            Map<String, String> acc = account(r.get("UsrNumber"));
            if (acc == null || !checkSms(acc.get("Phone"), r.get("SMSCode"))) return fail("验证码错误");
            return setPassword(acc, r, "NewPassword");
        });
        on("ModifyAccPassword", r -> r.passwordOk("OldPassword", r.acc()) ? setPassword(r.acc(), r, "NewPassword")
                : fail("原密码错误"));
        on("CheckPassword", r -> r.passwordOk("Password", r.acc()) ? ok() : fail("密码错误"));
        on("PasswordProtect", r -> {
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            if (find("questions", "QuestionID", r.get("QuestionID")) == null) return fail("问题不存在");
            if (r.get("Answer").isEmpty()) return fail("请输入答案");
            r.acc().put("QuestionID", r.get("QuestionID"));
            r.acc().put("Answer", r.get("Answer"));
            return ok();
        });
        on("GetAccInfo", r -> accountDetail(r.acc()).putAll(pick(r.acc(), "IsDefaultPWD", "WaterType",
                        "ConductMoney", "ClientID", "CardAccNum", "CardNo"))
                .put("QuestionSetted", !r.acc().get("QuestionID").isEmpty() ? "1"
                        : "1".equals(r.acc().get("QuestionRequired")) ? "2" : "0"));
        on("AccountInfoSweptCheck", r -> {
            if (!r.acc().get("IDNo").equals(r.get("MainSweptIdNo"))) return fail("身份信息不符");
            Map<String, String> other = find("accounts", "IDNo", r.get("BeSweptIdNo"));
            return other == null ? fail("未找到该身份证号的账户") : accountDetail(other);
        });
        on("GetAccPhoto", r -> {
            Map<String, String> acc = find("accounts", "AccNum", r.get("AccNum"));
            return acc == null ? fail("账号不存在") : ok().put("Photo", acc.get("Photo"));
        });
        on("UploadAccPhoto", r -> {
            if (r.get("Photo").isEmpty()) return fail("照片为空");
            r.acc().put("Photo", r.get("Photo").replaceAll("\\s", ""));
            return ok();
        });
        on("GetCardPackageInfo", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> p : all("package", "AccNum", r.s.accNum)) {
                Map<String, String> row = pick(p, "EPID", "IsSelf", "IsDefault");
                row.putAll(pick(ep(p.get("EPID")), "EPName", "PicVersion"));
                rows.add(row);
            }
            return ok().tables(rows);
        });
        on("GetCardPic", r -> {
            Map<String, String> ep = ep(r.get("EPID"));
            return ep == null ? fail("卡片不存在") : ok().put("EPID", ep.get("EPID")).put("Pic", picture(ep.get("Color")))
                    .put("PicVersion", ep.get("PicVersion"));
        });
        on("GetBusinessPhoto", r -> {
            Map<String, String> b = find("businesses", "BusinessId", r.get("BusinessNum"));
            return b == null ? fail("商户不存在") : ok().put("BusinessNum", b.get("BusinessId"))
                    .put("Photo", picture(b.get("Color"))).put("PhotoVersion", b.get("PhotoVersion"));
        });
        on("SetDefault", r -> {
            if (!inPackage(r.s.accNum, r.get("EPID"))) return fail("未开通该卡");
            for (Map<String, String> p : all("package", "AccNum", r.s.accNum)) {
                p.put("IsDefault", p.get("EPID").equals(r.get("EPID")) ? "1" : "0");
            }
            return ok();
        });
        on("GetEPs", r -> eps(r, ""));
        on("SearchEPs", r -> eps(r, r.get("Keywords")));
        on("ApplyForCard", r -> {
            Map<String, String> ep = ep(r.get("EPID"));
            if (ep == null) return fail("卡片不存在");
            Map<String, String> member = find("package", "AccNum", r.s.accNum, "EPID", ep.get("EPID"));
            if (r.get("Opt").equals("3")) {
                if (member == null) return fail("未开通该卡");
                if (member.get("IsSelf").equals("1")) return fail("本人卡不能删除");
                data.get("package").remove(member);
                add("auditing", "AccNum", r.s.accNum, "EPID", ep.get("EPID"), "OptTime", now(), "Opt", "3",
                        "Auditing", "1", "Reason", "");
                return ok().put("IsAuto", "1");
            }
            if (member != null) return fail("已开通该卡");
            if (find("auditing", "AccNum", r.s.accNum, "EPID", ep.get("EPID"), "Auditing", "0") != null) {
                return fail("申请正在审核中");
            }
            boolean auto = ep.get("IsAuto").equals("1");
            if (auto) add("package", "AccNum", r.s.accNum, "EPID", ep.get("EPID"), "IsSelf", "0", "IsDefault", "0");
            add("auditing", "AccNum", r.s.accNum, "EPID", ep.get("EPID"), "OptTime", now(), "Opt", "1",
                    "Auditing", auto ? "1" : "0", "Reason", "");
            return ok().put("IsAuto", auto ? "1" : "0");
        });
        on("GetAuditingRecord", r -> {
            List<Map<String, String>> list = all("auditing", "AccNum", r.s.accNum);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> a : page(list, r.get("BeginRecNum"), r.get("Count"))) {
                Map<String, String> row = pick(a, "EPID", "OptTime", "Opt", "Auditing", "Reason");
                row.putAll(pick(ep(a.get("EPID")), "EPName", "PicVersion"));
                rows.add(row);
            }
            return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
        });
        on("GetConsumeAuthority", r -> authority(r, "consume"));
        on("GetDoorAuthority", r -> authority(r, "door"));
        on("GetAccCardInfo", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> c : cardsOf(r.s.accNum, "0")) {
                Map<String, String> row = pick(c, "CardAccNum", "CardName", "MainOrVice", "CardType", "CardStatusNum");
                row.put("CardStatus", c.get("CardStatusNum").equals("1") ? "正常" : "挂失");
                rows.add(row);
            }
            return ok().tables(rows);
        });
        on("ReportLost", r -> {
            Map<String, String> card = cardOf(r.s.accNum, r.get("CardAccNum"));
            if (card == null) return fail("卡片不存在");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            boolean lost = r.get("OptType").equals("1");
            card.put("CardStatusNum", lost ? "2" : "1");
            optRec(r.s.accNum, card, lost ? "挂失" : "解挂", "手机");
            return ok();
        });
        on("GetCardPickNotice", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> c : cardsOf(r.s.accNum, "0")) {
                for (Map<String, String> n : all("pickNotices", "CardAccNum", c.get("CardAccNum"))) {
                    Map<String, String> row = pick(n, "Time", "LocationName", "OptName");
                    row.put("CardName", c.get("CardName"));
                    row.put("PersonID", r.acc().get("PersonID"));
                    rows.add(row);
                }
            }
            return rows.isEmpty() ? fail("暂无拾卡信息") : ok().tables(rows);
        });
        on("GetOptRec", r -> {
            List<Map<String, String>> list = all("optRecs", "AccNum", r.s.accNum);
            list.sort(Comparator.comparing((Map<String, String> o) -> o.get("Time")).reversed());
            int begin = parse(r.get("BeginRecNum"), 0);
            int end = parse(r.get("EndRecNum"), 0);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> o : page(list, String.valueOf(begin), String.valueOf(end - begin + 1))) {
                if (begin > 0) rows.add(pick(o, "Time", "CardName", "TypeName", "OptPlace", "EPName"));
            }
            return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
        });
        on("GetNotice", r -> {
            List<Map<String, String>> list = all("notices");
            list.sort(Comparator.comparing((Map<String, String> n) -> n.get("OptTime")).reversed());
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> n : page(list, r.get("BeginRecNum"), r.get("Count"))) {
                Map<String, String> row = new LinkedHashMap<>(n);
                row.put("HasAffix", all("affixes", "NewsNum", n.get("NewsNum")).isEmpty() ? "0" : "1");
                rows.add(row);
            }
            return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
        });
        on("GetBroadcastAffix", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> a : all("affixes", "NewsNum", r.get("BroadcastNum"))) {
                Map<String, String> file = find("files", "FileID", a.get("FileID"));
                Map<String, String> row = pick(a, "AffixName", "FileID");
                row.put("AffixLength", String.valueOf(file.get("Text").getBytes(StandardCharsets.UTF_8).length));
                rows.add(row);
            }
            return rows.isEmpty() ? fail("无附件") : ok().tables(rows);
        });
        on("GetAdvice", r -> {
            List<Map<String, String>> list = all("advice", "AccNum", r.s.accNum);
            list.sort(Comparator.comparing((Map<String, String> a) -> a.get("OptTime")).reversed());
            if (list.isEmpty()) return fail("暂无建议");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> a : page(list, r.get("BeginRecNum"), r.get("Count"))) {
                Map<String, String> row = pick(a, "NewsNum", "Title", "Content", "OptTime", "Status", "Answer",
                        "AnswerTime");
                row.put("PicCount", String.valueOf(all("advicePics", "NewsNum", a.get("NewsNum")).size()));
                rows.add(row);
            }
            return ok().put("AllRecSum", String.valueOf(list.size())).tables(rows);
        });
        on("getNewsPic", r -> {
            if (find("advice", "AccNum", r.s.accNum, "NewsNum", r.get("NewsNum")) == null) return fail("建议不存在");
            return ok().tables(all("advicePics", "NewsNum", r.get("NewsNum")));
        });
        on("CommitAdvice", r -> {
            if (r.get("Title").isEmpty() || r.get("Content").isEmpty()) return fail("请填写标题和内容");
            String num = next();
            add("advice", "NewsNum", num, "AccNum", r.s.accNum, "Title", r.get("Title"), "Content", r.get("Content"),
                    "OptTime", now(), "Status", "2", "Answer", "", "AnswerTime", "");
            if (!r.get("Pic").isEmpty()) {
                for (JsonElement e : JsonParser.parseString(r.get("Pic")).getAsJsonArray()) {
                    add("advicePics", "NewsNum", num, "PicId", next(),
                            "Pic", e.getAsJsonObject().get("Pic").getAsString().replaceAll("\\s", ""));
                }
            }
            return ok();
        });
        on("GetH5Url", r -> {
            String type = r.get("Type");
            if (!H5_TITLES.containsKey(type)) return fail("不支持的功能");
            return ok().put("Url", r.base + "/h5/page?Type=" + type + "&AccNum=" + r.s.accNum);
        });
        on("GetWalletMoney", r -> wallets(walletsOf(r.s.accNum, r.get("EPID"), null), "暂无钱包"));
        on("GetBankTransferWallet", r -> {
            Map<String, String> ep = ep(r.get("EPID"));
            List<Map<String, String>> list = walletsOf(r.s.accNum, r.get("EPID"), "CanIn");
            return ep == null || list.isEmpty() ? fail("暂无可充值钱包")
                    : ok().put("UseCashier", ep.get("UseCashier")).tables(walletRows(list));
        });
        on("GetTransferOutWallet", r -> wallets(walletsOf(r.s.accNum, r.get("EPID"), "CanOut"), "暂无可转出钱包"));
        on("GetTransferInWallet", r -> wallets(walletsOf(r.s.accNum, r.get("EPID"), "CanIn").stream()
                .filter(w -> !w.get("WalletNum").equals(r.get("WalletNum"))).collect(Collectors.toList()), "暂无可转入钱包"));
        on("GetQRTransferWallet", r -> wallets(walletsOf(r.s.accNum, r.get("EPID"), "CanOut"), "暂无可转出钱包"));
        on("WalletTransfer", r -> {
            Map<String, String> out = find("wallets", "CardAccNum", r.get("OutCardAccNum"), "WalletNum", r.get("OutEWalletNum"));
            Map<String, String> in = find("wallets", "CardAccNum", r.get("InCardAccNum"), "WalletNum", r.get("InEWalletNum"));
            long money = cents(r.get("MonTrans"));
            if (out == null || in == null || out == in || cardOf(r.s.accNum, r.get("OutCardAccNum")) == null
                    || cardOf(r.s.accNum, r.get("InCardAccNum")) == null || !"1".equals(out.get("CanOut"))
                    || !"1".equals(in.get("CanIn"))) {
                return fail("钱包不可转账");
            }
            if (money < 0) return fail("金额错误");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            if (Long.parseLong(out.get("Cents")) < money) return fail("余额不足");
            deal(out, "4", "30", "钱包转出", -money, "AccName", r.acc().get("AccName"));
            deal(in, "4", "30", "钱包转入", money, "AccName", r.acc().get("AccName"));
            return ok();
        });
        on("QRTransfer", r -> {
            if (!r.get("OutAccNum").equals(r.s.accNum)) return fail("账号与登录不符");
            Map<String, String> outCard = cardOf(r.s.accNum, r.get("OutCardAccNum"));
            Map<String, String> out = outCard == null ? null : payWallet(outCard, r.get("OutWalletNum"));
            Map<String, String> inAcc = find("accounts", "AccNum", r.get("InAccNum"));
            Map<String, String> inCard = cardOf(r.get("InAccNum"), r.get("InCardAccNum"));
            Map<String, String> in = inCard == null ? null : find("wallets", "CardAccNum", inCard.get("CardAccNum"), "CanIn", "1");
            long money = cents(r.get("Money"));
            if (out == null || in == null || !"1".equals(out.get("CanOut"))) return fail("无法转账");
            if (r.s.accNum.equals(inAcc.get("AccNum"))) return fail("同账户之间不可转账");
            if (money < 0) return fail("金额错误");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            if (Long.parseLong(out.get("Cents")) < money) return fail("余额不足");
            deal(out, "4", "31", "扫码转出", -money, "AccName", inAcc.get("AccName"));
            deal(in, "4", "31", "扫码转入", money, "AccName", r.acc().get("AccName"));
            return ok();
        });
        on("GetBindedBankCard", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> b : all("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"), "Bound", "1")) {
                Map<String, String> row = pick(b, "BankCardNum", "IsCanCancle");
                row.putAll(pick(find("banks", "BankNum", b.get("BankNum")), "BankType", "CategoryID", "IsNeedPwd"));
                rows.add(row);
            }
            return ok().tables(rows);
        });
        on("GetHistoryBankCard", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> b : all("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"))) {
                Map<String, String> row = pick(b, "BankCardNum", "BankNum");
                row.putAll(pick(find("banks", "BankNum", b.get("BankNum")), "BankType", "CategoryID"));
                rows.add(row);
            }
            return rows.isEmpty() ? fail("暂无历史绑卡") : ok().tables(rows);
        });
        on("GetSignableBank", r -> ep(r.get("EPID")) == null ? fail("卡片不存在")
                : ok().tables(all("banks").stream().map(b -> pick(b, "BankNum", "BankType", "CategoryID"))
                .collect(Collectors.toList())));
        on("SignBankCard", r -> {
            Map<String, String> bank = find("banks", "BankNum", r.get("BankNum"));
            String cardNum = r.get("BankCardNum").replace(" ", "");
            if (bank == null || ep(r.get("EPID")) == null) return fail("银行不存在");
            if (!cardNum.matches("\\d{12,19}")) return fail("银行卡号错误");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            Map<String, String> b = find("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"), "BankCardNum", cardNum);
            if (b != null && b.get("Bound").equals("1")) return fail("该卡已绑定");
            if (b == null) {
                add("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"), "BankNum", bank.get("BankNum"),
                        "BankCardNum", cardNum, "Bound", "1", "IsCanCancle", "1");
            } else {
                b.put("Bound", "1");
            }
            optRec(r.s.accNum, find("cards", "CardAccNum", r.acc().get("CardAccNum")), "绑定银行卡", "手机");
            return ok();
        });
        on("UnsignBankCard", r -> {
            Map<String, String> b = find("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"),
                    "BankCardNum", r.get("BankCardNum"), "Bound", "1");
            if (b == null) return fail("银行卡未绑定");
            if (!b.get("IsCanCancle").equals("1")) return fail("该卡不能解绑");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            b.put("Bound", "0");
            optRec(r.s.accNum, find("cards", "CardAccNum", r.acc().get("CardAccNum")), "解绑银行卡", "手机");
            return ok();
        });
        on("BankTransfer", r -> {
            Map<String, String> b = find("bankCards", "AccNum", r.s.accNum, "EPID", r.get("EPID"),
                    "BankCardNum", r.get("BankCardNum"), "Bound", "1");
            Map<String, String> card = cardOf(r.s.accNum, r.get("CardAccNum"));
            Map<String, String> wallet = card == null ? null
                    : find("wallets", "CardAccNum", card.get("CardAccNum"), "WalletNum", r.get("InEWalletNum"));
            long money = cents(r.get("MonTrans"));
            if (b == null) return fail("银行卡未绑定");
            if (wallet == null || !"1".equals(wallet.get("CanIn"))) return fail("钱包不可充值");
            if (money < 0) return fail("金额错误");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            Map<String, String> bank = find("banks", "BankNum", b.get("BankNum"));
            deal(wallet, "2", "10", "银行转账", money, "BankName", bank.get("BankType"),
                    "BankCardNum", b.get("BankCardNum"), "TransInterfaceType", "银行圈存");
            return ok();
        });
        on("getPayTypeFromAggregate", r -> ok().tables(all("payChannels", "EPID", r.get("EPID")).stream()
                .map(c -> pick(c, "PayChannelId", "ChildChannelId")).collect(Collectors.toList())));
        on("lanmenixPayByOtherType", r -> {
            if (find("payChannels", "EPID", r.get("EPID"), "PayChannelId", r.get("PayChannelId"),
                    "ChildChannelId", r.get("ChildChannelId")) == null) {
                return fail("不支持的支付方式");
            }
            return payOrder(r);
        });
        on("GetOtherPayUrl", this::payOrder);
        on("GetDealRec", r -> {
            List<Map<String, String>> list = dealsOf(r.s.accNum, r.get("CardAccNum"), r.get("EPID"),
                    r.get("WalletNum"), r.get("TypeNum"));
            Reply reply = ok().put("AllRecSum", String.valueOf(list.size()));
            Row row = null;
            for (Map<String, String> d : page(list, r.get("BeginRecNum"), r.get("Count"))) {
                String month = d.get("Time").substring(0, 4) + d.get("Time").substring(5, 7);
                if (row == null || !row.fields.get("Month").equals(month)) {
                    row = new Row(new LinkedHashMap<>(Map.of("Month", month)));
                    reply.rows.add(row);
                }
                Map<String, String> t = pick(d, "TypeName", "FeeCategory", "PayRecNum");
                t.put("Day", d.get("Time").substring(8, 10) + "日");
                t.put("Time", d.get("Time").substring(11, 16));
                t.put("EPName", epNameOfCard(d.get("CardAccNum")));
                t.put("Money", yuan(Long.parseLong(d.get("Cents"))));
                row.tables.add(t);
            }
            return reply;
        });
        on("GetConsumptionDetail", this::dealDetail);
        on("GetRechargeDetail", this::dealDetail);
        on("GetSubsidyDetail", this::dealDetail);
        on("GetTransferDetail", this::dealDetail);
        on("GetDealSum", r -> {
            String month = "20" + r.get("Month");
            List<Map<String, String>> list = dealsOf(r.s.accNum, "0", r.get("EPID"), "0", "-1").stream()
                    .filter(d -> (d.get("Time").substring(0, 4) + d.get("Time").substring(5, 7)).equals(month))
                    .collect(Collectors.toList());
            Reply reply = ok();
            for (String category : new TreeSet<>(list.stream().map(d -> d.get("FeeCategory")).collect(Collectors.toList()))) {
                Map<String, Map<String, String>> types = new LinkedHashMap<>();
                long sum = 0;
                for (Map<String, String> d : list) {
                    if (!d.get("FeeCategory").equals(category)) continue;
                    long c = Math.abs(Long.parseLong(d.get("Cents")));
                    sum += c;
                    String bankName = d.getOrDefault("BankName", "");
                    Map<String, String> t = types.computeIfAbsent(d.get("TypeNum") + "/" + bankName, k -> {
                        Map<String, String> m = pick(d, "TypeNum", "TypeName");
                        Map<String, String> bank = find("banks", "BankType", bankName);
                        m.put("BankName", bankName);
                        m.put("BankCategoryID", bank == null ? "" : bank.get("CategoryID"));
                        m.put("Cents", "0");
                        m.put("Count", "0");
                        return m;
                    });
                    t.put("Cents", String.valueOf(Long.parseLong(t.get("Cents")) + c));
                    t.put("Count", String.valueOf(Integer.parseInt(t.get("Count")) + 1));
                }
                Row row = new Row(new LinkedHashMap<>(Map.of("CategoryID", category, "Money", yuan(sum))));
                for (Map<String, String> t : types.values()) {
                    t.put("Money", yuan(Long.parseLong(t.remove("Cents"))));
                    row.tables.add(t);
                }
                reply.rows.add(row);
            }
            return reply;
        });
        on("CensusCtWallet", r -> {
            String month = "20" + r.get("Month");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> w : walletsOf(r.s.accNum, r.get("EPID"), null)) {
                long sum = 0;
                int count = 0;
                for (Map<String, String> d : all("deals", "CardAccNum", w.get("CardAccNum"), "WalletNum", w.get("WalletNum"))) {
                    if ((d.get("Time").substring(0, 4) + d.get("Time").substring(5, 7)).equals(month)) {
                        sum += Long.parseLong(d.get("Cents"));
                        count++;
                    }
                }
                if (count == 0) continue;
                Map<String, String> row = walletRow(w);
                row.put("Money", yuan(sum));
                row.put("Count", String.valueOf(count));
                rows.add(row);
            }
            return ok().tables(rows);
        });
        on("GetQRCode", r -> {
            Map<String, String> card = cardOf(r.s.accNum, r.get("CardAccNum"));
            if (card == null) return fail("卡片不存在");
            if (!card.get("CardStatusNum").equals("1")) return fail("卡片已挂失");
            String auth = String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
            String stamp = String.valueOf(System.currentTimeMillis() / 1000);
            qrCodes.put(auth, new LinkedHashMap<>(Map.of("AccNum", r.s.accNum, "CardAccNum", card.get("CardAccNum"),
                    "Issued", stamp)));
            return ok().put("Time", sys().get("QRRefresh")).put("ValidTime", sys().get("QRValid"))
                    .put("AuthNum", auth).put("CardNo", r.acc().get("CardNo")).put("TimeStamp", stamp);
        });
        on("GetOrderByCode", r -> {
            Map<String, String> code = qrCodes.get(r.get("AuthCode"));
            Map<String, String> order = orders.get("code" + r.get("AuthCode"));
            if (code == null || !code.get("AccNum").equals(r.s.accNum) || order == null) return fail("暂无订单");
            return ok().putAll(order);
        });
        on("QREvent", r -> {
            Map<String, String> device = find("devices", "DeviceNum", r.get("DeviceNum"));
            if (device == null) return fail("设备不存在");
            if (!r.acc().get("CardNo").equals(r.get("CardNum"))) return fail("卡号不符");
            optRec(r.s.accNum, find("cards", "CardAccNum", r.acc().get("CardAccNum")),
                    r.get("Type").equals("5") ? "扫码开门" : "扫码签到", device.get("DeviceName"));
            return ok();
        });
        on("GetDeviceInfo", r -> {
            Map<String, String> device = find("devices", "DeviceNum", r.get("DeviceNum"), "BusinessId", r.get("BusinessId"));
            Map<String, String> wallet = payWallet(cardOf(r.s.accNum, r.get("CardAccNum")), "1");
            if (device == null) return fail("设备不存在");
            if (wallet == null) return fail("卡片不可用");
            return ok().putAll(pick(find("businesses", "BusinessId", device.get("BusinessId")), "BusinessName"))
                    .put("DeviceName", device.get("DeviceName")).putAll(pick(walletRow(wallet), "WalletName", "WalletMoney"));
        });
        on("GetOrderByNum", r -> {
            Map<String, String> order = orders.get(r.get("OrderNum"));
            Map<String, String> wallet = payWallet(cardOf(r.s.accNum, r.get("CardAccNum")), "1");
            if (order == null || !order.get("Status").equals("1")) return fail("订单不存在或已支付");
            if (wallet == null) return fail("卡片不可用");
            Map<String, String> device = find("devices", "DeviceNum", order.get("DeviceNum"));
            return ok().putAll(pick(find("businesses", "BusinessId", device.get("BusinessId")), "BusinessName"))
                    .put("NeedMoney", yuan(Long.parseLong(order.get("Cents"))))
                    .putAll(pick(walletRow(wallet), "WalletName", "WalletMoney"));
        });
        on("QRPay", r -> {
            Map<String, String> order = orders.get(r.get("OrderNum"));
            if (order == null || !order.get("Status").equals("1")) return fail("订单不存在或已支付");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            Map<String, String> device = find("devices", "DeviceNum", order.get("DeviceNum"));
            long[] price = price(find("businesses", "BusinessId", device.get("BusinessId")), Long.parseLong(order.get("Cents")));
            String refused = pay(payWallet(cardOf(r.s.accNum, r.get("CardAccNum")), "1"), device, price, "扫码消费");
            if (refused != null) return fail(refused);
            order.put("Status", "2");
            return priced(price);
        });
        Endpoint devicePay = r -> {
            Map<String, String> device = find("devices", "DeviceNum", r.get("DeviceNum"), "BusinessId", r.get("BusinessId"));
            if (device == null) return fail("设备不存在");
            // DeductMoney carries yuan typed by the user; OfflineQRPay the cents of the code.
            long money = r.p.containsKey("AccNum") ? cents(r.get("Money")) : parse(r.get("Money"), -1);
            if (money <= 0) return fail("金额错误");
            if (!r.passwordOk("Password", r.acc())) return fail("密码错误");
            long[] price = price(find("businesses", "BusinessId", device.get("BusinessId")), money);
            String refused = pay(payWallet(cardOf(r.s.accNum, r.get("CardAccNum")), r.get("WalletNum")), device,
                    price, "扫码消费");
            return refused != null ? fail(refused) : priced(price);
        };
        on("DeductMoney", devicePay);
        on("OfflineQRPay", devicePay);
    }
}

/*
 * STAND-IN for the campus devices server that the devices module (com.sollator.zqxy) talks to under
 * {url}/appI/api/. The real server can't be reached here; this one binds loopback only, keeps its
 * state in memory (loaded from stubs/devices-server/seed.json) and answers every endpoint the module
 * calls from that state (DevicesApi holds the table).
 *
 * Wire rules shared with the module:
 * - requests: query parameters and/or an x-www-form-urlencoded body, merged; replies are JSON
 *   (UTF-8), error_code "0" for success, "7" when the loginCode ("TelPhone,code") is unknown or
 *   expired.
 * - signatures (SignUtils): the signed parameters sorted by key, joined as key=value with '&', then
 *   "&secretToken=" + token, lower-case hex SHA-256 of the UTF-8 text.
 * - the replies of downRate_dryer and airConditionerDownRate are sealed as ResponseDecryptor reads
 *   them: Base64(IV(16) || AES/CBC/PKCS5Padding(key, IV, JSON)), key = the first 16 bytes of
 *   SHA-256(token). The token is the seed's secretToken, a placeholder.
 *
 * Besides the API: the pay page (/pay/h5) and the module's help pages (/h5/{h5_tag}.html from the seed: cjwt the FAQ, lbssb "can't connect to the device").
 *
 * Start: DevicesServer.start(0, seed) in a test (a free port), or main [port] [seed] (the port also as
 * -Ddevices.port) from the README.
 */
package stub.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DevicesServer {
    public static final Path DEFAULT_SEED = Paths.get("stubs", "devices-server", "seed.json");

    private final HttpServer http;
    private final DevicesApi api;

    private DevicesServer(HttpServer http, DevicesApi api) {
        this.http = http;
        this.api = api;
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static DevicesServer start(int port, Path seed) throws IOException {
        DevicesApi api = new DevicesApi(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DevicesServer server = new DevicesServer(http, api);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The url LoginUtils.login takes (the module appends /appI/api/). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public DevicesApi api() {
        return api;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DevicesServer server = start(Integer.getInteger("devices.port", args.length > 0 ? Integer.parseInt(args[0]) : 0),
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED);
        System.out.println("devices server stand-in at " + server.url()
                + " (point the app at it: DataAccess.saveDevicesServerAddress(\"" + server.url() + "\"))");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            Map<String, String> params = new HashMap<>();
            decodeInto(params, ex.getRequestURI().getRawQuery());
            decodeInto(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body;
            String type = "application/json; charset=utf-8";
            int status = 200;
            if (path.startsWith("/appI/api/")) {
                DevicesApi.Reply reply = api.call(path.substring("/appI/api/".length()), params, url());
                body = reply == null ? null : reply.sealed ? seal(reply.json, api.token()) : reply.json;
                if (reply != null && reply.sealed) type = "text/plain; charset=utf-8";
            } else if (path.equals("/pay/h5")) {
                body = api.payPage(params.get("order"));
                type = "text/html; charset=utf-8";
            } else if (path.matches("/h5/\\w+\\.html")) {
                body = api.helpPage(path.substring("/h5/".length(), path.length() - ".html".length()));
                type = "text/html; charset=utf-8";
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                body = "{\"error_code\":\"404\",\"message\":\"no such endpoint: " + path + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void decodeInto(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** SignUtils' scheme over the given parameters. */
    static String sign(Map<String, String> signed, String token) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(signed).entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
        }
        return hex(sha256(text.append("secretToken=").append(token).toString()));
    }

    /** The encoding ResponseDecryptor reads. */
    static String seal(String json, String token) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha256(token), 16), "AES"),
                    new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}

/*
 * Stand-in for the product's web server: a small HTTPS server on this machine that answers the
 * calls the app's Java code makes (readings, sleep data, sleep timings, the terms agreement and the
 * profile picture). It checks what it is sent, keeps it, and prints what it accepted. It serves no
 * web pages: those are the web app's, which is not here.
 *
 * Start it by hand (after `mvn test-compile`, which also makes the keystore):
 *     java -cp target/test-classes server.ServerStandIn target/localhost.p12 changeit 2026-01-01
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {

    public static final int PORT = 8443;

    private static final String[] READING_FIELDS = {"mobile_device_title", "reading_date", "is_manual",
            "created_on", "field_1_value"};
    private static final String[] SLEEP_FIELDS = {"original_date", "time", "intensity_level", "sleep_status",
            "minutes", "single_reading_date", "sleep_state"};

    private final HttpsServer server;
    private volatile String signUpDate;
    public final List<Map<String, String>> readings = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> sleepData = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> agreedMembers = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> sleepTimings = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * signUpDate ("yyyy-MM-dd"): readings dated before it are refused.
     */
    public ServerStandIn(String keystore, String password, String signUpDate) throws Exception {
        this.signUpDate = signUpDate;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "text/plain", route(exchange).getBytes("UTF-8"));
            }
        });
        server.createContext("/resources/member/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.matches("/resources/member/[^/]+/Image_64x64\\.jpg")) {
                    System.out.println("[server] profile picture " + path);
                    answer(exchange, 200, "image/jpeg", picture());
                } else {
                    answer(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        new ServerStandIn(args[0], args[1], args.length > 2 ? args[2] : "2000-01-01").start();
        System.out.println("[server] listening on https://localhost:" + PORT + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setSignUpDate(String signUpDate) {
        this.signUpDate = signUpDate;
    }

    public void clear() {
        readings.clear();
        sleepData.clear();
        agreedMembers.clear();
        sleepTimings.clear();
    }

    private String route(HttpExchange exchange) throws IOException {
        String route = query(exchange.getRequestURI().getRawQuery()).get("r");
        Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                ? query(new String(readAll(exchange.getRequestBody()), "UTF-8")) : new LinkedHashMap<String, String>();
        if ("Schedule/InsertNewReadingFromAndroid".equals(route)) {
            return keep("reading", readings, fields(form, "DeviceReadings", READING_FIELDS), "reading_date");
        } else if ("Schedule/SaveSleepData".equals(route)) {
            return keep("sleep data", sleepData, fields(form, "SleepData", SLEEP_FIELDS), "original_date");
        } else if ("Member/UpdateTCStatus".equals(route) && form.containsKey("member_id")) {
            agreedMembers.add(form.get("member_id"));
            System.out.println("[server] terms agreed by member " + form.get("member_id"));
            return "success";
        } else if ("SleepTimings/Save".equals(route)) {
            Map<String, String> timings = fields(form, "SleepTimings", new String[] {"bed_time", "wakeup_time"});
            if (timings == null) {
                return "error";
            }
            sleepTimings.add(timings);
            System.out.println("[server] sleep timings " + timings);
            return "success";
        }
        return "error";
    }

    /**
     * "1" for a reading dated before the member's sign-up date, as the app reads it.
     */
    private String keep(String what, List<Map<String, String>> list, Map<String, String> values, String dateField) {
        if (values == null) {
            return "error";
        }
        if (values.get(dateField).substring(0, Math.min(10, values.get(dateField).length())).compareTo(signUpDate) < 0) {
            System.out.println("[server] refused " + what + " dated before sign-up " + signUpDate + ": " + values);
            return "1";
        }
        list.add(values);
        System.out.println("[server] accepted " + what + " " + values);
        return "success";
    }

    /**
     * The form's prefix[field] values, or null when one of the fields is missing or empty.
     */
    private static Map<String, String> fields(Map<String, String> form, String prefix, String[] required) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (entry.getKey().startsWith(prefix + "[") && entry.getKey().endsWith("]")) {
                values.put(entry.getKey().substring(prefix.length() + 1, entry.getKey().length() - 1), entry.getValue());
            }
        }
        for (String field : required) {
            String value = values.get(field);
            if (value == null || value.isEmpty() || value.equals("null")) {
                return null;
            }
        }
        return values;
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E5A8C));
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(16, 8, 32, 32);
        graphics.fillRect(12, 44, 40, 20);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

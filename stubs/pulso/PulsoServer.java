/*
 * Stand-in del servidor https://pulso-remoto.example (no disponible aquí): sirve por HTTPS en
 * 127.0.0.1:443 version.json, la APK, command.php y ping.php. No es parte de la app.
 * A mano: java -cp <android-all.jar, por org.json> stubs/pulso/PulsoServer.java
 *         <keystore.p12> <clave> <versión> <apk> [DISPOSITIVO=PIN ...]
 */
package pulso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PulsoServer {
    public static final String APK_PATH = "/downloads/heartbeat.apk";

    public String latest, downloadUrl = APK_PATH;
    public byte[] apk;
    /** Dispositivo → PIN. */
    public final Map<String, String> pins;
    /** Dispositivo → comando pendiente, entregado con su próximo pulso. */
    public final Map<String, String> queued = new ConcurrentHashMap<>();
    /** Dispositivo → momentos de sus pulsos. */
    public final Map<String, List<Long>> pulses = new ConcurrentHashMap<>();
    private HttpsServer server;

    public PulsoServer(String latest, byte[] apk, Map<String, String> pins) {
        this.latest = latest; this.apk = apk; this.pins = new ConcurrentHashMap<>(pins);
    }

    public PulsoServer start(String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/api/version.json"))
                send(ex, 200, new JSONObject().put("latest", latest).put("downloadUrl", downloadUrl).toString());
            else if (path.equals(APK_PATH) && apk != null) send(ex, 200, apk);
            else if (path.equals("/api/command.php") || path.equals("/api/ping.php")) {
                JSONObject body;
                try { body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")); }
                catch (Exception e) { send(ex, 400, "JSON inválido"); return; }
                String dev = body.optString("device_id");
                if (dev.isEmpty()) send(ex, 400, "Falta device_id");
                else if (path.equals("/api/ping.php")) {
                    pulses.computeIfAbsent(dev, k -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
                    JSONObject r = new JSONObject().put("ok", true);
                    String cmd = queued.remove(dev);
                    if (cmd != null) r.put("command", cmd);
                    send(ex, 200, r.toString());
                } else if (!pins.containsKey(dev)) send(ex, 404, "Dispositivo desconocido");
                else if (!pins.get(dev).equals(body.optString("pin"))) send(ex, 401, "Clave incorrecta");
                else if (body.optString("command").isEmpty()) send(ex, 400, "Falta command");
                else {
                    queued.put(dev, body.optString("command"));
                    send(ex, 200, "{\"ok\":true}");
                }
            } else send(ex, 404, "No encontrado");
        } catch (org.json.JSONException e) { send(ex, 500, e.getMessage()); }
    }

    private static void send(HttpExchange ex, int code, String text) throws java.io.IOException {
        send(ex, code, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void main(String[] a) throws Exception {
        Map<String, String> pins = new ConcurrentHashMap<>();
        for (int i = 4; i < a.length; i++) pins.put(a[i].split("=", 2)[0], a[i].split("=", 2)[1]);
        new PulsoServer(a[2], Files.readAllBytes(Paths.get(a[3])), pins).start(a[0], a[1]);
        System.out.println("Stand-in de pulso-remoto.example en https://127.0.0.1:443");
    }
}

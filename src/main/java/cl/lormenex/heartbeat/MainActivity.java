/*
 * Runs the app's single screen. It starts and stops HeartbeatService as a foreground service and
 * shows its last ping status, which arrives as a local broadcast. It asks for notification
 * permission and a battery-optimization exemption, and creates a persisted device identifier on
 * first launch. Background threads fetch a JSON version descriptor; when it is newer, they fill
 * latestVersion/latestUrl before showing the banner, whose button downloads the package into the
 * cache and hands it to the system installer through a FileProvider URI. A search dialog posts a
 * locate command with a target identifier and PIN and reports the HTTP outcome; every network
 * thread returns to the UI through runOnUiThread.
 */
package cl.lormenex.heartbeat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the preferences file that holds the device identifier and the terms-accepted flag
     * used below.
     */
    public static final String PREFS       = "heartbeat_prefs";
    public static final String KEY_LADO    = "lado";
    public static final String KEY_DEVICE_ID = "device_id";

    /**
     * Action of the ping-status broadcast; its intents carry a boolean "ok" and a long "ts" extra.
     * On API 33+ the receiver is registered as not exported, so only broadcasts from this app
     * reach it there.
     */
    public static final String ACTION_PING_STATUS = "cl.lormenex.heartbeat.PING_STATUS";

    /** Versión local de la app, comparada con la remota. */
    private static final String APP_VERSION = "2.2.0";
    /**
     * Descriptor read by checkRemoteVersion: a JSON object with "latest" and an optional
     * "downloadUrl", either absolute or a path on the same server.
     */
    private static final String VERSION_URL = "https://pulso-remoto.example/api/version.json";

    /**
     * Bound in onCreate; every click handler and UI helper below assumes these are non-null.
     */
    private TextView lblState, lblDevice, lblLastPing, badgeVersion;
    private TextView linkPrivacy, linkTerms;
    private View updateBanner;
    private TextView updateText;
    private Button btnStart, btnUpdate, btnSearchDevice, btnCloseSession;

    /**
     * Turns each ping-status broadcast into a label update. Missing extras default to false and 0,
     * so a broadcast without extras shows ERROR.
     */
    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            boolean ok = i.getBooleanExtra("ok", false);
            long ts    = i.getLongExtra("ts", 0L);
            updateOnline(ok, ts);
        }
    };

    // Versión y URL de la nueva APK tomadas desde version.json
    private String latestVersion = null;
    /**
     * Written only by the background version check, just before the banner is posted, and read by
     * downloadAndInstall; while latestUrl is null the update button does nothing.
     */
    private String latestUrl     = null;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        lblState       = findViewById(R.id.lblState);
        lblDevice      = findViewById(R.id.lblDevice);
        lblLastPing    = findViewById(R.id.lblLastPing);
        badgeVersion   = findViewById(R.id.badgeVersion);
        updateBanner   = findViewById(R.id.updateBanner);
        updateText     = findViewById(R.id.updateText);
        btnStart       = findViewById(R.id.btnStart);
        btnUpdate      = findViewById(R.id.btnUpdate);
        btnSearchDevice= findViewById(R.id.btnSearchDevice);
        btnCloseSession= findViewById(R.id.btnCloseSession);
        linkPrivacy    = findViewById(R.id.linkPrivacy);
        linkTerms      = findViewById(R.id.linkTerms);

        // Shows the compiled-in version, the same value the remote version is compared against.
        badgeVersion.setText("v" + APP_VERSION);

        // Device ID persistente
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The identifier is created once and stored, so later launches reuse it. This matters
        // because getStableDeviceSuffix can return a random value that differs on every call.
        String dev = p.getString(KEY_DEVICE_ID, null);
        if (dev == null) {
            dev = "DISP_" + getStableDeviceSuffix();
            p.edit().putString(KEY_DEVICE_ID, dev).apply();
        }
        lblDevice.setText("Device: " + dev);

        btnStart.setOnClickListener(v -> startMonitoring());
        btnCloseSession.setOnClickListener(v -> confirmCloseSession());
        btnUpdate.setOnClickListener(v -> downloadAndInstall());
        btnSearchDevice.setOnClickListener(v -> openSearchDeviceDialog());
        linkPrivacy.setOnClickListener(v -> openUrl("https://pulso-remoto.example/privacy.php"));
        linkTerms  .setOnClickListener(v -> openUrl("https://pulso-remoto.example/terms.php"));

        // Pedir permisos en cadena (1 solo click del usuario): notificaciones + whitelist batería
        if (!hasAllPermissions()) {
            // The dialog cannot be dismissed by tapping outside. Choosing "Después" skips both the
            // permission request and the battery exemption for this launch.
            new AlertDialog.Builder(this)
                .setTitle("Permitir todo · 1 click")
                .setMessage("Para que Pulso Remoto funcione necesitamos:\n\n"
                          + "• Notificaciones (alertas de búsqueda)\n"
                          + "• Vibración\n"
                          + "• Micrófono (futuro: \"Pulso Remoto\")\n"
                          + "• Excepción de batería (mantener pulso)\n\n"
                          + "Tocá ACEPTAR y aceptá los próximos diálogos del sistema.")
                .setPositiveButton("ACEPTAR TODOS", (d, i) -> {
                    // Requests notifications and then the battery exemption in one go. The else
                    // branch only needs the exemption, because the permission is already granted.
                    requestAllPermissions();
                })
                .setNegativeButton("Después", null)
                .setCancelable(false)
                .show();
        } else {
            // Solo whitelist batería (no requiere scope especial dinámico)
            requestBatteryWhitelist();
        }

        // Primera apertura: pedir aceptar politicas
        if (!p.getBoolean("terms_accepted", false)) {
            // The flag is set only from the dialog's accept button, so the dialog returns on every
            // launch until it is accepted. On a first launch it can stack on top of the permission
            // dialog.
            showAcceptTermsDialog();
        }

        // Restaurar estado UI segun si el servicio ya esta corriendo
        applySessionUI(HeartbeatService.isRunning);

        // Comprobar actualizacion en background
        new Thread(this::checkRemoteVersion).start();
    }

    @Override protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so labels update only while the screen is
        // visible; pings sent while it is stopped are not replayed.
        IntentFilter f = new IntentFilter(ACTION_PING_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(pingReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(pingReceiver, f);
    }

    @Override protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not registered; the error is swallowed so
        // onStop cannot crash.
        try { unregisterReceiver(pingReceiver); } catch (Exception ignored) {}
    }

    // ===== Whitelist bateria for Doze / background =====
    @SuppressLint("BatteryLife")
    private void requestBatteryWhitelist() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Opens the system prompt only while the app is not yet exempt, so repeated calls stop
        // prompting once the user agrees. A device with no activity for this intent makes
        // startActivity throw, and that is ignored.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            try { startActivity(i); } catch (Exception ignored) {}
        }
    }

    // ===== Servicio =====
    private void startMonitoring() {
        Intent i = new Intent(this, HeartbeatService.class);
        // Requires API 26+. The UI then shows ONLINE with the current time before the service has
        // reported any real ping.
        startForegroundService(i);
        applySessionUI(true);
        updateOnline(true, System.currentTimeMillis());
    }

    private void stopMonitoring() {
        stopService(new Intent(this, HeartbeatService.class));
        applySessionUI(false);
        // Set directly because updateOnline has only ONLINE and ERROR states.
        lblState.setText("OFFLINE");
        lblState.setTextColor(getColor(R.color.offline));
    }

    private void applySessionUI(boolean running) {
        // Keeps exactly one of the start and close-session buttons visible at a time.
        btnStart.setVisibility(running ? View.GONE : View.VISIBLE);
        btnCloseSession.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    private void confirmCloseSession() {
        new AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage("¿Está seguro que desea cerrar sesión?\n\n"
                      + "El dispositivo dejará de enviar pulsos y no podrá ser localizado remotamente.")
            .setPositiveButton("Sí, cerrar sesión", (d, i) -> stopMonitoring())
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void showAcceptTermsDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Bienvenido a Pulso Remoto")
            .setMessage("Al usar esta aplicación aceptás nuestra Política de Privacidad "
                      + "y los Términos y Condiciones.\n\n"
                      + "• La app envía un pulso cada 30 segundos al servidor para saber si está online\n"
                      + "• El audio nunca sale del teléfono\n"
                      + "• La búsqueda remota requiere clave (PIN)\n\n"
                      + "Podés leer las políticas completas en los enlaces al final de la pantalla.")
            .setPositiveButton("Acepto", (d, i) ->
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("terms_accepted", true).apply())
            .setCancelable(false)
            .show();
    }

    private void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
    }

    // ===== UI update =====
    private void updateOnline(boolean ok, long ts) {
        // On success, ts is formatted as HH:mm:ss in the default time zone. On failure, only the
        // state changes, so the last successful ping time stays visible.
        if (ok) {
            lblState.setText("ONLINE");
            lblState.setTextColor(getColor(R.color.online));
            String t = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(ts));
            lblLastPing.setText("Último ping: " + t);
        } else {
            lblState.setText("ERROR");
            lblState.setTextColor(getColor(R.color.offline));
        }
    }

    // ===== Actualizaciones =====

    /** GET version.json del servidor. Si "latest" > APP_VERSION, muestra banner. */
    private void checkRemoteVersion() {
        // Runs off the UI thread. Any failure, including a non-200 status, bad JSON or a bad URL,
        // ends the check silently with no banner.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            int sc = c.getResponseCode();
            if (sc != 200) { c.disconnect(); return; }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                // readLine drops line breaks, which does not matter for parsing the JSON.
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            c.disconnect();
            JSONObject j = new JSONObject(sb.toString());
            String latest = j.optString("latest", "");
            String url    = j.optString("downloadUrl", "");
            if (latest.isEmpty()) return;
            // Only a strictly newer version triggers the banner; an equal or older remote version
            // is ignored.
            if (compareVersions(latest, APP_VERSION) > 0) {
                // The "http" prefix check also matches "https". Any other value is treated as a
                // path, so "/apk/app.apk" becomes the server origin followed by that path. The
                // protocol check then rejects anything that is not https.
                String resolved = url.startsWith("http") ? url : "https://pulso-remoto.example" + url;
                if (!"https".equalsIgnoreCase(new URL(resolved).getProtocol())) return;
                // Both fields are assigned before the banner is posted, so the update button
                // always sees the URL that matches the version shown.
                latestVersion = latest;
                latestUrl     = resolved;
                runOnUiThread(this::showUpdateBanner);
            }
        } catch (Exception ignored) {
            // silencioso: el usuario sigue usando la app sin molestias
        }
    }

    private void showUpdateBanner() {
        updateText.setText("🔔 Nueva versión v" + latestVersion + " disponible");
        updateBanner.setVisibility(View.VISIBLE);
    }

    /** Compara semver simple: -1 si a<b, 0 si iguales, 1 si a>b. */
    private static int compareVersions(String a, String b) {
        // Compares dot-separated parts numerically, and a missing part counts as 0. Example:
        // "2.10.0" vs "2.2.0" gives 2=2, then 10>2, so 1; "2.2" vs "2.2.0" gives 0.
        String[] pa = a.split("\\."); String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int va = i < pa.length ? safeInt(pa[i]) : 0;
            int vb = i < pb.length ? safeInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }
    /**
     * Strips non-digits before parsing, so "3-beta" becomes 3. An empty or overflowing part makes
     * parseInt throw and counts as 0.
     */
    private static int safeInt(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9]","")); } catch (Exception e){ return 0; } }

    /** Devuelve true si ya tenemos el permiso de notificaciones (o no hace falta pedirlo). */
    private boolean hasAllPermissions() {
        // Below API 33 notification permission is granted at install time, so it counts as already
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** Pide en cadena notificaciones + battery whitelist (1 click del usuario). */
    private void requestAllPermissions() {
        // Only permissions not yet granted are requested; on API 32 and lower the list stays empty
        // and no runtime dialog appears.
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                needed.toArray(new String[0]), 1001);
        }
        // 2do paso: whitelist de bateria (abre dialog del sistema)
        requestBatteryWhitelist();
    }

    /** Abre dialog para buscar un dispositivo: pide device_id + PIN. */
    private void openSearchDeviceDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px of padding.
        int pad = (int)(getResources().getDisplayMetrics().density * 16);
        layout.setPadding(pad, pad, pad, 0);

        EditText etDev = new EditText(this);
        etDev.setHint("Identificador (ej: DISP_E21C55D9-185)");
        etDev.setSingleLine(true);
        layout.addView(etDev);

        EditText etPin = new EditText(this);
        etPin.setHint("Clave (PIN)");
        etPin.setSingleLine(true);
        // Numeric password input masks the PIN and shows a digits-only keyboard.
        etPin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etPin);

        new AlertDialog.Builder(this)
            .setTitle("🔍 Buscar dispositivo")
            .setMessage("Ingresá el identificador del dispositivo a buscar y la clave compartida.")
            .setView(layout)
            .setPositiveButton("BUSCAR", (d, i) -> {
                String dev = etDev.getText().toString().trim();
                String pin = etPin.getText().toString().trim();
                // If either field is empty the dialog closes without sending anything or showing a
                // message.
                if (dev.isEmpty() || pin.isEmpty()) return;
                sendRemoteLocate(dev, pin);
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /** POST a /api/command.php con command=locate y el PIN del dispositivo destino. */
    private void sendRemoteLocate(String targetDevId, String pin) {
        new Thread(() -> {
            // code stays -1 when an exception occurs; detail then holds the exception message,
            // which may be null.
            int code = -1; String detail = "";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://pulso-remoto.example/api/command.php").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                JSONObject body = new JSONObject();
                body.put("device_id", targetDevId);
                body.put("command", "locate");
                body.put("pin", pin);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                code = c.getResponseCode();
                StringBuilder sb = new StringBuilder();
                // Status 400 and above return the body through getErrorStream, which can be null;
                // then detail stays empty.
                InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                if (is != null) try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"))) {
                    String line; while ((line = br.readLine()) != null) sb.append(line);
                }
                c.disconnect();
                detail = sb.toString();
            } catch (Exception e) { code = -1; detail = e.getMessage(); }

            // Copied into final locals because the lambda cannot capture the reassigned variables.
            final int fc = code; final String fd = detail;
            runOnUiThread(() -> showSearchResult(fc, fd, targetDevId));
        }).start();
    }

    private void showSearchResult(int code, String detail, String devId) {
        String msg; String title;
        // 200 means the command was accepted and 401 means the PIN was rejected. Anything else,
        // including -1 from a network failure, shows "Error <code>" with the server body or
        // exception text.
        if (code == 200) {
            title = "✅ Búsqueda enviada";
            msg = "El dispositivo " + devId + " va a empezar a vibrar y notificar. "
                + "Cuando lo encuentre, va a confirmar.";
        } else if (code == 401) {
            title = "❌ Clave incorrecta";
            msg = "La clave (PIN) no coincide con la del dispositivo solicitado.";
        } else {
            title = "Error " + code;
            msg = detail;
        }
        new AlertDialog.Builder(this)
            .setTitle(title).setMessage(msg)
            .setPositiveButton("OK", null).show();
    }


    /**
     * Uses the first 12 characters of ANDROID_ID in upper case. If the ID is absent or shorter, it
     * falls back to a random UUID prefix that includes a hyphen: "e21c55d9-185a-..." gives
     * "E21C55D9-185".
     */
    private String getStableDeviceSuffix() {
        try {
            String aid = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (aid != null && aid.length() >= 12) return aid.substring(0, 12).toUpperCase();
        } catch (Exception ignored) {}
        return UUID.randomUUID().toString().substring(0, 12).toUpperCase();
    }

    /** Descarga la nueva APK al cache interno y abre el installer. */
    private void downloadAndInstall() {
        // Does nothing until a newer version has been found. The button is disabled to prevent
        // parallel downloads and is re-enabled only by downloadFailed.
        if (latestUrl == null) return;
        btnUpdate.setEnabled(false);
        btnUpdate.setText("DESCARGANDO...");
        new Thread(() -> {
            // A fixed file name in the app cache, so each download overwrites the previous one.
            File apk = new File(getCacheDir(), "heartbeat_update.apk");
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(latestUrl).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                int sc = c.getResponseCode();
                // sc is effectively final, so the lambda can capture it directly.
                if (sc != 200) { runOnUiThread(() -> downloadFailed("HTTP " + sc)); return; }
                try (InputStream is = c.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // The installer is launched only after the stream has been fully copied and the
                // file closed by the try-with-resources.
                runOnUiThread(() -> launchInstaller(apk));
            } catch (Exception e) {
                runOnUiThread(() -> downloadFailed(e.getMessage()));
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    private void downloadFailed(String reason) {
        // Restores the button so the user can retry the same latestUrl.
        btnUpdate.setEnabled(true);
        btnUpdate.setText("ACTUALIZAR");
        new AlertDialog.Builder(this)
            .setTitle("Error al descargar")
            .setMessage("No se pudo descargar la APK: " + reason)
            .setPositiveButton("OK", null).show();
    }

    private void launchInstaller(File apk) {
        try {
            // The authority must match a FileProvider declared in the manifest, with paths that
            // cover the cache directory; otherwise getUriForFile throws and the catch reports a
            // download failure.
            Uri uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer as a separate task, and the read grant lets it open
            // the content URI.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            btnUpdate.setText("INSTALANDO...");
        } catch (Exception e) { downloadFailed(e.getMessage()); }
    }
}

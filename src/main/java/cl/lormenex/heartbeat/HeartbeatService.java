/*
 * Keeps a foreground service that POSTs the stored device id to the ping endpoint every 30 seconds
 * and broadcasts each outcome to the app. The tick runnable reposts itself on the main looper and
 * starts a new thread for each network call. onCreate registers the channel used by both
 * notifications. A successful reply whose JSON carries command "locate" makes the device vibrate
 * and post an alert.
 */
package cl.lormenex.heartbeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Servicio en primer plano: pulso al servidor cada 30 s; atiende el comando "locate" que llega con la respuesta. */
public class HeartbeatService extends Service {

    /**
     * Set true on each start command and false in onDestroy; volatile so threads other than main
     * see the latest value.
     */
    public static volatile boolean isRunning = false;

    private static final String PING_URL = "https://pulso-remoto.example/api/ping.php";
    private static final String CHANNEL  = "heartbeat";
    private static final long INTERVAL_MS = 30_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            new Thread(HeartbeatService.this::sendPing).start();
            // Reposting from inside run keeps one chain of ticks alive until removeCallbacks
            // cancels the pending one.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            getString(R.string.hb_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(getString(R.string.hb_channel_desc));
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, notification("Pulso Remoto activo", "Enviando un pulso cada 30 segundos"));
        isRunning = true;
        // Without this, every extra start command would add a second chain and double the ping
        // rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // Sticky restarts may pass a null intent, which is harmless because the intent is never
        // read.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Only the pending tick is cancelled; a ping thread already running still finishes and
        // broadcasts.
        handler.removeCallbacks(tick);
        isRunning = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /** POST {"device_id"} a ping.php; avisa el resultado a la pantalla con ACTION_PING_STATUS. */
    private void sendPing() {
        boolean ok = false;
        try {
            // A missing id is sent as an empty string rather than skipping the request.
            String dev = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE)
                .getString(MainActivity.KEY_DEVICE_ID, "");
            HttpURLConnection c = (HttpURLConnection) new URL(PING_URL).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try (OutputStream os = c.getOutputStream()) {
                os.write(new JSONObject().put("device_id", dev).toString().getBytes("UTF-8"));
            }
            ok = c.getResponseCode() == 200;
            if (ok) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String line; while ((line = br.readLine()) != null) sb.append(line);
                }
                // ok is already true here, so a 200 with an unparsable body still reports success;
                // optString gives "" when command is absent, so no locate runs.
                if ("locate".equals(new JSONObject(sb.toString()).optString("command"))) locate();
            }
            c.disconnect();
        } catch (Exception ignored) {}
        // setPackage keeps the broadcast inside this app; ts is epoch milliseconds, sent from the
        // worker thread.
        sendBroadcast(new Intent(MainActivity.ACTION_PING_STATUS).setPackage(getPackageName())
            .putExtra("ok", ok).putExtra("ts", System.currentTimeMillis()));
    }

    /** Alguien busca este dispositivo: vibrar y notificar. */
    private void locate() {
        Vibrator v = getSystemService(Vibrator.class);
        // Three 800 ms pulses with 400 ms gaps, starting at once, 3.2 s in total; -1 plays it
        // once.
        if (v != null) v.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400, 800, 400, 800}, -1));
        // Id 2 keeps this alert from replacing the foreground notification, which uses id 1.
        getSystemService(NotificationManager.class).notify(2,
            notification("🔔 Te están buscando", "Alguien pidió localizar este dispositivo"));
    }

    private Notification notification(String title, String text) {
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle(title)
            .setContentText(text)
            .build();
    }
}

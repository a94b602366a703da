/*
 * Drives MainActivity through Robolectric against a local PulsoServer that listens over HTTPS.
 * Each test launches the activity with the launcher intent, clicks views and dialog buttons, and
 * checks views, shadow records of started activities and services, notifications and the server's
 * pulses and queued maps. Work done on background threads is awaited by polling while idling the
 * main looper. Services are only recorded by Robolectric, so startedService creates and starts
 * them by hand.
 */
package cl.lormenex.heartbeat;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import pulso.PulsoServer;

/** Los trabajos de la app, desde MainActivity como la lanza Robolectric, contra el stand-in del servidor. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PulsoServer server;

    @Before public void startServer() throws Exception {
        // The server reports latest 2.2.0, serves those bytes as the APK and knows one device,
        // DISP_OTRO with PIN 4321; it reuses the JVM trust-store file and password as its own key
        // store.
        server = new PulsoServer("2.2.0", "APK 2.3.0".getBytes(), Map.of("DISP_OTRO", "4321")).start(
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    @After public void stopServer() {
        if (server != null) server.stop();
        // The static flag would otherwise carry over into the next test.
        HeartbeatService.isRunning = false;
    }

    @Test public void opensScreenWithKeptDeviceId() {
        MainActivity a = launch();
        assertEquals("v2.2.0", text(a, R.id.badgeVersion));
        String dev = text(a, R.id.lblDevice);
        // The id is "DISP_" plus exactly 12 characters; the second launch must show the same id,
        // so it is persisted.
        assertTrue(dev, dev.matches("Device: DISP_.{12}"));
        assertEquals(View.GONE, a.findViewById(R.id.updateBanner).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnCloseSession).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSearchDevice).getVisibility());
        assertEquals(dev, text(launch(), R.id.lblDevice));
    }

    @Test public void termsAcceptedOnceAreNotAskedAgain() {
        launch();
        click(dialog("Bienvenido a Pulso Remoto"), BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences(MainActivity.PREFS, 0).getBoolean("terms_accepted", false));
        // Clears the shown-dialog list so dialog() only sees what the second launch opens.
        ShadowDialog.reset();
        launch();
        assertNull(dialog("Bienvenido a Pulso Remoto"));
    }

    @Test public void permissionsAskNotificationsThenBatteryExemption() {
        MainActivity a = launch();
        click(dialog("Permitir todo · 1 click"), BUTTON_POSITIVE);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertBatteryExemption(shadowOf(app).getNextStartedActivity());

        // Once granted, the dialog is skipped but the battery-exemption screen is still requested.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        ShadowDialog.reset();
        launch();
        assertNull(dialog("Permitir todo · 1 click"));
        assertBatteryExemption(shadowOf(app).getNextStartedActivity());
    }

    @Test public void linksOpenPoliciesInBrowser() {
        MainActivity a = launch();
        a.findViewById(R.id.linkPrivacy).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://pulso-remoto.example/privacy.php", i.getDataString());
        a.findViewById(R.id.linkTerms).performClick();
        assertEquals("https://pulso-remoto.example/terms.php", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void sessionPulsesEvery30sUntilClosed() throws Exception {
        MainActivity a = launch();
        String dev = app.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.KEY_DEVICE_ID, null);
        a.findViewById(R.id.btnStart).performClick();
        ServiceController<HeartbeatService> sc = startedService();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCloseSession).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnStart).getVisibility());
        assertState(a, "ONLINE", R.color.online);
        assertTrue(text(a, R.id.lblLastPing).matches("Último ping: \\d\\d:\\d\\d:\\d\\d"));
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_radar, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.hb_channel_name),
            app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName());
        assertEquals(View.VISIBLE, launch().findViewById(R.id.btnCloseSession).getVisibility());

        // Waits for the first ping; idling 30 s of main-looper time then fires the reposted tick,
        // giving a second one.
        waitFor(() -> server.pulses.containsKey(dev));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.pulses.get(dev).size() == 2);

        a.findViewById(R.id.btnCloseSession).performClick();
        // Cancelling must not stop the service; only the positive button does.
        click(dialog("Cerrar sesión"), BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStoppedService());
        a.findViewById(R.id.btnCloseSession).performClick();
        click(dialog("Cerrar sesión"), BUTTON_POSITIVE);
        assertEquals(HeartbeatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so destroy runs onDestroy; after it, 60 s of looper time
        // plus 0.5 s of real time must add no pulse, keeping the count at 2.
        sc.destroy();
        assertFalse(HeartbeatService.isRunning);
        assertState(a, "OFFLINE", R.color.offline);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(500);
        assertEquals(2, server.pulses.get(dev).size());
        assertEquals(View.VISIBLE, launch().findViewById(R.id.btnStart).getVisibility());
    }

    @Test public void failedPulseShowsError() throws Exception {
        // Nulling the field keeps stopServer from stopping it twice; the ping then fails and the
        // screen shows ERROR.
        server.stop();
        server = null;
        MainActivity a = launch();
        a.findViewById(R.id.btnStart).performClick();
        startedService();
        waitFor(() -> "ERROR".equals(text(a, R.id.lblState)));
        assertState(a, "ERROR", R.color.offline);
    }

    @Test public void queuedLocateVibratesAndNotifies() throws Exception {
        MainActivity a = launch();
        // Queued before the first ping, which returns and removes the command, so vibration and
        // the alert must follow.
        server.queued.put(app.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.KEY_DEVICE_ID, null), "locate");
        a.findViewById(R.id.btnStart).performClick();
        startedService();
        waitFor(() -> server.queued.isEmpty() && shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .anyMatch(x -> "🔔 Te están buscando".equals(x.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test public void newerVersionShowsBannerOthersDoNot() throws Exception {
        server.latest = "2.3.0";
        MainActivity a = launch();
        waitFor(() -> a.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
        assertEquals("🔔 Nueva versión v2.3.0 disponible", text(a, R.id.updateText));

        // Same version with a relative URL, and a newer version with an http URL: neither may show
        // the banner; c[1] is the failure message.
        String[][] none = {{"2.2.0", PulsoServer.APK_PATH}, {"2.3.0", "http://pulso-remoto.example" + PulsoServer.APK_PATH}};
        for (String[] c : none) {
            server.latest = c[0];
            server.downloadUrl = c[1];
            MainActivity b = launch();
            // With no condition to poll, a fixed 1.5 s wait lets the background version check
            // finish before idling.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], View.GONE, b.findViewById(R.id.updateBanner).getVisibility());
        }
    }

    @Test public void updateDownloadsApkAndOpensInstaller() throws Exception {
        server.latest = "2.3.0";
        MainActivity a = launch();
        waitFor(() -> a.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnUpdate).performClick();
        Intent[] i = new Intent[1];
        // Stores the first non-null started activity so later polls don't consume another one.
        waitFor(() -> i[0] != null || (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", i[0].getType());
        assertEquals("content", i[0].getData().getScheme());
        assertEquals("cl.lormenex.heartbeat.fileprovider", i[0].getData().getAuthority());
        // The installer intent must point through the app's FileProvider to heartbeat_update.apk
        // in the cache, holding exactly the served bytes.
        assertArrayEquals(server.apk, Files.readAllBytes(new File(a.getCacheDir(), "heartbeat_update.apk").toPath()));

        // With no APK the server answers 404, which must produce an error dialog and a re-enabled,
        // relabelled button.
        server.apk = null;
        MainActivity b = launch();
        waitFor(() -> b.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
        b.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> dialog("Error al descargar") != null);
        assertTrue(shadowOf(dialog("Error al descargar")).getMessage().toString().endsWith("HTTP 404"));
        assertTrue(b.findViewById(R.id.btnUpdate).isEnabled());
        assertEquals("ACTUALIZAR", text(b, R.id.btnUpdate));
    }

    /**
     * A right PIN queues locate, a wrong PIN gives 401, an unknown device gives 404 with the
     * server's text; none of the failures may queue anything.
     */
    @Test public void searchSendsLocateOnlyWithTheDevicePin() throws Exception {
        MainActivity a = launch();
        search(a, "DISP_OTRO", "4321");
        waitFor(() -> dialog("✅ Búsqueda enviada") != null);
        assertEquals("locate", server.queued.remove("DISP_OTRO"));
        search(a, "DISP_OTRO", "0000");
        waitFor(() -> dialog("❌ Clave incorrecta") != null);
        search(a, "DISP_NADIE", "4321");
        waitFor(() -> dialog("Error 404") != null);
        assertEquals("Dispositivo desconocido", shadowOf(dialog("Error 404")).getMessage().toString());
        assertTrue(server.queued.isEmpty());

        ShadowDialog.reset();
        search(a, "", "4321");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty device id must show no result dialog, leaving only the search form counted.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private MainActivity launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    private ServiceController<HeartbeatService> startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), i.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(HeartbeatService.class, i).create().startCommand(0, 1);
    }

    private void search(MainActivity a, String dev, String pin) {
        a.findViewById(R.id.btnSearchDevice).performClick();
        AlertDialog d = dialog("🔍 Buscar dispositivo");
        // Relies on the form holding the device field first and the PIN field second.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText(dev);
        ((EditText) form.getChildAt(1)).setText(pin);
        click(d, BUTTON_POSITIVE);
    }

    private static void assertBatteryExemption(Intent i) {
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:cl.lormenex.heartbeat", i.getDataString());
    }

    private static void assertState(MainActivity a, String state, int color) {
        assertEquals(state, text(a, R.id.lblState));
        assertEquals(a.getColor(color), ((TextView) a.findViewById(R.id.lblState)).getCurrentTextColor());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** El último diálogo mostrado con ese título, o null. */
    private static AlertDialog dialog(String title) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                found = (AlertDialog) d;
        return found;
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs main-thread work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Up to 400 polls of 25 ms, about 10 s, idling the main looper so results posted from
        // background threads arrive; the final assert fails if the condition never held.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }
}

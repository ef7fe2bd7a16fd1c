/*
 * Robolectric tests of PluginClass, MainActivity and the two services, run against a local HTTP
 * server that starts once for the class and serves either a valid PNG or bytes that are not an
 * image. Each test builds a fresh activity and points the plugin singleton at it, then checks
 * device identity, connectivity, service start or notification posting. Notifications arrive from
 * another thread, so takeNotification polls the notification manager and clears it, leaving the
 * next check a clean slate.
 */
package firebase.learning.com.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MySdkTest {

    /** Serves a PNG at every path but /text, which serves no image. */
    private static HttpServer server;
    /**
     * Base address of the server, ending in a slash, so tests append a path such as text or
     * image.png.
     */
    private static String url;

    private MainActivity activity;
    private PluginClass plugin;

    @BeforeClass
    public static void startServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 8 by 8 RGB image encoded as PNG: tiny, but a real picture that decodes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back later from getAddress; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server routes a request to the context with the longest matching path prefix, so
        // /image.png falls to this root context while /text gets its own.
        serve("/", png.toByteArray());
        serve("/text", "not an image".getBytes());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The exact body length is sent as the content length, so the client reads exactly
            // these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Waits for the notification posted from the code's thread, clears it and tells it. */
    static String takeNotification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 50 polls 100 ms apart give the posting thread about five seconds; a check that
        // expects no notification therefore always waits the full five seconds.
        for (int i = 0; i < 50; i++) {
            StatusBarNotification[] active = nm.getActiveNotifications();
            if (active.length > 0) {
                // Cancelling here keeps the next call in the same test from seeing this
                // notification again.
                nm.cancelAll();
                Bundle extras = active[0].getNotification().extras;
                // For example, a post with id 1, title Hello, text World and a picture yields
                // notification 1: Hello / World, picture true.
                return "notification " + active[0].getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + extras.getCharSequence(Notification.EXTRA_TEXT) + ", picture " + (extras.get(Notification.EXTRA_PICTURE) != null);
            }
            Thread.sleep(100);
        }
        return "no notification";
    }

    /**
     * Builds a push message whose data payload holds the title, text and image URL under the keys
     * Title, Message and images.
     */
    static RemoteMessage message(String title, String text, String images) {
        Bundle data = new Bundle();
        data.putString("Title", title);
        data.putString("Message", text);
        data.putString("images", images);
        return new RemoteMessage(data);
    }

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so its layout and action bar
        // exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = PluginClass.getInstance();
        // The plugin is a shared singleton, so it must be pointed at this test's fresh activity
        // every time, or it would keep the previous test's one.
        plugin.setContext(activity.getApplicationContext(), activity);
    }

    @Test
    public void mainActivityShowsItsLayoutUnderTheActionBar() {
        assertNotNull(activity.getSupportActionBar());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void androidIdAndPackageNameAreTheDevicesOwn() {
        // Robolectric backs the secure settings, so the value written here is the one the plugin
        // must report back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", plugin.getAndroidID());
        assertEquals("firebase.learning.com.mysdk", plugin.PackageName());
    }

    @Test
    public void imeiNeedsThePhoneStatePermission() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        // Without the phone-state permission, reading the device ID throws SecurityException, and
        // getIMEI is expected to let it through.
        telephony.setReadPhoneStatePermission(false);
        assertThrows(SecurityException.class, plugin::getIMEI);
        telephony.setReadPhoneStatePermission(true);
        assertEquals("356938035643809", plugin.getIMEI());
    }

    @Test
    public void checkConnectNeedsAConnectedActiveNetwork() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Robolectric starts with a connected active network, so this first check is true.
        assertTrue(plugin.checkConnect());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(plugin.checkConnect());
        // Having no active network at all must also count as not connected.
        network.setActiveNetworkInfo(null);
        assertFalse(plugin.checkConnect());
    }

    @Test
    public void chayNgamStartsMyService() {
        plugin.ChayNgam();
        // Robolectric records startService calls instead of running them; the next recorded intent
        // must name MyService.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showMessagePostsTheBuiltInMessage() throws InterruptedException {
        // The fixed image URL goes through this server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            plugin.ShowMessage();
            assertEquals("notification 1: Mai Oi / Anh Nho Em, picture true", takeNotification());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void receiveMessagePostsOnlyAPictureThatDecodes() throws InterruptedException {
        // The /text path answers with bytes that do not decode, and the next call passes an empty
        // URL; neither may post a notification.
        plugin.ReceiveMessage("Hello", "World", url + "text");
        assertEquals("no notification", takeNotification());
        plugin.ReceiveMessage("Hello", "World", "");
        assertEquals("no notification", takeNotification());
        // Only a URL serving the PNG leads to a post, and its id is still 1 after the two failed
        // attempts.
        plugin.ReceiveMessage("Hello", "World", url + "image.png");
        assertEquals("notification 1: Hello / World, picture true", takeNotification());
    }

    @Test
    public void pushMessagePostsOnlyAPictureThatDecodes() throws InterruptedException {
        // create runs the service's onCreate, preparing it as the system would before delivering
        // messages.
        ReceveMessage service = Robolectric.buildService(ReceveMessage.class).create().get();
        // The same rule holds for a push message: an image URL that does not decode means no
        // notification.
        service.onMessageReceived(message("Hello", "World", url + "text"));
        assertEquals("no notification", takeNotification());
        service.onMessageReceived(message("Hello", "World", url + "image.png"));
        assertEquals("notification 1: Hello / World, picture true", takeNotification());
    }
}

/*
 * Drives the plugin end to end as a host app would, on a simulated device, printing each result
 * instead of asserting it. Title, text and image URL come from system properties and go both to
 * the direct ReceiveMessage call and to a simulated push message, so one run shows whether each
 * path posts a notification.
 */
package firebase.learning.com.mysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * An example, not a test: it does Unity's part and Firebase's delivery on Robolectric's device. Run:
 * mvn -q test -Dtest=UnityHostExample -Dtitle=... -Dmessage=... -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        // Any property left off the command line comes through as null and is passed on unchanged.
        String title = System.getProperty("title"), message = System.getProperty("message"), url = System.getProperty("url");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's identity, and the phone-state permission that its user granted.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        telephony.setReadPhoneStatePermission(true);

        PluginClass plugin = PluginClass.getInstance();
        plugin.setContext(activity.getApplicationContext(), activity);
        System.out.println("getAndroidID: " + plugin.getAndroidID());
        System.out.println("PackageName: " + plugin.PackageName());
        System.out.println("getIMEI: " + plugin.getIMEI());
        System.out.println("checkConnect: " + plugin.checkConnect());
        plugin.ChayNgam();
        // Robolectric does not run a started service, so it is built from the recorded intent and
        // taken through onCreate and onStartCommand with flags 0 and start id 1.
        Object service = Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
        System.out.println("ChayNgam started: " + service.getClass().getName());
        plugin.ShowMessage();
        // takeNotification also clears the notification, so each later line reports only its own
        // post.
        System.out.println("ShowMessage: " + MySdkTest.takeNotification());
        plugin.ReceiveMessage(title, message, url);
        System.out.println("ReceiveMessage: " + MySdkTest.takeNotification());
        Robolectric.buildService(ReceveMessage.class).create().get()
                .onMessageReceived(MySdkTest.message(title, message, url));
        System.out.println("onMessageReceived: " + MySdkTest.takeNotification());
    }
}

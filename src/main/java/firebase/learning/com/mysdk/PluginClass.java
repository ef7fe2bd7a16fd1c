/*
 * Exposes device details and image notifications through a shared singleton that reads from a
 * static context and activity. setContext must run before any other call, because every method
 * other than getInstance and getBitmapFromURL uses those fields. ReceiveMessage and LoadMessage
 * download an image on a new thread, then, holding the instance lock, store it in bmp and call
 * showNoti. showNoti reads bmp and posts under the fixed id 1, so each new notification replaces
 * the previous one.
 */
package firebase.learning.com.mysdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginClass {

    int     icon;
    /**
     * Static, so all instances share the context that setContext stores.
     */
    private static Context  context;
    /**
     * Each constructor call overwrites this, so getInstance returns the most recently constructed
     * object.
     */
    private static PluginClass instance;
    private static Activity myActivity;

    public PluginClass() {
        instance = this;
    }

    public static  PluginClass getInstance(){
        if(instance==null)
            instance = new PluginClass();
        return  instance;
    }

    /**
     * Writes static fields through this, so the values are shared by every instance.
     */
    public  void  setContext(Context con,Activity ac){
        this.context = con;
        this.myActivity = ac;
    }


    public  void ChayNgam(){
        try {
            // Any exception from starting the service is printed and swallowed, so callers get no
            // failure signal.
            myActivity.startService(new Intent(myActivity, MyService.class));

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public String getAndroidID(){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public String PackageName(){
        return context.getPackageName();
    }
    public String  getIMEI(){
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // Without the phone-state permission, this platform call throws a SecurityException.
        return tManager.getDeviceId();
    }
    public boolean checkConnect(){

        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports itself connected.
        if(cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected())
            return true;
        return  false;
    }

    private String myUrl;
    private  String myTitle;
    private  String myMessage;
    /**
     * The last downloaded image; it is written and read only while holding the instance lock.
     */
    private Bitmap bmp=null;
    private Bitmap bmLargeIcon = null;

    /**
     * The thread reads the arguments, not these fields; the notification appears only if the image
     * decodes.
     */
    public void ReceiveMessage(String Title, String Message, String Url){
            myUrl = Url;
            myTitle = Title;
            myMessage = Message;
            Thread tred =  new Thread(new Runnable(){
                @Override
                public void run() {
                    // Downloading before taking the lock keeps a slow fetch from blocking the
                    // other thread's notification.
                    Bitmap image = getBitmapFromURL(Url);
                    synchronized (PluginClass.this) {
                        bmp = image;
                        if(bmp!=null)
                            showNoti(Title,Message);
                    }
                }
            });
            tred.start();

    }

    /**
     * Returns null when the URL is malformed, the connection fails, or the stream does not decode
     * as an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // Log exception
             bitmap=null;
            e.printStackTrace();
        } finally {
            // The connection is set only after openConnection succeeds, so a malformed URL leaves
            // it null here.
            if(connection!=null)
                connection.disconnect();
        }
        return bitmap;
    }
    //=======================================
    //Show notification
    void showNoti(String Title,String Message)
    {
        // Builds the launch intent for this app's own package, so tapping the notification opens
        // its main activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the pending intent usable for a single tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        noti.setContentTitle(Title);
        noti.setContentText(Message);
        noti.setContentIntent(pendingIntent);
        noti.setSound(alarmsound);
        // Looks up a drawable named "icon" by name; getIdentifier returns 0 if no such resource
        // exists.
        int icon = context.getResources().getIdentifier("icon","drawable",context.getPackageName());
        noti.setSmallIcon(icon);
        // Uses the bmp field, which callers set under the same lock.
        noti.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); // get Notification Manager
        // Reusing id 1 replaces any notification this method posted earlier.
        nm.notify(1, noti.build()); // id=1;
    }

    //===================
    public  void ShowMessage(){
        // Delegates to MyService's own LoadMessage rather than the method in this class.
        MyService.getInstance().LoadMessage();
    }

    public  void LoadMessage(){
        Thread tred =  new Thread(new Runnable(){
            @Override
            public void run() {
                // A fixed image address and fixed title and text are used instead of caller input.
                String bURL = "http://media5.letsbonus.com/products/285000/285006/14014409744462-0-1700x690.jpg";
                Bitmap image = getBitmapFromURL(bURL);
                synchronized (PluginClass.this) {
                    bmp = image;
                    if(bmp!=null)
                        showNoti("Mai Oi","Anh Nho Em");
                }
            }
        });
        tred.start();
    }
}

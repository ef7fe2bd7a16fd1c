/*
 * Messaging service that turns each incoming data message into a big-picture notification. It
 * reads the Title, Message and images entries, downloads the image on a new thread, and posts the
 * notification only if the image decodes. It uses the service itself as the context, so it needs
 * no setup call, and id 1 makes each new notification replace the previous one.
 */
package firebase.learning.com.mysdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReceveMessage extends FirebaseMessagingService {

    private String myUrl;
    private  String myTitle;
    private  String myMessage;
    private Bitmap bmp=null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        // Missing keys in the data map come back as null.
        myTitle = remoteMessage.getData().get("Title");
        myMessage = remoteMessage.getData().get("Message");
        myUrl = remoteMessage.getData().get("images");
        // Local copies let each thread keep this message's values even if a later message
        // overwrites the fields.
        String title = myTitle, message = myMessage, url = myUrl;
        Thread tred =  new Thread(new Runnable(){
            @Override
            public void run() {
                Bitmap image = getBitmapFromURL(url);
                // The lock makes storing bmp and reading it in showNoti one step relative to other
                // download threads.
                synchronized (ReceveMessage.this) {
                    bmp = image;
                    if(bmp!=null)
                        showNoti(title,message);
                }
            }
        });
        tred.start();

    }

    //=======================================
    //Show notification
    void showNoti(String Title,String Message)
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the pending intent usable for a single tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
        noti.setContentTitle(Title);
        noti.setContentText(Message);
        noti.setContentIntent(pendingIntent);
        noti.setSound(alarmsound);
        // The small icon is a drawable named "icon"; getIdentifier returns 0 if it is absent.
        int icon = getResources().getIdentifier("icon","drawable",getPackageName());
        noti.setSmallIcon(icon);
        noti.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); // get Notification Manager
        nm.notify(1, noti.build()); // id=1;
    }

    //===================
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
            if(connection!=null)
                connection.disconnect();
        }
        return bitmap;
    }
}

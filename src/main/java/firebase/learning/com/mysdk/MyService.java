/*
 * Unbindable Android service that stores itself in a static field when the system creates it and
 * passes LoadMessage on to the PluginClass singleton.
 */
package firebase.learning.com.mysdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that PluginClass.ChayNgam starts; ShowMessage calls its LoadMessage.
 */
public class MyService extends Service {

    private static MyService instance;

    public static MyService getInstance(){
        if(instance==null)
            instance = new MyService();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    public void LoadMessage(){
        PluginClass.getInstance().LoadMessage();
    }
}

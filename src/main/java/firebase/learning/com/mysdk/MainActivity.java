/*
 * Minimal activity that, when created, only inflates the activity_main layout as its screen
 * content.
 */
package firebase.learning.com.mysdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

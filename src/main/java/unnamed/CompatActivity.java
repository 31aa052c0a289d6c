package unnamed;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

/**
 * Activity base of the main screen: an AppCompatActivity that hands out its delegate.
 */
public class CompatActivity extends AppCompatActivity {
    public AppCompatDelegate getCompatDelegate() {
        return getDelegate();
    }
}

package unnamed;

import android.app.Activity;

import androidx.core.view.WindowCompat;

/** Lays the window out edge to edge on older Android. */
public class EdgeToEdgeLegacy {
    protected final Activity activity;

    public EdgeToEdgeLegacy(Activity activity) {
        this.activity = activity;
    }

    public void apply() {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }
}

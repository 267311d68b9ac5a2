package app.editor.listeners;

import com.beldanex.teatime.TeaTimeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Keeps a reference to the activity it was created for.
 */
public class BottomNavListener implements BottomNavigationView.b_2 {
    public final TeaTimeActivity activity;

    public BottomNavListener(TeaTimeActivity activity) {
        this.activity = activity;
    }
}

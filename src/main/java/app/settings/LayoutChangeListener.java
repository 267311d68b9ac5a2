package app.settings;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reposts the view setup of the host when the size of the observed view changes.
 */
public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TeaTimeFragment host;
    public final View view;

    public LayoutChangeListener(TeaTimeFragment host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Global layout fires on every pass, so setup is reposted only when the size actually
        // changed. Posting lets the current pass finish first.
        if (view.getHeight() != host.lastHeight || view.getWidth() != host.lastWidth) {
            host.lastHeight = view.getHeight();
            host.lastWidth = view.getWidth();
            host.teaTimeLayout.post(new DelayedViewSetupRunnable(host));
        }
    }
}

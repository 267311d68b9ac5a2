package app.settings;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * Lets a dialog button just close the dialog. The fragment argument is not stored.
     */
    public NoOpClickListener(TeaListFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}

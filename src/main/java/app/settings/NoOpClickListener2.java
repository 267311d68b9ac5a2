/*
 * Dialog button handler that does nothing itself; pressing an AlertDialog button dismisses the
 * dialog anyway.
 */
package app.settings;

import android.content.DialogInterface;

public class NoOpClickListener2 implements DialogInterface.OnClickListener
{
    public NoOpClickListener2(final TeaListFragment parent) { }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // nothing - just close the dialog
    }
}

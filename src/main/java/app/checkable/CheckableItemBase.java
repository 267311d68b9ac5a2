/*
 * Abstract ActionMode callback that is also told when a row's checked state changes.
 */
package app.checkable;

import androidx.appcompat.view.ActionMode;

public abstract class CheckableItemBase implements ActionMode.Callback {
    public CheckableItemBase(CheckableManager manager ) {

    }

    public abstract void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);


}

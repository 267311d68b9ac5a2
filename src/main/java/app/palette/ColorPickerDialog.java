/*
 * A dialog with no title bar that shows a view built elsewhere, such as the colour picker layout.
 */
package app.palette;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

public class ColorPickerDialog extends AppCompatDialog
{
    public View contentView;

    public ColorPickerDialog(Context context, View contentView) {
        super(context, 0);

        this.contentView = contentView;

        // request a window without title
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view passed to the constructor is attached only now, when the dialog is created.
        setContentView(contentView);
    }
}

package app.palette;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import b.b.k.s;

/**
 * A dialog that shows a prebuilt content view, such as the controller's rootView.
 */
public class ColorPickerDialog extends s
{
    public View contentView;

    public ColorPickerDialog(Context context, View contentView) {
        super(context, 0);

        this.contentView = contentView;

        // request a window without title
        a().l(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view is attached when the dialog is first created, not in the constructor.
        setContentView(contentView);
    }
}

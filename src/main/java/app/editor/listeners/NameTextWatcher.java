package app.editor.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Copies the typed name into the tea, shows it (or the default name) in the header and marks the
 * editor as changed.
 */
public class NameTextWatcher implements TextWatcher
{
    public final TeaEditorActivity activity;

    public NameTextWatcher(TeaEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s)
    {
        activity.tea.name = s.toString();
        activity.nameView.setText(activity.tea.nameOrDefault(activity));
        activity.dirty = true;
    }
}

package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import app.base.ActivityResult;
import app.data.Tea;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;

/**
 * Fragment to create shortcut on home screen.
 * Shows list of saved teas.
 * User can click a tea which will create a shortcut.
 */
public class ShortcutSelectFragment extends TeaListFragment {
    /**
     * Shows the text without a confirm button. It does nothing when any of the views is missing or
     * the string is empty.
     */
    @Override
    public void showInfoCard(int textRes)
    {
        final View cardView = rootView.findViewById(R.id.info_card);
        final TextView infoText = rootView.findViewById(R.id.tvInfoText);
        final TextView infoConfirm = rootView.findViewById(R.id.tvInfoConfirm);

        if(cardView == null || infoText == null || infoConfirm == null)
            return;

        String str = getResources().getString(textRes);
        if(!str.isEmpty())
        {
            infoText.setText(str);
            infoConfirm.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // we are in "select one mode"
        adapter.dragEnabled = false;

        // show cancel button
        final TextView cancelButton = view.findViewById(R.id.textViewCancel);
        // Cancel posts event 14 with no intent, and without callbacks it does nothing.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbacks != null) {
                    callbacks.postEvent(new ActivityResult(14, null));
                }
            }
        });
    }
/**
 * Shows the add-tea hint when adapter.getItemCount() returns 0, and the select hint otherwise.
 */
@Override
    public void updateEmptyState() {
        this.showInfoCard(adapter.getItemCount() == 0
                ? R.string.shortcut_toast_add_tea
                : R.string.shortcut_toast_select_tea);
    }

    /**
     * Builds a home-screen shortcut instead of loading the tea. The tea passed in supplies the
     * saved extras and the shortcut label. The result is posted as event 13.
     */
    @Override
    public void loadTea(Tea tea, boolean startImmediately) {
        if(callbacks != null) {

            Context context = getContext();

            Intent shortcutIntent = new Intent(context, TeaTimeActivity.class);

            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                    context, R.mipmap.ic_launcher_shortcut);

            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            // Marks launches that come from the shortcut.
            shortcutIntent.putExtra("shortcut", true);
            tea.saveToIntent(shortcutIntent);
            // NEW_TASK is required when starting from the home screen. CLEAR_TOP with SINGLE_TOP
            // reuses a running instance instead of stacking a new one.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tea.name);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            callbacks.postEvent(new ActivityResult(13, intent));
        }
    }

    /**
     * Only the edit menu item is allowed in this mode.
     */
    @Override
    public boolean isMenuItemAllowed(int itemId) {
        return itemId == R.id.menu_edit;
    }

    @Override
    public void syncCallbacks() {
        if(callbacks != null) {
            // The leading spaces pad the title text.
            callbacks.setTitle("   " + getString(R.string.shortcut_title_select_tea));
        }
    }

    @Override
    public boolean startMultiSelect() {
        return false; // no multi select here
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // no options for this fragment
    }

}

/*
 * Shows the brewing history, either for one tea or for all teas. onCreateView sets up the list and
 * reads an optional tea id from the activity intent. onStart, which runs after it, builds the
 * adapter for that id and takes the tea's name from the adapter. syncCallbacks then builds the
 * screen title from the name, the id and string resources.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.TeaHistoryAdapter;

import com.beldanex.teatime.R;

import app.util.AlarmScheduler;

/**
 * Fragment that shows tea history.
 * Uses TeaHistoryAdapter to fill list.
 */
public class TeaHistoryFragment extends BaseSettingsFragment {

    public View rootView;
    public RecyclerView listView;
    /**
     * Long.MIN_VALUE means that no specific tea was requested.
     */
    public long teaIdToShow = Long.MIN_VALUE;
    /**
     * Filled in onStart from the adapter and read by syncCallbacks to build the title.
     */
    public String teaTitle;

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is built on each start, so the list reloads every time the fragment
        // becomes visible.
        TeaHistoryAdapter adapter = new TeaHistoryAdapter(getContext(), null, teaIdToShow, true);
        listView.setAdapter(adapter);
        teaTitle = adapter.teaName;

        // The title is set only after teaTitle is known, so the tea name can appear in it.
        syncCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        rootView = inflater.inflate(R.layout.tea_history_fragment, container,  false);
        setHasOptionsMenu(true);

        listView = rootView.findViewById(R.id.listViewHistory);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(context));

        Bundle extras = null;
        if(getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (intent != null)
                extras = intent.getExtras();
        }

        if(extras != null) {
            // A missing key keeps the current value, which is the no-tea sentinel unless set
            // earlier.
            teaIdToShow = extras.getLong("tea_id_to_show", teaIdToShow);
        }

        // The dark overlay is shown only when dark mode is active and the layout contains it.
        if(AlarmScheduler.isDarkMode(context)) {
            View v =rootView.findViewById(R.id.viewDarkModeBackgroundOverlay);
            if(v != null)
                v.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void syncCallbacks() {
        if(callbacks != null) {
            String title;
            // With a name the title becomes "name - history". With only an id it uses the
            // tea-history menu text. Otherwise it uses the app name followed by the history
            // caption.
            if(!TextUtils.isEmpty(teaTitle))
                title = teaTitle+" - " + getString(R.string.caption_tea_history);
            else if (teaIdToShow != Long.MIN_VALUE)
                title = getString(R.string.menu_tea_history);
            else
                title = getString(R.string.app_name) + " - " + getString(R.string.caption_tea_history);

            callbacks.setTitle(title);
        }
    }
}

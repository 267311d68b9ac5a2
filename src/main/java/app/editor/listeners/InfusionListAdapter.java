/*
 * Feeds a RecyclerView with one row per infusion of a tea. The constructor copies the infusions
 * and the last-used index and date; onCreateViewHolder inflates infusion_item and caches its views
 * in InfusionViewHolder, and onBindViewHolder fills a row with its number, temperature and
 * duration, bolds the tea's selected infusion, shows the last-used stamp on the matching row and
 * attaches an InfusionClickListener.
 */
package app.editor.listeners;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Infusion;
import app.data.Tea;
import app.util.AlarmScheduler;
import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;

import java.util.ArrayList;

public class InfusionListAdapter extends RecyclerView.Adapter {

    public final ArrayList<Infusion> items;
    public final Tea tea;
    /**
     * Only the row at this index shows the lastUsed stamp.
     */
    public final int lastUsedIndex;
    public final long lastUsed;
    public final InfusionListAdapter.OnInfusionClickListener listener;

    public interface OnInfusionClickListener {
        void onInfusionClick(Tea tea, int index);
    }

    public InfusionListAdapter(Tea tea, InfusionListAdapter.OnInfusionClickListener listener) {
        super();
        this.tea = tea;
        this.listener = listener;
        this.items = new ArrayList<Infusion>();
        // A snapshot of the infusions, so the row count stays as it was when the adapter was
        // built.
        for(int i=0; i<tea.infusionCount(); i++) {
            this.items.add(tea.infusionAt(i));
        }
        this.lastUsed = tea.lastUseDate;
        this.lastUsedIndex = tea.lastUsedInfusionIdx;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.infusion_item, parent, false);
        return new InfusionViewHolder(parent.getContext(), this.tea, v);
    }

    public class InfusionViewHolder extends RecyclerView.ViewHolder {
        public final Context context;
        public final Tea tea;
        public final View itemView;
        public final PropertyView infusionProp;
        public final PropertyView temperatureProp;
        public final PropertyView durationProp;
        public final TextView lastUsedHint;

        public InfusionViewHolder(Context context, Tea tea, View v) {
            super(v);
            this.context = context;
            this.tea = tea;
            this.itemView = v;
            infusionProp = v.findViewById(R.id.propInfusion);
            temperatureProp = v.findViewById(R.id.propTemperature);
            durationProp = v.findViewById(R.id.propDuration);
            lastUsedHint = v.findViewById(R.id.tvLastUsedHint);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InfusionViewHolder infusionHolder = (InfusionViewHolder)holder;
        Infusion currentInfusion = this.items.get(position);
        // Other rows get 0, which hides the last-used hint below.
        long lastUse = (position == this.lastUsedIndex) ? this.lastUsed : 0;

        // Captions are 1-based: position 0 shows the infusion caption, two spaces and 1.
        infusionHolder.infusionProp.setShownText(String.format("%s  %d",infusionHolder.context.getString(R.string.caption_infusion),position+1));
        // replace the contents of the view with that element
        infusionHolder.temperatureProp.setShownText(AlarmScheduler.formatTemperature(infusionHolder.context, currentInfusion.temperature,true));
        infusionHolder.durationProp.setShownText(AlarmScheduler.formatDuration((int)currentInfusion.duration.seconds,false));
        // show temperature only when the infusion defines one
        infusionHolder.temperatureProp.setVisibility((currentInfusion.temperature > 0) ? View.VISIBLE : View.INVISIBLE);
        // highlight selected item
        if(infusionHolder.tea.selectedInfusionIdx == position) {
            (infusionHolder.infusionProp).setTextStyle(Typeface.BOLD);
            (infusionHolder.temperatureProp).setTextStyle(Typeface.BOLD);
            (infusionHolder.durationProp).setTextStyle(Typeface.BOLD);
        } else {
            (infusionHolder.infusionProp).setTextStyle(Typeface.NORMAL);
            (infusionHolder.temperatureProp).setTextStyle(Typeface.NORMAL);
            (infusionHolder.durationProp).setTextStyle(Typeface.NORMAL);
        }
        // last used stamp
        if(lastUse > 0) {
            boolean withTime = true;
            boolean relativeDay = true;
            infusionHolder.lastUsedHint.setText(String.format("%s %s",infusionHolder.context.getString(R.string.hint_last_used),
                    AlarmScheduler.formatRelativeDate(infusionHolder.context,lastUse, withTime, relativeDay)));
            infusionHolder.lastUsedHint.setVisibility(View.VISIBLE);
        } else {
            infusionHolder.lastUsedHint.setVisibility(View.GONE);
        }
        // A new listener per bind captures this position, so a recycled holder always reports its
        // current row.
        infusionHolder.itemView.setOnClickListener(new InfusionClickListener(this,position));
        // hide bottom separator line for last entry
        boolean bottomSeparatorRequired = (position < this.getItemCount()-1);
        View bottomDecorator = infusionHolder.itemView.findViewById(R.id.viewBottomDecorator);
        // If the row layout has no decorator view, nothing is changed.
        if(bottomDecorator != null) {
            bottomDecorator.setVisibility(bottomSeparatorRequired ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}

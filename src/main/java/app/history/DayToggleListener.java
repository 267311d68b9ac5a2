package app.history;

import android.view.View;

public class DayToggleListener implements View.OnClickListener{
    public final TeaHistoryAdapter.DayHolder holder;
    public final DayGroup day;
    public final boolean expanded;

    public DayToggleListener(TeaHistoryAdapter.DayHolder holder, DayGroup day, boolean expanded){
        this.holder = holder;
        this.day = day;
        this.expanded = expanded;
    }

    /**
     * Stores the inverse of the flag captured at bind time for this day, then refreshes the list.
     */
    @Override
    public void onClick(View view) {
        holder.adapter.dayStates.put(day.dayStart, !expanded);
        holder.adapter.notifyDataSetChanged();
    }
}

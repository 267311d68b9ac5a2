/*
 * Day-header click handler: it stores the opposite of the collapsed flag it was bound with in
 * dayStates, keyed by the day start, then redraws the whole list so that day's entries show or
 * hide.
 */
package app.history;

import android.view.View;

public class DayToggleListener implements View.OnClickListener{
    public final TeaHistoryAdapter.DayHolder holder;
    public final DayGroup day;
    public final boolean collapsed;

    public DayToggleListener(TeaHistoryAdapter.DayHolder holder, DayGroup day, boolean collapsed){
        this.holder = holder;
        this.day = day;
        this.collapsed = collapsed;
    }

    @Override
    public void onClick(View view) {
        holder.adapter.dayStates.put(day.dayStart, !collapsed);
        holder.adapter.notifyDataSetChanged();
    }
}

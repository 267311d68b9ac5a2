/*
 * Shows the brewing history of one tea, of the undefined teas, or of all teas as one flat
 * RecyclerView list of mixed rows. loadItems reads the statistics table into items: a TextLine
 * header, RecentTeaCount rows for the day ranges, then, only when expanded, a DayGroup header
 * before each day's TeaSession rows. It also fills teaCache with every tea shown and dayStates
 * with each day's collapsed flag. getItemViewType maps a row's class to a view type,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Day-header and
 * details-button clicks change this shared state and then redraw the list.
 */
package app.history;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AlarmScheduler;

import app.data.Duration;
import app.data.Tea;
import app.data.TeaDatabase;

import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;

import java.util.ArrayList;

public class TeaHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onEntryClick receives the clicked session; onExpandToggle receives the current expanded flag
     * and returns true to take over the toggle, which skips the adapter's own reload.
     */
    public interface Listener{
        void onEntryClick(TeaSession item);
        boolean onExpandToggle(boolean isExpanded);
    }

    /**
     * Holder for the details button; EntryClickListener reaches the adapter's state through its
     * adapter field.
     */
    public class RoundedButtonHolder extends RecyclerView.ViewHolder{
        /**
         * The enclosing adapter, which is why these holders are inner classes.
         */
        public final TeaHistoryAdapter adapter = TeaHistoryAdapter.this;
        public final Context context;
        public final TextView button;

        public RoundedButtonHolder(Context context, View itemView){
            super(itemView);
            this.context = context;
            this.button = itemView.findViewById(R.id.tvRoundedTextView);
            this.button.setText(context.getResources().getText(R.string.button_show_details));
        }
    }

    /**
     * Holder for the TextLine row at the top of the list.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder{
        public final TextView caption;
        public final TextView subText;

        public HeaderHolder(Context context, View itemView){
            super(itemView);
            this.caption = itemView.findViewById(R.id.tvCaption);
            this.subText = itemView.findViewById(R.id.tvSubText);
        }
    }

    /**
     * Holder for one RecentTeaCount row: count, range caption and an optional since-date line.
     */
    public class ValueHolder extends RecyclerView.ViewHolder{
        public final Context context;
        public final View view;
        public final TextView value;
        public final TextView caption;
        public final TextView subText;

        public ValueHolder(Context context, View itemView){
            super(itemView);
            this.context = context;
            this.view = itemView;
            this.value = itemView.findViewById(R.id.tvValue);
            this.caption = itemView.findViewById(R.id.tvCaption);
            this.subText = itemView.findViewById(R.id.tvSubText);
        }
    }

    /**
     * Holder for a day header; the whole row is clickable to collapse or open that day.
     */
    public class DayHolder extends RecyclerView.ViewHolder{
        public final TeaHistoryAdapter adapter = TeaHistoryAdapter.this;
        public final Context context;
        public final View view;
        public final TextView value;
        public final TextView valueInfo;
        public final TextView date;
        public final ImageView minimizeIcon;

        public DayHolder(Context context, View itemView){
            super(itemView);
            this.context = context;
            this.view = itemView;
            this.value = itemView.findViewById(R.id.tvValue);
            this.valueInfo = itemView.findViewById(R.id.tvValueInfo);
            this.date = itemView.findViewById(R.id.tvDate);
            this.minimizeIcon = itemView.findViewById(R.id.ivMinimize);
        }
    }

    /**
     * Holder for one TeaSession row: tea name, infusion number, duration and start time.
     */
    public class EntryHolder extends  RecyclerView.ViewHolder{
        public final Context context;
        public final View view;
        public final TextView name;
        public final PropertyView duration;
        public final PropertyView infusion;
        public final TextView startHint;

        public EntryHolder(Context context, View itemView){
            super(itemView);
            this.context = context;
            this.view = itemView;
            this.name = itemView.findViewById(R.id.name);
            this.startHint = itemView.findViewById(R.id.tvTimeStartHint);
            this.infusion = itemView.findViewById(R.id.propInfusion);
            this.duration = itemView.findViewById(R.id.propDuration);
        }
    }

    public final Listener listener;
    public final long teaId;
    /**
     * Mixed rows whose class picks the view type: TextLine 0, RecentTeaCount 1, DayGroup 2, an
     * Integer equal to 4 gives 4, and anything else gives 3, bound as a TeaSession.
     */
    public final ArrayList<Object> items;
    /**
     * Teas by id, filled only when expanded; entry rows read their name and infusion count from
     * here.
     */
    public final SparseArray<Tea> teaCache;
    /**
     * Key is a day's start in milliseconds, value true means collapsed; a missing key is read as
     * collapsed.
     */
    public final LongSparseArray<Boolean> dayStates;
    /**
     * When false, loadItems only counts sessions and adds no day or entry rows.
     */
    public boolean expanded;
    /**
     * Set only when teaId names a single tea.
     */
    public String teaName;


    /**
     * Rebuilds every row from the database. All three collections are cleared first, so a second
     * call, as from EntryClickListener, starts fresh and loses earlier day collapse choices.
     */
    public final void loadItems(Context context, long teaId) {
        items.clear();
        teaCache.clear();
        dayStates.clear();

        // The database stays open for the whole load, because the loop looks teas up while the
        // cursor is read, and is closed after the cursor.
        TeaDatabase db = new TeaDatabase(context);
        db.open();

        //caption
        {
            final TextLine subheader = new TextLine();

            // Long.MIN_VALUE stands for all teas and gets no subtitle; -1 gets the undefined-teas
            // title; any other id uses that tea's name.
            if (teaId == Long.MIN_VALUE){
                subheader.title = context.getResources().getString(R.string.info_num_teas_made);
                subheader.subtitle = null;
            }
            else if (teaId == -1) {
                subheader.title = context.getResources().getString(R.string.various_undefined_teas);
                subheader.subtitle = context.getResources().getString(R.string.info_num_teas_made);
            }
            else {
                Tea tea = db.getTea(teaId);
                teaName = tea.nameOrDefault(context);
                subheader.title = teaName;
                subheader.subtitle = context.getResources().getString(R.string.info_num_teas_made);
            }

            items.add(subheader);
        }

        //overall stats
        final ArrayList<RecentTeaCount> recency = new ArrayList<>();
        // Ranges are measured from today's local day start, not from the current moment.
        final long now = AlarmScheduler.startOfDay(System.currentTimeMillis());

        // One count row per range in DayRanges order, so recency and the rows right after the
        // header line up; the last one is the unbounded total.
        for(long dayRange : RecentTeaCount.DayRanges.dayRanges) {
            final RecentTeaCount count = new RecentTeaCount(now, dayRange);
            recency.add(count);

            items.add(count);
        }

        //stats data
        Cursor statsCursor;
        // All teas use queryStatistics; one tea is filtered by tea_id, newest first. A new group
        // opens whenever a row's day differs from the previous group's, so a day forms one group
        // only when its rows arrive together.
        if (teaId == Long.MIN_VALUE)
            statsCursor = db.queryStatistics();
        else
            statsCursor = db.database.query("TEA_STATISTICS", Tea.StatisticsColumns.columns, "tea_id=?",
                    new String[]{String.valueOf(teaId)}, null, null, "start_time DESC");


        // Placeholder with dayStart 0. It keeps counts only if daysBetween returns 0 for the first row.
        DayGroup dayGroup = new DayGroup();
        while (statsCursor.moveToNext()) {
            TeaSession item = new TeaSession();
            // Stored as int, matching the int keys of teaCache.
            item.teaId = statsCursor.getInt(statsCursor.getColumnIndex("tea_id"));
            item.startTime = statsCursor.getLong(statsCursor.getColumnIndex("start_time"));
            // Read as whole seconds and widened to double for Duration.
            double seconds = statsCursor.getInt(statsCursor.getColumnIndex("duration_seconds"));
            item.duration = new Duration(seconds);
            item.infusionIndex = statsCursor.getInt(statsCursor.getColumnIndex("infusion_index"));

            //day groups
            long daysApart = AlarmScheduler.daysBetween(dayGroup.dayStart, item.startTime);
            // A non-zero daysBetween result opens a new group for this row's day.
            if (daysApart != 0) {
                dayGroup = new DayGroup();
                // Keyed by local day start, the same key entry rows compute with startOfDay when
                // bound.
                dayGroup.dayStart = AlarmScheduler.startOfDay(item.startTime);

                // New days start open, because a missing key would be read as collapsed.
                dayStates.put(dayGroup.dayStart, Boolean.FALSE);

                // The day header goes in before the first entry of that day.
                if (expanded)
                    items.add(dayGroup);
            }

            //entry item
            if (expanded)
                items.add(item);

            //update counts
            dayGroup.teaCount++;

            // A range counts a session when daysBetween from the range start is below rangeDays. With
            // Long.MAX_VALUE, every session counts.
            for (RecentTeaCount count : recency) {
                // Compares the session's day, not its exact time, with today's start.
                long days = AlarmScheduler.daysBetween(dayGroup.dayStart, count.startTime);
                if (days < count.rangeDays)
                    count.count++;
            }

            //cache
            if (expanded) {
                // A negative index means the tea isn't cached yet, so each tea is read from the
                // database once per load.
                if (teaCache.indexOfKey(item.teaId) < 0) {
                    Tea tea = db.getTea(item.teaId);
                    teaCache.append(item.teaId, tea);
                }
            }
        }

        statsCursor.close();
        db.close();

        //count 'since' only for the last/longest range from current/now to start of stats
        RecentTeaCount countAll = recency.get(recency.size() - 1);
        // After the loop this is the last group opened, the oldest day when rows come newest
        // first, or the placeholder's 0 when there were no rows.
        long lastStart = dayGroup.dayStart;
        // getSinceTime steps back sinceDays-1 days from today, so for it to land on lastStart the
        // daysBetween result here must be the negative day count; for example -9 gives sinceDays
        // 10 and a start nine days back.
        countAll.sinceDays = 1 - AlarmScheduler.daysBetween(System.currentTimeMillis(), lastStart);

        //remove ranges that aren't different from the one displayed last
        for (int i = 1; i <= recency.size() - 2; ++i) {
            if (recency.get(i).count >= countAll.count) {
                // RecentTeaCount has no equals of its own, so this removes exactly that object.
                items.remove(recency.get(i));
            }
        }

    }

    /**
     * Rows are loaded at once, so the list is complete before the first layout.
     */
    public TeaHistoryAdapter(Context context, Listener listener, long teaId, boolean expanded) {
        this.listener = listener;
        this.expanded = expanded;
        this.teaId = teaId;

        items = new ArrayList<>();
        teaCache = new SparseArray<>();
        dayStates = new LongSparseArray<>();

        loadItems(context, teaId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The order of checks matters only for readability; each row type has its own class, and
     * anything unmatched falls to 3.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof TextLine)
            return 0;
        else if (item instanceof RecentTeaCount)
            return 1;
        else if (item instanceof DayGroup)
            return 2;
        else if (item instanceof Integer && ((int) item) == 4){
            // Only an Integer whose value is 4 gets this type; other Integers fall through to 3.
            return 4;
        }
        else
             return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout and holder; type 3 and any unknown type become
        // session entries.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.value_line_header, parent, false);
            return new HeaderHolder(parent.getContext(), view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.value_line, parent, false);
            return new ValueHolder(parent.getContext(), view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tea_history_day_header, parent, false);
            return new DayHolder(parent.getContext(), view);
        }
        else if (viewType == 4)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rounded_text_view, parent, false);
            return new RoundedButtonHolder(parent.getContext(),view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tea_history_item, parent, false);
            return new EntryHolder(parent.getContext(), view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderHolder) {

            HeaderHolder vh = (HeaderHolder) holder;
            TextLine item = (TextLine) items.get(position);
            vh.caption.setText(item.title);
            vh.subText.setText(item.subtitle);
            // A null subtitle, as for all teas, hides the line.
            vh.subText.setVisibility(item.subtitle != null ? View.VISIBLE : View.GONE);
        }
        else if (holder instanceof RoundedButtonHolder){
            final RoundedButtonHolder vh = (RoundedButtonHolder) holder;
            // A new listener is set on every bind, replacing the one from the holder's previous
            // use.
            vh.button.setOnClickListener(new EntryClickListener(vh, teaId));
        }
        else if (holder instanceof ValueHolder) {
            ValueHolder vh = (ValueHolder) holder;

            RecentTeaCount item = (RecentTeaCount) items.get(position);

            vh.value.setText(String.valueOf(item.count));

            String date = null;

            String caption;
            // The one-day range is captioned as today and gets no since date.
            if (item.rangeDays == 1) {
                caption = vh.context.getResources().getString(R.string.date_today);
            } else {
                Resources resources = vh.context.getResources();
                // The total shows its day count and start date only when getSinceTime is positive.
                if(item.rangeDays == Long.MAX_VALUE) {
                    caption = resources.getString(R.string.total_all_days);
                    // A non-positive value, such as that of Long.MAX_VALUE days, hides the date
                    // and day count.
                    if(item.getSinceTime() > 0) {
                        date = AlarmScheduler.formatRelativeDate(vh.context, item.getSinceTime(), false, false);
                        // sinceDays is the span from the oldest session's day to today, counting
                        // both ends.
                        String days = String.format(vh.context.getResources().getString(R.string.x_days), item.sinceDays);
                        caption += " - " + days;
                    }

                }
                else {
                    // For 7 days the since date is six days before today, so the span includes
                    // today.
                    caption = String.format(resources.getString(R.string.last_x_days), item.rangeDays);
                    date = AlarmScheduler.formatRelativeDate(vh.context, item.getSinceTime(), false, false);
                }
            }
            vh.caption.setText(caption);

            if (date != null) {
                CharSequence since = vh.context.getResources().getText(R.string.since_date);
                vh.subText.setText(String.format(since.toString(), date));
                vh.subText.setVisibility(View.VISIBLE);
            } else {
                vh.subText.setVisibility(View.GONE);
            }

            boolean showBottomBorder = true;
            // The first test also keeps items.get(position + 1) inside the list; no border is
            // drawn on the last row or right before a day header.
            if (position >= getItemCount()-1 || items.get(position + 1) instanceof DayGroup)
                showBottomBorder = false;

            // The layout may lack the decorator view, in which case nothing is changed.
            View view = vh.view.findViewById(R.id.viewBottomDecorator);
            if(view != null)
                view.setVisibility(showBottomBorder ? View.VISIBLE : View.GONE);
        }
        else if(holder instanceof DayHolder){
            DayHolder vh = (DayHolder) holder;
            final DayGroup item = (DayGroup) items.get(position);

            vh.value.setText(String.valueOf(item.teaCount));

            // Exactly one session uses the singular text.
            int resId = item.teaCount == 1 ? R.string.info_num_teas_made_singular : R.string.info_num_teas_made;
            vh.valueInfo.setText(resId);

            // A day start of 0 or less shows no date.
            if (item.dayStart > 0) {
                vh.date.setText(AlarmScheduler.formatRelativeDate(vh.context, item.dayStart, false, true));
                vh.date.setVisibility(View.VISIBLE);
            } else {
                vh.date.setVisibility(View.GONE);
            }

            // Missing keys are read as collapsed; loadItems stores false for each day it sees.
            boolean collapsed = dayStates.get(item.dayStart, Boolean.TRUE);

            Drawable direction = vh.context.getResources().getDrawable(collapsed ? R.drawable.ic_keyboard_arrow_down_black_24dp : R.drawable.ic_keyboard_arrow_up_black_24dp);
            vh.minimizeIcon.setImageDrawable(direction);
            // The listener keeps the flag as it was at bind time; the click stores its opposite
            // and the redraw binds again with the new value.
            vh.view.setOnClickListener(new DayToggleListener(vh, item, collapsed));
        }
        else {
            EntryHolder vh = (EntryHolder) holder;
            final TeaSession item = (TeaSession) items.get(position);

            // Entries exist only when expanded, and teaCache is filled for every entry in that
            // same case.
            Tea tea = teaCache.get(item.teaId);
            // The infusion number is shown only for teas with more than one infusion.
            boolean showInfusion = tea.infusionCount() > 1;

            vh.name.setText(tea.nameOrDefault(vh.context));
            String name = tea.name;
            // An unnamed tea shows the default name from nameOrDefault in the info color and
            // italic.
            if (name != null && !name.isEmpty()) {
                vh.name.setTextColor(vh.context.getResources().getColor(R.color.item_accent_color));
                vh.name.setTypeface(null, Typeface.NORMAL);
            } else {
                vh.name.setTextColor(vh.context.getResources().getColor(R.color.item_info_color));
                vh.name.setTypeface(vh.name.getTypeface(), Typeface.ITALIC);
            }

            if (showInfusion) {
                // infusionIndex counts from 0 and is shown from 1: index 0 of a three-infusion tea
                // reads 1/3.
                vh.infusion.setShownText(item.infusionIndex + 1 + "/" + tea.infusionCount());
                vh.infusion.setVisibility(View.VISIBLE);
            } else {
                vh.infusion.setVisibility(View.GONE);
            }

            // Fractions of a second are dropped before formatting.
            vh.duration.setShownText(AlarmScheduler.formatDuration((long) item.duration.seconds, false));

            // A start time of 0 or less hides the hint.
            if (item.startTime > 0) {
                vh.startHint.setText(AlarmScheduler.formatRelativeDate(vh.context, item.startTime, true, true));
                vh.startHint.setVisibility(View.VISIBLE);
            } else {
                vh.startHint.setVisibility(View.GONE);
            }

            // The session is captured per bind, so the click reports the row that is currently
            // bound.
            vh.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEntryClick(item);
                }
            });

            boolean showBottomBorder = true;
            if (position >= getItemCount()-1 || items.get(position + 1) instanceof DayGroup)
                showBottomBorder = false;

            View view = vh.view.findViewById(R.id.viewBottomDecorator);
            if(view != null)
                view.setVisibility(showBottomBorder ? View.VISIBLE : View.GONE);

            // entries of a collapsed day take no space
            boolean collapsed = dayStates.get(AlarmScheduler.startOfDay(item.startTime), Boolean.TRUE);
            // Entries of a closed day stay in items, so they are hidden with zero size and GONE
            // instead of being removed.
            ViewGroup.LayoutParams params = vh.view.getLayoutParams();
            if (collapsed) {
                vh.view.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
            } else {
                // Holders are recycled, so an open row must undo sizes a collapsed row may have
                // set before.
                vh.view.setVisibility(View.VISIBLE);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Setting the params back makes the view lay out again with the new size.
            vh.view.setLayoutParams(params);
        }
    }

}

/*
 * Shows the teas stored in the database in a RecyclerView and lets the user search, sort, reorder,
 * multi-select and delete them, or open the editor and per-tea dialogs. getTeaList reads the teas
 * in the current sortMode, refreshTeaList copies them into the shared teas list, and the adapter
 * binds rows from that list; the search filter re-reads the database and replaces teas in place.
 * Editing goes through openTeaEditor with request code 3. onActivityResult stores the editor's
 * result code in transitionState, refreshTeaList finds targetPosition from editedTeaId,
 * onBindViewHolder animates from those fields, and a Handler clears transitionState 500 ms later.
 * Multi-select starts a support action mode driven by multiSelectCallback and keeps the checked
 * positions in both selectionState.checkedItems and adapter.selectedPositions, which are saved and
 * restored with the instance state.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaEditorActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.editor.listeners.SpacingItemDecoration;
import app.util.AlarmScheduler;
import app.base.ActivityResult;
import app.checkable.CheckableItemBase;
import app.checkable.CheckableManager;
import app.checkable.CheckableView;
import app.data.AmountUnit;
import app.data.Tea;
import app.data.TeaDatabase;
import app.dialog.InfusionIndexDialog;
import app.dialog.WaterAmountDialog;
import app.history.TeaHistoryAdapter;
import app.swipe.SwipeActions;
import app.swipe.SwipeCallback;
import app.swipe.SwipeMarker;
import app.swipe.TeaListOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TeaListOwner passed to its own adapter. Most state sits in public fields that the
 * static helpers below reach through a TeaListFragment argument.
 */
@SuppressWarnings("WeakerAccess")
public class TeaListFragment extends BaseSettingsFragment implements TeaListOwner {
    /**
     * Log tag used by handleTeaMenuAction and onTeaDeleted.
     */
    private final static String TAG = "TeaList";

    /** View holder of a single tea item in the list. */
    public class TeaViewHolder extends CheckableView implements SwipeActions {
        /** The tea shown by this item. */
        public Tea tea = new Tea();

        /**
         * The holder gets the fragment's own CheckableManager, so every row shares one selection
         * state with the action-mode callback.
         */
        public TeaViewHolder(final View view) {
            super(view, TeaListFragment.this.selectionState);
        }

        /**
         * Does nothing; the checkbox set up in onBindViewHolder shows the checked state instead.
         */
        public void updateState(boolean isChecked) {
        }

        @Override
        public void onDragStarted() {
            // Highlight the item while it is dragged.
            itemView.setBackgroundColor(TeaListFragment.this.getResources().getColor(R.color.item_divider_color));
            // setBackground exists only from API 16, so newer releases swap the plain color set
            // above for the drag drawable, and older ones keep the color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                itemView.setBackground(TeaListFragment.this.getResources().getDrawable(R.drawable.background_tea_item_dragged));
        }

        @Override
        public void onSwipeReset() {
            // Restore the default item background.
            itemView.setBackgroundColor(Color.TRANSPARENT);
            // Same split as in onDragStarted: older releases keep the transparent color, newer
            // ones get the normal item drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                itemView.setBackground(TeaListFragment.this.getResources().getDrawable(R.drawable.background_tea_item));
        }
    }

    /** Adapter which maps tea items to the views of the list. */
    public class TeaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeMarker {
        /**
         * Owner passed in at construction; the fragment hands in itself.
         */
        public final TeaListOwner listener;
        /**
         * Positions checked in multi-select mode. Only true entries are kept, because
         * setItemSelected deletes a key when unchecking.
         */
        public final SparseBooleanArray selectedPositions = new SparseBooleanArray();
        /**
         * Cleared while the action mode is open and set again when it closes.
         */
        public boolean dragEnabled = true;
        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
         * thread, so the database read happens off the UI thread and the list swap happens on it.
         */
        public Filter searchFilter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // teas is final and shared with the fragment, so it is emptied and refilled in
                // place rather than replaced.
                teas.clear();
                teas.addAll((List) results.values);

                // Update display.
                notifyDataSetChanged();
            }

            @Override
            public Filter.FilterResults performFiltering(CharSequence filter) {
                // Every search starts from a fresh database read in the current sortMode, not from
                // the already filtered list, so the matches keep the chosen order and a wider
                // query can bring back teas that were hidden.
                List<Tea> teaData = readTeaList(TeaListFragment.this);
                List<Tea> filteredList = new ArrayList<>();

                // A null or empty query keeps every tea.
                if(filter == null || filter.length() == 0) {
                    filteredList.addAll(teaData);
                } else {
                    // The query is lower-cased and trimmed once, so "  Oolong " becomes "oolong"
                    // and matches any name or comment containing "oolong" in any letter case.
                    filter = filter.toString().toLowerCase().trim();
                    for(Tea tea : teaData) {
                        // Teas with an empty name or comment are skipped for that field. The ||
                        // stops at the first match, so a tea matching on both fields is added
                        // once.
                        if((!TextUtils.isEmpty(tea.name) && tea.name.toLowerCase().contains(filter))
                            || (!TextUtils.isEmpty(tea.comment) && tea.comment.toLowerCase().contains(filter))) {
                            filteredList.add(tea);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }
        };

        @Override
        public int getItemCount() {
            return teas.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder only creates TeaViewHolder instances, so this cast holds for
            // every holder.
            final TeaViewHolder teaHolder = (TeaViewHolder)holder;
            Tea tea = teas.get(position);

            // set data to view
            teaHolder.tea = tea;
            View itemView = teaHolder.itemView;
            // Registers this holder with the shared selection manager under its current adapter
            // position.
            selectionState.bind(teaHolder, position);

            // Bind data to view
            itemView.setOnClickListener(new ItemClickListener(this, teaHolder, position));
            itemView.setOnLongClickListener(new ItemLongClickListener(this, teaHolder, position));

            // Set duration.
            TextView duration = itemView.findViewById(R.id.time);
            duration.setText(teaHolder.tea.formatSelectedDuration(false));

            // Set name.
            TextView name = itemView.findViewById(R.id.name);
            name.setText(teaHolder.tea.name);

            // Display Tea cup as icon.
            ImageView indicator = itemView.findViewById(R.id.ivTeaCup);
            AlarmScheduler.showTeaCup(getContext(), teaHolder.tea, indicator);

            {
                // Show drag handle if sort mode is manual.
                final View actionSort = itemView.findViewById(R.id.action_reorder_item);
                // A layout without a drag handle skips this block.
                if(actionSort != null) {
                    if(sortMode == SORTMODE_MANUAL) {
                        actionSort.setVisibility(View.VISIBLE);

                        // The touch listener is attached only in manual sort mode; in other modes
                        // the handle is GONE and cannot receive touches.
                        actionSort.setOnTouchListener(new DragTouchListener(this, teaHolder));
                    } else {
                        // Hide drag handle and do not react on drag gestures.
                        actionSort.setVisibility(View.GONE);
                    }
                }
            }

            {
                // Additional properties.
                View viewAdditionalProperties = itemView.findViewById(R.id.viewAdditionalProperties);
                AlarmScheduler.updateAdditionalProperties(getContext(), false, teaHolder.tea, viewAdditionalProperties, false);
            }

            {
                // Comment.
                View viewComment = itemView.findViewById(R.id.viewComment);
                // A null or empty comment hides the whole comment block.
                if(teaHolder.tea.comment == null || teaHolder.tea.comment.length() <= 0) {
                    viewComment.setVisibility(View.GONE);
                } else {
                    TextView textComment = itemView.findViewById(R.id.textComment);
                    // Long comments are cut to two lines ending in an ellipsis.
                    textComment.setMaxLines(2);
                    textComment.setEllipsize(TextUtils.TruncateAt.END);
                    textComment.setText(String.format("%s", teaHolder.tea.comment));

                    viewComment.setVisibility(View.VISIBLE);
                }
            }

            // Set action handler for the context menu of the item.
            ImageButton actionMenu = itemView.findViewById(R.id.action_menu);
            // The context sheet gets this bind's position, which handleTeaMenuAction later reads
            // back as clickedPosition.
            actionMenu.setOnClickListener(new TeaContextSheetListener(this, position, itemView, teaHolder));
            actionMenu.setVisibility(View.VISIBLE);

            // If the multiSelect mode is active: Hide drag and context menu handle.
            if(selectionState.selectionMode) {
                actionMenu.setVisibility(View.GONE);

                View actionSort = itemView.findViewById(R.id.action_reorder_item);
                if(actionSort != null)
                    actionSort.setVisibility(View.GONE);
            }

            final CheckBox checkBox = itemView.findViewById(R.id.check_selected);
            if(checkBox != null) {
                // The old listener is removed before setChecked, so restoring the state of a
                // recycled row does not fire a listener that holds a stale position.
                checkBox.setOnCheckedChangeListener(null);
                // Check the item if it was selected in the past.
                if(selectionState.selectionMode) {
                    // Positions missing from selectedPositions count as unchecked.
                    boolean checked = selectedPositions.get(position, false);
                    checkBox.setChecked(checked);
                    checkBox.setVisibility(View.VISIBLE);

                    checkBox.setOnCheckedChangeListener(new SwitchCheckedListener(this, position, teaHolder));
                } else {
                    checkBox.setVisibility(View.GONE);
                    // Reset so a recycled row does not carry a check mark out of selection mode.
                    checkBox.setChecked(false);
                }
            }

            // Animation, if transition state was set properly.
            switch(transitionState) {
                case 4:
                    // Measuring with unspecified specs gives the row's natural height. It is
                    // stored so later rows can slide by exactly that amount.
                    if(position == targetPosition) {
                        itemView.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
                        measuredItemHeight = itemView.getMeasuredHeight();

                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.grow_from_top);
                        animation.setDuration(500);
                        itemView.startAnimation(animation);
                    }
                    // Example: with a 120 px target row, every row below it starts 120 px higher
                    // and slides down to its place over 500 ms.
                    if(targetPosition > -1) {
                        if(position > targetPosition) {
                            // Items after the target position slide down to make space for it.
                            TranslateAnimation animation = new TranslateAnimation(0, 0,
                                    -measuredItemHeight, 0);
                            animation.setDuration(500);
                            itemView.startAnimation(animation);
                        }
                    }
                    break;

                case 2:
                    // Both the old and the new position must be known; refreshTeaList sets
                    // targetPosition only when it finds editedTeaId.
                    if(targetPosition > -1 && editPosition > -1) {
                        // && binds tighter than ||. The move animation starts while binding the
                        // target row when the tea moved down, or while binding the row at its old
                        // position when it moved up.
                        if(targetPosition == position && position > editPosition
                                || (editPosition == position && targetPosition < editPosition)
                                ) {
                            // Adapter position of the first visible child. Subtracting it turns an
                            // adapter position into a child index for getChildAt.
                            final int first = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

                            // offset is the Y of the tea's old slot: the bottom of the row above
                            // it, or the top of the child at editPosition. It falls back to the
                            // list height or 0 when that child is off screen.
                            int offset;
                            if(editPosition == position && position > 0) {
                                View offsetView = recyclerView.getChildAt(position - 1 - first);
                                offset = offsetView != null ? offsetView.getBottom() : recyclerView.getHeight();
                            } else {
                                if(editPosition < position) {
                                    View offsetView = recyclerView.getChildAt(editPosition - first);
                                    offset = offsetView != null ? offsetView.getTop() : 0;
                                } else {
                                    offset = 0;
                                }
                            }

                            // top is the Y of the tea's new slot, found the same way for
                            // targetPosition.
                            int top = 0;
                            if(targetPosition == position && position > 0) {
                                View topView = recyclerView.getChildAt(position - 1 - first);
                                top = topView != null ? topView.getBottom() : recyclerView.getHeight();
                            } else {
                                if(targetPosition < position) {
                                    View topView = recyclerView.getChildAt(targetPosition - first);
                                    top = topView != null ? topView.getTop() : 0;
                                }
                            }

                            // Example: tea moved from 2 to 5, rows of 100 px, first visible 0.
                            // Binding row 5 gives offset = top of child 2 = 200 and top = bottom
                            // of child 4 = 500, so the row starts at -300, back in its old slot,
                            // and slides down.
                            TranslateAnimation animation = new TranslateAnimation(0, 0, offset - top, 0);
                            animation.setDuration(500);
                            // Draws the moving row above the rows it passes.
                            animation.setZAdjustment(Animation.ZORDER_TOP);

                            // When the tea moved up, the row being bound is the old slot, so the
                            // moving view is looked up at targetPosition instead.
                            View target = targetPosition == position ? itemView :
                                    recyclerView.getChildAt(targetPosition - first);
                            // If the tea moved up, the rows it passed now sit one row lower, so
                            // they start one row above (negative step) and slide down. If it moved
                            // down, the reverse applies. The step is the height of this row,
                            // measured as in case 4.
                            itemView.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
                            int step = itemView.getMeasuredHeight();
                            if(targetPosition < editPosition)
                                step = -step;
                            // The moving row may be off screen, in which case only the neighbours
                            // are animated.
                            if(target != null)
                                target.startAnimation(animation);

                            // Move all items between start and end by one entry.
                            int start = Math.min(targetPosition, editPosition);
                            int end = Math.max(targetPosition, editPosition);
                            for(int pos = start; pos <= end; pos++) {
                                if(pos != targetPosition) {
                                    animation = new TranslateAnimation(0, 0, step, 0);
                                    animation.setDuration(500);

                                    // Animate ...
                                    if(pos == position) {
                                        itemView.startAnimation(animation);
                                    } else {
                                        View view = recyclerView.getChildAt(pos - first);
                                        if(view != null)
                                            view.startAnimation(animation);
                                    }
                                }
                            }
                        } else if(targetPosition == position && position == editPosition) {
                            // The item kept its position, so let it pulse.
                            pulseItemView(TeaListFragment.this, itemView);
                        }
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tea_item_in_list, parent, false);

            return new TeaViewHolder(v);
        }

        /**
         * Select or deselect the list item at the given position from the list of the tea chest.
         *
         * @param position The position of the item to be selected.
         * @param isChecked Whether the item is selected.
         */
        public void setItemSelected(int position, boolean isChecked) {
            // Unchecking deletes the key, so selectedPositions only ever holds true values and its
            // size equals the number of checked rows.
            if(isChecked)
                selectedPositions.put(position, isChecked);
            else
                selectedPositions.delete(position);
            // Rebinds the row so onBindViewHolder redraws its checkbox from selectedPositions.
            notifyItemChanged(position);
        }

        public TeaListAdapter(final TeaListOwner listener) {
            this.listener = listener;
        }
    }

    /** Sort mode of the tea list. */
    public int sortMode = SORTMODE_ALPHA;
    /** List-view that contains the list of teas. */
    public RecyclerView recyclerView;
    /** Adapter providing tea items to the list-view */
    public TeaListAdapter adapter;
    /** Drag handler for drag-drop enabled list-items */
    public ItemTouchHelper itemTouchHelper;

    /**
     * Set by addTea and cleared when the editor returns. It decides whether editor result 3
     * deletes the tea at editPosition.
     */
    public boolean newTeaPending = false;

    /**
     * Positions and item height used to animate an edited or added tea item.
     */
    public int editPosition = -1;
    /**
     * Height of the row grown in by transition 4, measured during its bind; -1 until then.
     */
    public int measuredItemHeight = -1;
    /**
     * New list position of editedTeaId, found by refreshTeaList; -1 when unknown or reset.
     */
    public int targetPosition = -1;
    /** Id of the tea item that was edited or added last. */
    public long editedTeaId = -1;

    /** State of the last change of a tea item, used to animate the list. */
    public int transitionState = 0;

    /**
     * Assigned in onCreateOptionsMenu. refreshTeaList and onSaveInstanceState read it and check
     * for null, because the menu may not exist yet.
     */
    public SearchView searchView;
    public View clickedItemView = null;

    /** Position of the item clicked. */
    public int clickedPosition = -1;

    /**
     * Saved instance state from onViewCreated, used later by onCreateOptionsMenu to restore the
     * search view.
     */
    public Bundle savedState;
    /**
     * Shared by all holders and multiSelectCallback. checkedItems maps a position to its checked
     * flag, and selectionMode tells whether multi-select is active.
     */
    public CheckableManager selectionState = new CheckableManager();
    /**
     * All teas in our item-view.
     */
    public final List<Tea> teas = new ArrayList<>();
    public FloatingActionButton fab;
    public View rootView;

    /**
     * Non-null while multi-select is active. It is cleared in onDestroyActionMode and finished in
     * onDestroyView.
     */
    public ActionMode actionMode;

    /** Handle item selection changes as demanded from the list-view */
    public CheckableItemBase multiSelectCallback = new CheckableItemBase(selectionState) {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Counts checks in selectionState, not in the adapter.
            long numSelected = countSelectedTeas(TeaListFragment.this);
            if(numSelected > 0) {
                // Update new selected item title ...
                updateSelectionTitle(mode, numSelected);

                // invalidate makes the framework call onPrepareActionMode again, which shows or
                // hides the delete item for the new count.
                mode.invalidate();

                // Update checkbox within item.
                adapter.setItemSelected(position, !adapter.selectedPositions.get(position));
            } else {
                // When the last check is removed the mode finishes, and onDestroyActionMode clears
                // all selection state.
                mode.finish();
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            if(itemId == R.id.menu_delete_tea) {
                if(countSelectedTeas(TeaListFragment.this) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    // Cleared so the rebinds after deletion run no edit animation.
                    transitionState = 0;

                    builder
                        .setTitle(R.string.confirm_delete_caption)
                        .setMessage(R.string.confirm_delete_selected_description)
                        .setPositiveButton(R.string.ok, new DeleteSelectedListener(TeaListFragment.this, mode))
                        .setNegativeButton(R.string.cancel, new ActionModeDismissListener(TeaListFragment.this, mode))
                        .show();
                }
                // The click is consumed even when nothing is selected and no dialog appears.
                return true;
            } else if(itemId == R.id.menu_cancel) {
                adapter.selectedPositions.clear();
                mode.finish();
                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Hides the fab, disables dragging, sets the title to zero items and rebinds every
            // row, so the checkboxes appear and the handles hide.
            mode.getMenuInflater().inflate(R.menu.menu_tea_list_multiselect, menu);

            // Hide the add-tea fab.
            fab.hide();

            adapter.dragEnabled = false;

            updateSelectionTitle(mode, 0);

            adapter.notifyDataSetChanged();

            return true;
        }

        // Formats the selection count into the title string resource.
        private void updateSelectionTitle(ActionMode mode, long count) {
            mode.setTitle(String.format(getString(R.string.info_num_elements_selected), count));
        }

        // Unchecks everything and refreshes the holders, then leaves selection mode and refreshes
        // them again. It then clears the adapter's copy and rebinds all rows with dragging
        // enabled.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clear the list selection ...
            selectionState.checkedItems.clear();
            selectionState.updateAll();

            selectionState.selectionMode = false;
            selectionState.updateAll();

            actionMode = null;
            adapter.selectedPositions.clear();

            // Set drag handlers to active again.
            adapter.dragEnabled = true;
            adapter.notifyDataSetChanged();

            // Show add-tea fab.
            fab.show();
        }

        // Returns true only if some item's visibility changed, which tells the framework the menu
        // must be redrawn. Example: with 0 checked only menu_cancel stays visible; after the first
        // check every item becomes visible.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Only the cancel item is visible while nothing is selected.
            long numCheckedItems = countSelectedTeas(TeaListFragment.this);
            boolean changed = false;

            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                boolean visible = numCheckedItems > 0 || item.getItemId() == R.id.menu_cancel;
                // Update visibility if necessary.
                if(item.isVisible() != visible) {
                    item.setVisible(visible);
                    changed = true;
                }

            }

            return changed;
        }
    };

    /**
     * Counts entries in checkedItems whose value is true; keys stored as false are ignored.
     * Returns 0 for an empty map.
     */
    public static long countSelectedTeas(TeaListFragment teaListFragment) {
        CheckableManager state = teaListFragment.selectionState;

        List<Integer> checkedPositions = new ArrayList<>();
        for(int i = 0; i < state.checkedItems.size(); i++) {
            if(state.checkedItems.valueAt(i))
                checkedPositions.add(state.checkedItems.keyAt(i));
        }

        return checkedPositions.size();
    }

    /**
     * Sort modes of the tea list.
     */
    private static final int SORTMODE_MANUAL = 0,
        SORTMODE_ALPHA = 1,
        SORTMODE_LAST_USE = 2,
        SORTMODE_FREQUENCY = 3;
    /**
     * Lets a measured view choose its natural height, as used for the row animations.
     */
    public static final int UNSPECIFIED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Dispatches a tea's context-menu item. It returns true for every id handled here and false
     * for any other, so the caller can fall back.
     */
    public static boolean handleTeaMenuAction(TeaListFragment teaListFragment, Tea tea, int menuItemId) {
        switch(menuItemId) {
            case R.id.menu_load_tea:
                teaListFragment.loadTea(tea, false);
                return true;
            case R.id.menu_start_tea:
                teaListFragment.loadTea(tea, true);
                return true;
            case R.id.menu_edit:
                // Records the tea's old position and id, so that after the editor returns
                // refreshTeaList can find its new position and the rows can animate.
                teaListFragment.editPosition = teaListFragment.clickedPosition;
                teaListFragment.targetPosition = -1;
                teaListFragment.editedTeaId = tea.teaId;
                teaListFragment.transitionState = 0;
                teaListFragment.openTeaEditor(tea, false);
                return true;
            case R.id.menu_show_history_of_tea:
                teaListFragment.openTeaHistory(tea.teaId, teaListFragment.getContext());
                return true;
            case R.id.menu_tea_infusion_dialog:
                teaListFragment.openInfusionDialog(tea, teaListFragment.getContext());
                return true;
            case R.id.menu_tea_amount_dialog:
                teaListFragment.openAmountDialog(tea, teaListFragment.getContext());
                return true;
            case R.id.menu_delete:
                // get throws for a position out of range, such as -1; that case is logged and the
                // click is consumed without showing a dialog.
                int position = teaListFragment.clickedPosition;
                String title = teaListFragment.getResources().getString(R.string.confirm_delete_caption);
                try {
                    Tea clicked = teaListFragment.teas.get(position);
                    // The tea's name, or its default name, becomes the dialog title; the caption
                    // string is used only if the entry is null.
                    title = clicked != null ? clicked.nameOrDefault(teaListFragment.getContext()) : title;
                } catch(Exception ex) {
                    Log.v(TAG, "askDeleteTea exception at position " + position + ":" + ex.getMessage());

                    return true;
                }


                new AlertDialog.Builder(teaListFragment.getContext())
                    .setTitle(title)
                    .setIcon(R.drawable.ic_delete_black_24dp)
                    .setMessage(R.string.confirm_delete_description)
                    .setPositiveButton(R.string.ok, new DeleteTeaClickListener(teaListFragment, position))
                    .setNegativeButton(R.string.cancel, new NoOpClickListener(teaListFragment))
                    .show();

                return true;
        }

        return false;
    }

    /** Lets the given item view grow and shrink back. */
    public static void pulseItemView(TeaListFragment teaListFragment, View view) {
        if(view != null) {
            AnimationSet set = new AnimationSet(true);

            Animation blowUp = AnimationUtils.loadAnimation(teaListFragment.getContext(), R.anim.blow_up_from_center);
            blowUp.setDuration(250);
            set.addAnimation(blowUp);

            Animation blowDown = AnimationUtils.loadAnimation(teaListFragment.getContext(), R.anim.blow_down_to_center);
            blowDown.setStartOffset(blowUp.getDuration());
            blowDown.setDuration(250);
            set.addAnimation(blowDown);

            set.setZAdjustment(Animation.ZORDER_TOP);
            view.startAnimation(set);
        }
    }

    /**
     * Shows the hint card for cardId unless the preference "info_shown_id" plus cardId is already
     * true. Confirming the card stores that flag, so each card is dismissed once and for good.
     * Example: dismissing card 2 stores info_shown_id2, while card 1 can still show when the list
     * becomes empty.
     */
    public void showInfoCard(int cardId) {
        final Context context = getContext();

        boolean shown = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("info_shown_id" + cardId, false);
        if(shown) {
            rootView.findViewById(R.id.info_card)
                .setVisibility(View.GONE);
        } else {
            String text;
            // Final copy of cardId for the click listener.
            final int id = cardId;
            final View infoCard = rootView.findViewById(R.id.info_card);
            TextView infoCardText = rootView.findViewById(R.id.tvInfoText);
            TextView infoCardConfirm = rootView.findViewById(R.id.tvInfoConfirm);
            // If any of the three views is missing, the card is hidden.
            if(infoCard != null && infoCardText != null && infoCardConfirm != null) {
                // Card 1 holds the empty-list hint and card 2 the non-empty one; any other id
                // yields no text and hides the card.
                switch(cardId) {
                    case 1:
                        text = context.getResources().getString(R.string.info_actions_empty_list);
                        break;
                    case 2:
                        text = context.getResources().getString(R.string.info_actions_non_empty_list);
                        break;
                    default:
                        text = null;
                }

                if(text != null && !text.isEmpty()) {
                    infoCardText.setText(text);
                    infoCardConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Save id state.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("info_shown_id" + id, true).apply();

                            // Disable info card view.
                            infoCard.setVisibility(View.GONE);
                        }
                    });

                    infoCard.setVisibility(View.VISIBLE);

                } else {
                    infoCard.setVisibility(View.GONE);
                }

            } else {
                rootView.findViewById(R.id.info_card)
                    .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tea_list_fragment, menu);

        // Filters on every keystroke as well as on submit. Returning false leaves the SearchView's
        // own handling in place.
        MenuItem searchMenuItem = menu.findItem(R.id.menu_filter_list);
        final SearchView searchWidget = (SearchView)searchMenuItem.getActionView();
        searchWidget.setOnSearchClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Applies the search background when the search field is opened.
                searchWidget.setBackgroundResource(R.drawable.background_search_view);
            }
        });

        searchWidget.setOnCloseListener(new SearchView.OnCloseListener() {
            // Returning false lets the SearchView collapse itself as usual.
            @Override public boolean onClose() { return false; }
        });

        searchWidget.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.searchFilter.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.searchFilter.filter(query);
                return false;
            }
        });

        // Set current search state.
        this.searchView = searchWidget;
        if(savedState != null) {
            // Uses the widget's current state as the default, so a bundle without the key changes
            // nothing.
            boolean iconified = savedState.getBoolean("searchView_isIconified", searchWidget.isIconified());
            CharSequence query = savedState.getCharSequence("searchView_query",null);

            if(searchWidget.isIconified() != iconified)
                searchWidget.setIconified(iconified);

            // setQuery with submit true runs onQueryTextSubmit, which applies the saved filter
            // again.
            if(!iconified && !TextUtils.isEmpty(query))
                searchWidget.setQuery(query, true);
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Finishing the mode runs onDestroyActionMode, which resets the selection and shows the
        // fab.
        if(this.actionMode != null)
            this.actionMode.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if(id == R.id.menu_start_selection) {
            startMultiSelect();
            return true;
        } else if(id == R.id.menu_delete_all_teas) {
            // Clears the animation fields so the rebinds after deletion do not animate.
            targetPosition = -1;
            editPosition = -1;
            editedTeaId = -1;
            transitionState = 0;

            // With an empty list only a toast is shown, not the confirmation dialog.
            if(adapter.getItemCount() == 0) {
                Toast.makeText(getContext(), getString(R.string.toast_no_tea_in_chest), Toast.LENGTH_SHORT).show();
            } else {
                TeaDatabase teaDatabase = new TeaDatabase(getContext());

                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setTitle(R.string.confirm_delete_caption);
                adb.setMessage(R.string.confirm_delete_all_description);
                adb.setPositiveButton(R.string.ok, new ClearHistoryClickListener(this, teaDatabase));
                adb.setNegativeButton(R.string.cancel, new NoOpDialogListener(this));
                adb.show();
            }

            return true;
        } else if(id == R.id.menu_sort_order) {
            // Store current sort-mode, as we need the value later.
            final int oldSortMode = this.sortMode;

            String[] names = getResources().getStringArray(R.array.sort_mode);
            final AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
            ab.setTitle(getResources().getString(R.string.caption_sort_mode));
            // sortMode doubles as the index of the checked entry.
            ab.setSingleChoiceItems(names,
                sortMode, new SortModeListener(this, oldSortMode))
                .setNegativeButton(R.string.cancel, new NoOpClickListener2(this))
                .create().show();

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Stores the edited tea id and the selected positions as "selectedTeasCount" plus keys
     * "selectedTea0" onward. Example: positions 1 and 4 checked give selectedTeasCount 2,
     * selectedTea0 = 1 and selectedTea1 = 4.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save selected items.
        SparseBooleanArray selection = this.adapter.selectedPositions;
        outState.putLong("idOfEditedTea", this.editedTeaId);
        outState.putLong("selectedTeasCount", selection.size());
        for(int i = 0; i < selection.size(); i++) {
            outState.putInt("selectedTea" + i, selection.keyAt(i));
        }

        // Store state of search view.
        if(searchView != null) {
            outState.putBoolean("searchView_isIconified", searchView.isIconified());

            // The query is stored only while the search field is open and not empty.
            if(!searchView.isIconified()) {
                if(!TextUtils.isEmpty(searchView.getQuery()))
                    outState.putCharSequence("searchView_query", searchView.getQuery());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loads teas first, so the restored positions below can index into the list.
        this.refreshTeaList();

        savedState = savedInstanceState;
        if(savedInstanceState != null) {
            editedTeaId = savedInstanceState.getLong("idOfEditedTea", -1);

            long numSelectedItems = savedInstanceState.getLong("selectedTeasCount", 0);
            // Re-enters multi-select and replays each saved position through the selection
            // manager, the callback and the adapter, as a live selection would.
            if(numSelectedItems > 0) {
                // First, place selection into the selection state map:
                // - Set multiselect to active.
                startMultiSelect();
                // - Foreach selected item in the list ...
                for(int i = 0; i < numSelectedItems; i++) {
                    int checkedPosition = savedInstanceState.getInt("selectedTea" + i, -1);
                    long teaId = teas.get(checkedPosition).teaId;
                    selectionState.setChecked(checkedPosition,true);

                    // Update the visuals as if the callback had been triggered by a selection.
                    multiSelectCallback.onItemCheckedStateChanged(actionMode,checkedPosition,teaId,true);

                    // Mark the adapter as dirty and visualize the selection to the item list.
                    adapter.setItemSelected(checkedPosition, true);
                }

                // Rebinds every row so the restored checks are drawn.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the tea at a list position from the database: its row and its additional infusions,
     * and it sets tea_id to -1 in its statistics rows so they remain but no longer point to it.
     * The teas list itself is untouched, so callers refresh afterwards. An invalid position is
     * logged and nothing is deleted.
     */
    public final void onTeaDeleted(int position) {
        long id;
        try {
            id = teas.get(position).teaId;
        } catch(Exception ex) {
            Log.v(TAG, "onTeaDeleted exception at position " + position + ":" + ex.getMessage());
            return;
        }

        Context context = getContext();
        TeaDatabase.TeaDbHelper teaDbHelper = new TeaDatabase.TeaDbHelper(context, "DB_TEA");
        SQLiteDatabase db = teaDbHelper.getWritableDatabase();

        // remove database entry

        db.delete("TEA", "_id=?", new String[]{String.valueOf(id)});
        db.delete("TEA_ADDITIONAL_INFUSIONS", "tea_id=?", new String[]{String.valueOf(id)});

        // Remove tea-id from statistics entries.
        ContentValues values = new ContentValues();
        values.put("tea_id", -1);
        db.update("TEA_STATISTICS", values, "tea_id=?", new String[]{String.valueOf(id)});

        try {
            // Errors while closing the helper are ignored.
            teaDbHelper.close();
        } catch(Exception ex) {
        }
    }

    /**
     * Reloads the list and the animation target. The adapter and the drag helper are created only
     * on the first call, which needs recyclerView from onCreateView. It then reapplies an open
     * search, rebinds all rows and updates the hint card.
     */
    public final void refreshTeaList() {
        targetPosition = -1;

        // Create adapter if not existent.
        if(adapter == null) {
            // Set adapter to list.
            adapter = new TeaListAdapter(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Init drag and drop helper
            itemTouchHelper = new ItemTouchHelper(new SwipeCallback(this.adapter, this.getContext().getApplicationContext()));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        teas.clear();
        teas.addAll(getTeaList());

        // Find the position of the tea item that was modified last, if any.
        switch(transitionState) {
            // Only the edit and add transitions need a target position, so other states leave it
            // at -1.
            case 4:
            case 2:
                for(int i = 0; i < teas.size(); i++) {
                    Tea tea = teas.get(i);
                    if(editedTeaId != -1 && tea.teaId == this.editedTeaId) {
                        targetPosition = i;
                        editedTeaId = -1;
                        break;
                    }
                }
                break;
        }

        // Update filter ...
        SearchView currentSearchView = searchView;
        if(currentSearchView != null && !currentSearchView.isIconified()) {
            // The filter runs asynchronously, so the filtered list replaces teas after this method
            // returns.
            adapter.searchFilter.filter(currentSearchView.getQuery());
        }

        adapter.notifyDataSetChanged();

        updateEmptyState();
    }

    /**
     * Static access to getTeaList, used by the adapter's filter on its worker thread.
     */
    public static ArrayList<Tea> readTeaList(TeaListFragment teaList) {
        return teaList.getTeaList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.tea_list_fragment, container, false);

        // Enable options menu view.
        setHasOptionsMenu(true);

        // Create recycler manager.
        recyclerView = rootView.findViewById(R.id.listViewTeas);
        // Row changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);

        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTea();
            }
        });

        // Add a bottom margin to the last item, so the fab does not hide it.
        {
            // Space of one fab plus a margin on each side. Example: a fab of 56 px and margins of
            // 16 px give 56 + 2 * 16 = 88 px. Each dimension is cut to an int before it is added
            // or doubled.
            int px = (int) getResources().getDimension(R.dimen.fab_size);
            px += (int) getResources().getDimension(R.dimen.fab_margin) * 2;
            // Index -1 appends the decoration after any others.
            recyclerView.addItemDecoration(new SpacingItemDecoration(px), -1);
        }

        // Set tea list sort mode.
        sortMode = PreferenceManager.getDefaultSharedPreferences(getContext())
            .getInt(getString(R.string.pref_key_current_sort_mode), SORTMODE_ALPHA);

        if(AlarmScheduler.isDarkMode(getContext())) {
            View darkModeLayer = rootView.findViewById(R.id.viewDarkModeBackgroundOverlay);
            if(darkModeLayer != null) {
                darkModeLayer.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void syncCallbacks() {
        // callbacks can be null, so the title is set only when they are present.
        if(callbacks != null)
            callbacks.setTitle(getString(R.string.menu_list));
    }

    /**
     * Sends the tea id as extra "id" in an ActivityResult with code 10 to start it at once, or 9
     * to only load it; nothing is posted without callbacks.
     */
    @Override
    public void loadTea(Tea tea, boolean startImmediately) {
        // Pass back the tea to be loaded, separate trigger of alarm if requested.
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putLong("id", tea.teaId);
        data.putExtras(extras);

        if(callbacks != null) callbacks.postEvent(new ActivityResult(startImmediately ? 10 : 9, data));
    }

    /**
     * Opens the database and first queries by name, ascending. Other sort modes close that cursor
     * and open their own: manual order then name, last use descending, or use count descending
     * then name. Every row is read into a new list, and the cursor and database are closed before
     * returning.
     */
    public final ArrayList<Tea> getTeaList() {
        ArrayList<Tea> tmpList = new ArrayList<>();
        TeaDatabase teaDB = new TeaDatabase(getContext());
        teaDB.open();

        Cursor readCursor = teaDB.queryTeas("name", true);
        switch(sortMode) {
            // Alphabetical order keeps the first cursor unchanged.
            case SORTMODE_ALPHA:
                // Sort alphabetically
                break;
            case SORTMODE_MANUAL:
                readCursor.close();
                readCursor = teaDB.queryTeasOrdered("manual_sort_order",true,"name",true);
                break;
            case SORTMODE_LAST_USE:
                readCursor.close();
                readCursor = teaDB.queryTeas("last_use_date",false);
                break;
            case 4:
                Toast.makeText(getContext(), "TODO: Implement SortMode = "+sortMode, Toast.LENGTH_LONG).show();
                break;
            case SORTMODE_FREQUENCY:
                // Order by frequency.
                readCursor.close();
                readCursor = teaDB.queryTeasOrdered("count_uses",false,"name",true);
                break;
        }
        while(readCursor.moveToNext()) {
            tmpList.add(teaDB.readTea(readCursor));
        }
        readCursor.close();
        teaDB.close();

        return tmpList;
    }

    /**
     * Card 2 for a non-empty list, card 1 for an empty one.
     */
    public void updateEmptyState() {
        // Check if infocard should be shown.
        int cardId = teas.size() > 0 ? 2 : 1;
        showInfoCard(cardId);
    }

    /**
     * Creates a blank tea whose amount unit comes from the preferences, marks it pending and
     * remembers its id, so the editor result can find and animate it.
     */
    private void addTea() {
        Tea newTea = new Tea();
        newTea.amountUnit = AmountUnit.fromCode(AlarmScheduler.readAmountUnitCode(PreferenceManager.getDefaultSharedPreferences(getContext())));

        newTeaPending = true;
        targetPosition = -1;
        editedTeaId = newTea.teaId;
        openTeaEditor(newTea,true);
    }

    /**
     * Passes the tea in a bundle along with "isNewTea". Request code 3 routes the result to the
     * editor branch of onActivityResult, and clearing transitionState keeps rebinds from replaying
     * an old animation while the editor is open.
     */
    public final void openTeaEditor(Tea tea, boolean isNewTea) {
        // Create intent to open editor for tea.
        Intent intent = new Intent(getContext(), TeaEditorActivity.class);
        Bundle extras = new Bundle();
        tea.saveToBundle(extras);
        extras.putBoolean("isNewTea", isNewTea);
        intent.putExtras(extras);

        transitionState = 0;

        startActivityForResult(intent, 3);
    }

    /**
     * Shows the tea's history in a dialog holding a vertical RecyclerView with a TeaHistoryAdapter
     * for teaId. OK just closes it; the negative button opens the details through
     * ShowTeaHistoryListener.
     */
    private void openTeaHistory(long teaId, Context context) {
        // Show the history of the tea in a dialog.
        ShowTeaHistoryListener showDetailsListener = new ShowTeaHistoryListener(this, teaId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RecyclerView list = new RecyclerView(context);
        builder.setView(list);
        list.setHasFixedSize(false);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(new TeaHistoryAdapter(context, null, teaId, false));
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.button_show_details, showDetailsListener);
        builder.setOnCancelListener(null);
        builder.create().show();
    }

    private void openInfusionDialog(final Tea tea, Context context) {
        // The selection is reported to InfusionSelectListener with this fragment.
        InfusionIndexDialog infusionIndexDialog = new InfusionIndexDialog(context, tea);

        infusionIndexDialog.listener = new InfusionSelectListener(this);

        infusionIndexDialog.show();
    }

    private void openAmountDialog(final Tea tea, Context context) {
        // The chosen amount is reported to WaterAmountSelectListener with this fragment.
        WaterAmountDialog dialog = new WaterAmountDialog(context, tea);
        dialog.listener = new WaterAmountSelectListener(this);
        dialog.show();
    }

    /**
     * Allows every menu item.
     */
    public boolean isMenuItemAllowed(int menuItemId) {
        return true;
    }

    @Override
    public boolean startMultiSelect() {
        // Returns false when selection mode is already on, so only one action mode is started.
        if(!selectionState.selectionMode) {
            // Start 'selection mode'.
            selectionState.selectionMode = true;
            selectionState.updateAll();

            // The cast requires getActivity() to return an AppCompatActivity.
            this.actionMode = ((AppCompatActivity)getActivity()).getDelegate().startSupportActionMode(multiSelectCallback);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code 2 just refreshes. For the editor, request code 3, the result code becomes
     * transitionState. Result 3 deletes the tea at editPosition and refreshes, unless a new tea
     * was pending; result 4 reads the tea id so refreshTeaList can find it. 500 ms later, as long
     * as the animations run, transitionState returns to 0 so later rebinds do not replay them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2) {
            // Refresh the list.
            refreshTeaList();
        } else if(requestCode == 3) {
            // Result of the tea editor.
            transitionState = resultCode;
            if(resultCode == 3) {
                if(!newTeaPending) {
                    onTeaDeleted(editPosition);
                    refreshTeaList();
                } else {
                    newTeaPending = false;
                }
            } else if(resultCode == 2) {
                refreshTeaList();
            } else if(resultCode == 4) {
                // Result 4 needs data with extras holding the tea id under "id".
                Bundle extras = data.getExtras();
                editedTeaId = extras.getLong("id");

                refreshTeaList();
                newTeaPending = false;
            } else {
                refreshTeaList();
            }

            // Reset transition state.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    transitionState = 0;
                }
            }, 500);
        }
    }
}

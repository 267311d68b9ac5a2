/*
 * Mirrors a switch toggle into the list's multi-select state for the position captured at bind
 * time: it records it in selectionState, reports it with the tea id to multiSelectCallback for the
 * current actionMode, and marks the adapter item selected. adapter.listener must be a
 * TeaListFragment, or the cast throws.
 */
package app.settings;

import android.widget.CompoundButton;

public class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

  public final TeaListFragment.TeaListAdapter adapter;
  public final int position;
  public final TeaListFragment.TeaViewHolder holder;

  public SwitchCheckedListener(TeaListFragment.TeaListAdapter adapter, int position, TeaListFragment.TeaViewHolder holder) {
    this.adapter = adapter;
    this.position = position;
    this.holder = holder;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    TeaListFragment fragment = (TeaListFragment) adapter.listener;
    fragment.selectionState.setChecked(position, isChecked);

    fragment.multiSelectCallback.onItemCheckedStateChanged(fragment.actionMode, position, holder.tea.teaId, isChecked);
    fragment.adapter.setItemSelected(position, isChecked);
  }
}

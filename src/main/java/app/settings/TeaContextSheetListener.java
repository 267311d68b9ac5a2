/*
 * Opens a context sheet for one tea row: it stores the clicked position and row view in the list
 * fragment, inflates the sheet layout, shows the tea's name and cup, and builds a dialog around
 * it. Each menu entry is shown or hidden from the tea's data and isMenuItemAllowed, then gets an
 * ItemActionClickListener with the tea, entry id and dialog. adapter.listener must be a
 * TeaListFragment.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.Tea;
import com.beldanex.teatime.R;
import app.util.AlarmScheduler;

public class TeaContextSheetListener implements View.OnClickListener {

  public final TeaListFragment.TeaListAdapter adapter;
  public final int position;
  public final View itemView;
  public final TeaListFragment.TeaViewHolder holder;

  public TeaContextSheetListener(TeaListFragment.TeaListAdapter adapter, int position, View itemView, TeaListFragment.TeaViewHolder holder) {
    this.adapter = adapter;
    this.position = position;
    this.itemView = itemView;
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    TeaListFragment fragment = (TeaListFragment) adapter.listener;
    // Stored on the fragment alongside the row view, for use after this method returns.
    fragment.clickedPosition = position;

    // for context sheet action
    fragment.clickedItemView = itemView;

    final Tea item = holder.tea;

    // Inflated without a parent, because the AlertDialog supplies the container through setView.
    View contextSheetView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.tea_list_item_context_sheet, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
    builder.setView(contextSheetView);

    TextView teaName = contextSheetView.findViewById(R.id.tvTeaName);
    teaName.setText(item.name);

    ImageView cupImage = contextSheetView.findViewById(R.id.ivTeaCup);
    AlarmScheduler.showTeaCup(fragment.getContext(), item, cupImage);

    // Created before the loop so every entry's listener can receive the dialog.
    final AlertDialog dialog = builder.create();

    // Every id here must exist in the sheet layout, since findViewById would otherwise give null
    // and the loop would fail.
    int[] selectableMenuItemIds = {
        R.id.menu_load_tea,
        R.id.menu_start_tea,
        R.id.menu_tea_amount_dialog,
        R.id.menu_tea_infusion_dialog,
        R.id.menu_show_history_of_tea,
        R.id.menu_edit,
        R.id.menu_delete};
    for (int menuId : selectableMenuItemIds) {
      final View menuItemView = contextSheetView.findViewById(menuId);

      // Amount shows only for a positive amount per liter, and infusion only for more than one
      // infusion. isMenuItemAllowed can still hide any entry afterwards. Every entry gets a
      // listener that holds the dialog.
      if (menuId == R.id.menu_tea_amount_dialog)
        menuItemView.setVisibility(item.amountPerLiter > 0 ? View.VISIBLE : View.GONE);

      if (menuId == R.id.menu_tea_infusion_dialog)
        menuItemView.setVisibility(item.infusionCount() > 1 ? View.VISIBLE : View.GONE);

      if (!fragment.isMenuItemAllowed(menuId))
        menuItemView.setVisibility(View.GONE);

      menuItemView.setOnClickListener(new ItemActionClickListener(this, item, menuId, dialog));
    }

    // Shown only after all entries are wired and their visibility is set.
    dialog.show();
  }
}

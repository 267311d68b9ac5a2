/*
 * Click handler that calls TeaTimeFragment.toggleCommentAndRefresh on its owner with true,
 * whichever view was clicked.
 */
package app.settings;

import android.view.View;

public class ShowAdvancedClickListener implements View.OnClickListener {
  public final TeaTimeFragment owner;

  public ShowAdvancedClickListener(TeaTimeFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    TeaTimeFragment.toggleCommentAndRefresh(owner, true);
  }
}

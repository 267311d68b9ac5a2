/*
 * On any click, passes its owner and true to TeaTimeFragment.toggleCommentAndRefresh; the clicked
 * view is ignored.
 */
package app.settings;

import android.view.View;

public class ShowDetailsClickListener implements View.OnClickListener {
  public final TeaTimeFragment owner;

  public ShowDetailsClickListener(TeaTimeFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    TeaTimeFragment.toggleCommentAndRefresh(owner, true);
  }
}

/*
 * Click handler forwarding to TeaTimeFragment.toggleCommentAndRefresh with its owner and true,
 * regardless of the view.
 */
package app.settings;

import android.view.View;

public class ShowOptionsClickListener implements View.OnClickListener {
  public final TeaTimeFragment owner;

  public ShowOptionsClickListener(TeaTimeFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    TeaTimeFragment.toggleCommentAndRefresh(owner, true);
  }
}

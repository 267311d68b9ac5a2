/*
 * Builds a LayoutScaler from the owner's cup image, progress and overlay views, stores it in
 * owner.cupScaler, and only then makes the progress view visible.
 */
package app.settings;

import android.view.View;

import app.editor.listeners.LayoutScaler;

public class DelayedViewSetupRunnable implements Runnable {
  public final TeaTimeFragment owner;

  public DelayedViewSetupRunnable(TeaTimeFragment owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.cupScaler = new LayoutScaler(owner.cupImage, owner.cupProgress, owner.cupProgressOverlay);
    owner.cupProgress.setVisibility(View.VISIBLE);
  }
}

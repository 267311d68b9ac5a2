package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The host must implement ScreenCallbacks. syncCallbacks runs on attach and again in Q().
 */
public class BaseSettingsFragment extends Fragment {
  // region activity interface
  public ScreenCallbacks callbacks;
  // endregion activity interface

  @Override
  public void V(Bundle savedInstanceState) {
    F = true;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {}

  @Override
  public void I() {
    F = true;
  }

  @Override
  public void J() {
    F = true;
  }

  @Override
  public void K() {
    F = true;

    callbacks = null;
  }

  @Override
  public void C(Bundle savedInstanceState) {
    F = true;
  }

  @Override
  public void T() {
    F = true;
  }

  @Override
  public void S() {
    F = true;
  }

  @Override
  public void Q() {
    F = true;
    syncCallbacks();
  }

  @Override
  public void P() {
    F = true;
  }

  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ScreenCallbacks) {
      callbacks = (ScreenCallbacks) context;
      syncCallbacks();
    } else {
      throw new RuntimeException(context.toString() + " must implement FragmentListener");
    }
  }

  @Override
  public void F(Bundle savedInstanceState) {
    super.F(savedInstanceState);
  }

  /**
   * Falls back to j() when the superclass returns null.
   */
  @Override
  public Context n() {
    Context context = super.n();
    if (context == null)
      context = j();
    return context;
  }

  // Overridden by subclasses to push their state to the callbacks.
  public void syncCallbacks() {
    // Subclasses must override this. The base version throws, and onAttach calls it, so a subclass
    // without an override fails on attach.
    throw new NullPointerException();
  }
}

package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.base.ActivityResult;

/**
 * The host must implement ScreenCallbacks. syncCallbacks runs on attach and again in onResume().
 */
public class BaseSettingsFragment extends Fragment {
  // region activity interface
  public ScreenCallbacks callbacks;
  // endregion activity interface

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {}

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    callbacks = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    syncCallbacks();
  }

  @Override
  public void onPause() {
    super.onPause();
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
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Falls back to getActivity() when the superclass returns null.
   */
  @Override
  public Context getContext() {
    Context context = super.getContext();
    if (context == null)
      context = getActivity();
    return context;
  }

  // Overridden by subclasses that take events from the host; true when the event was handled.
  public boolean handleEvent(ActivityResult event) {
    return false;
  }

  // Overridden by subclasses to push their state to the callbacks.
  public void syncCallbacks() {
    // Subclasses must override this. The base version throws, and onAttach calls it, so a subclass
    // without an override fails on attach.
    throw new NullPointerException();
  }
}

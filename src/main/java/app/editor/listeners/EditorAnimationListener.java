/*
 * Disables the infusion layout while an editor animation runs and, when the animation ends, has
 * the activity rebuild its infusion views through refreshInfusionViewsFor; repeats need no
 * handling.
 */
package app.editor.listeners;

import android.view.animation.Animation;

import com.beldanex.teatime.TeaEditorActivity;

public class EditorAnimationListener implements Animation.AnimationListener {
    public final TeaEditorActivity activity;

    public EditorAnimationListener(TeaEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.activity.infusionLayout.setEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        TeaEditorActivity.refreshInfusionViewsFor(this.activity);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

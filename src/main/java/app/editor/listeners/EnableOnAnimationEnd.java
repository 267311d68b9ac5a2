/*
 * Animation listener that re-enables the activity's infusionLayout once an animation finishes,
 * ignoring start and repeat events.
 */
package app.editor.listeners;

import android.view.animation.Animation;

import com.beldanex.teatime.TeaEditorActivity;

public class EnableOnAnimationEnd implements Animation.AnimationListener
{
    public final TeaEditorActivity activity;

    public EnableOnAnimationEnd(TeaEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // infusionLayout is read when the animation ends, so whatever view the activity holds at
        // that moment is enabled.
        activity.infusionLayout.setEnabled(true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}

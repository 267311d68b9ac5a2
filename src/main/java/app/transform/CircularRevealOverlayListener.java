/*
 * Shows a drawable over a circular-reveal widget only while an animation runs. onAnimationStart
 * sets it as the widget's reveal overlay, and onAnimationEnd clears it to null, so the overlay
 * never outlives the animation.
 */
package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class CircularRevealOverlayListener extends AnimatorListenerAdapter {

	public final CircularRevealWidget revealWidget;
	public final Drawable overlayDrawable;

	public CircularRevealOverlayListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget, Drawable overlayDrawable)
	{
		super();
		this.revealWidget = revealWidget;
		this.overlayDrawable = overlayDrawable;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Setting null removes the overlay once the reveal has finished.
		revealWidget.setCircularRevealOverlayDrawable(null);
	}

	@Override
	public void onAnimationStart(Animator animation) {
		revealWidget.setCircularRevealOverlayDrawable(overlayDrawable);
	}
}

package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {

	public final CircularRevealWidget revealWidget;

	public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget)
	{
		super();
		this.revealWidget = revealWidget;
	}

	/**
	 * After the animation, the radius is set to Float.MAX_VALUE and the info is handed back through
	 * setRevealInfo.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		CircularRevealWidget.RevealInfo revealInfo = revealWidget.getRevealInfo();
		revealInfo.radius = Float.MAX_VALUE;
		revealWidget.setRevealInfo(revealInfo);
	}
}

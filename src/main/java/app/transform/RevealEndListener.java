package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {

	public final c.c.a.a.p.d revealWidget;

	public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, c.c.a.a.p.d revealWidget)
	{
		super();
		this.revealWidget = revealWidget;
	}

	/**
	 * After the animation, c is set to Float.MAX_VALUE and the info is handed back through
	 * setRevealInfo.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		c.c.a.a.p.d.e revealInfo = revealWidget.getRevealInfo();
		revealInfo.c = Float.MAX_VALUE;
		revealWidget.setRevealInfo(revealInfo);
	}
}

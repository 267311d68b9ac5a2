package app.transform;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;

/**
 * Declares only the layout constructor; all behaviour comes from its superclass.
 */
public class FabRevealView extends CircularRevealCardView
{
	public FabRevealView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

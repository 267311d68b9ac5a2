package app.transform;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;

/**
 * Declares only the layout constructor; all behaviour comes from its superclass.
 */
public class FabRevealHolder extends CircularRevealFrameLayout
{
	public FabRevealHolder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

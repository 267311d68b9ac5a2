/*
 * Image button for the picker's arrows that ends long-press repeating. On key up of centre or
 * enter, or on touch or trackball up or cancel, resetPressState clears the incrementing or
 * decrementing flag of the linked picker, chosen by this button's id, which lets repeatRunnable
 * stop. setNumberPicker must run before these events because picker is read without a null check.
 */
package com.beldanex.teatime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class NumberPickerButton extends AppCompatImageButton
{
	/**
	 * Set by the NumberPicker constructor outside layout preview.
	 */
	public NumberPicker picker;

	public NumberPickerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			resetPressState();

		// The flag is cleared before the superclass handles the event, so normal click handling
		// still follows.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			resetPressState();

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			resetPressState();

		return super.onTrackballEvent(event);
	}

	public void setNumberPicker(NumberPicker picker)
	{
		this.picker = picker;
	}

	public final void resetPressState()
	{
		if(R.id.increment == getId())
		{
			picker.incrementing = false;
		}
		else if(R.id.decrement == getId())
		{
			picker.decrementing = false;
		}
	}
}

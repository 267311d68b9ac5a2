/*
 * A vertical number spinner built from increment and decrement buttons and a numeric text field
 * inflated from a layout. Clicks, long-press repeats and typed text all reach value through
 * changeValue or validateInput. Both record previousValue, notify the OnChangeListener when the
 * value differs, and rewrite the text through updateInputText. A long press sets incrementing or
 * decrementing and posts repeatRunnable, which reposts itself every repeatDelay ms until
 * NumberPickerButton clears the flag. Until setRange runs, min and max are both 0, so every step
 * lands on 0.
 */
package com.beldanex.teatime;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.editor.listeners.NumberPickerTextWatcher;

import java.util.Formatter;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener, View.OnKeyListener
{
	public final EditText textField;
	public NumberPickerButton incrementButton;
	public NumberPickerButton decrementButton;
	public String[] displayedValues;
	public int maxValue;
	public int minValue;
	public static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	public int value = 0;
	public int previousValue = 0;
	/**
	 * True only around the setText call in updateInputText, which marks that edit as coming from
	 * the picker itself.
	 */
	public boolean updating = false;
	public boolean wrapping = true;
	public boolean interactive = true;
	/**
	 * Set by onLongClick and cleared by NumberPickerButton.resetPressState; repeatRunnable keeps
	 * stepping while either flag is true.
	 */
	public boolean incrementing;
	public boolean decrementing;
	/**
	 * Milliseconds between repeated steps during a long press; setSpeed changes it.
	 */
	public long repeatDelay = 300;
	public final Handler handler;
	public final InputFilter keyFilter;
	public OnChangeListener onChangeListener;
	public ValueFormatter formatter;

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.number_picker, this, true);

		handler = new Handler();

		InputFilter filter = new DisplayedValuesFilter();
		keyFilter = new MaxValueKeyListener();

		// initialise increment button
		incrementButton = findViewById(R.id.increment);
		// In layout preview no listeners are attached, so the preview only renders the inflated
		// views.
		if(!isInEditMode())
		{
			incrementButton.setOnClickListener(this);
			incrementButton.setOnLongClickListener(this);
			incrementButton.setNumberPicker(this);
		}

		// initialise decrement button
		decrementButton = findViewById(R.id.decrement);
		if(!isInEditMode())
		{
			decrementButton.setOnClickListener(this);
			decrementButton.setOnLongClickListener(this);
			decrementButton.setNumberPicker(this);
		}

		// initialise text field
		textField = findViewById(R.id.timepicker_input);
		if(!isInEditMode())
		{
			textField.setOnFocusChangeListener(this);
			textField.setFilters(new InputFilter[]{filter});
			// This sets the keyboard type without installing a key listener, so the filter set
			// above stays in charge of which characters are accepted.
			textField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			textField.setOnKeyListener(this);
			textField.addTextChangedListener(new NumberPickerTextWatcher(this));
		}

		// This routes through the setEnabled override so a picker that starts disabled also
		// disables its buttons and text field.
		if(!isEnabled()) setEnabled(false);
	}

	public void onClick(View v)
	{
		// Typed text is committed first so the step starts from it: if the field shows 7 and + is
		// clicked, the value becomes 8.
		validateInput(textField, false);
		if(!textField.hasFocus()) textField.requestFocus();

		// now perform the increment/decrement
		if(R.id.increment == v.getId())
			changeValue(value + 1, false);
		else if(R.id.decrement == v.getId())
			changeValue(value - 1, false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(!hasFocus)
			validateInput(v, false);
	}

	/**
	 * The listener sees old and new values and is called only when they differ.
	 */
	public final void notifyValueChanged()
	{
		if(onChangeListener != null)
		{
			int previous = this.previousValue;
			int current = this.value;
			if(previous != current)
			{
				onChangeListener.onChange(this, previous, current);
			}
		}
	}

	/**
	 * Returning false leaves key handling to the text field's default behaviour.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		return false;
	}

	public boolean onLongClick(View v)
	{
		// Losing focus triggers onFocusChange, which validates any typed text before repeating
		// starts.
		textField.clearFocus();

		if(R.id.increment == v.getId())
			incrementing = true;
		else if(R.id.decrement == v.getId())
			decrementing = true;
		else
			return true;

		// The first step runs right away; repeatRunnable schedules the ones after it.
		handler.post(repeatRunnable);

		return true;
	}

	public final void updateInputText(boolean wrapAndHighlightValue)
	{
		updating = true;
		int current = this.value;

		String text = "";

		// A non-null formatter must be a TwoDigitFormatter such as SHARED_FORMATTER, because of
		// the cast below. "%02d" pads to two digits: 5 becomes "05", while 123 stays "123".
		if(formatter != null)
		{
			// two-digit formatting through the shared formatter
			TwoDigitFormatter twoDigitFormatter = (TwoDigitFormatter) formatter;
			twoDigitFormatter.args[0] = current;
			// The Formatter appends to this builder, so it is emptied first; otherwise "05"
			// followed by "06" would read "0506".
			twoDigitFormatter.builder.delete(0, twoDigitFormatter.builder.length());
			twoDigitFormatter.formatter.format("%02d", twoDigitFormatter.args);
			text = twoDigitFormatter.formatter.toString();
		}
		else
		{
			text = String.valueOf(current);
		}
		textField.setText(text);
		// Puts the caret after the last character.
		textField.setSelection(textField.getText().length());

		updating = false;
	}

	public final void changeValue(int newValue, boolean wrapAndHighlightValue)
	{
		// Steps past either end wrap around. With a range of 0–59, 60 becomes 0 and -1 becomes 59.
		if(newValue > this.maxValue)
			newValue = minValue;
		else if(newValue < this.minValue)
			newValue = maxValue;

		// previousValue is recorded before notifying, so the listener receives both values.
		this.previousValue = this.value;
		this.value = newValue;

		notifyValueChanged();
		updateInputText(wrapAndHighlightValue);
	}

	public final void validateInput(View v, boolean wrapAndHighlightValue)
	{
		String str = String.valueOf(((TextView) v).getText());

		// An empty field only restores the text of the current value.
		if("".equals(str))
		{
			updateInputText(wrapAndHighlightValue);
			return;
		}

		int current = this.value;

		// parseValue falls back to the current value when the text is not a number.
		int val = parseValue(this, str);
		// Out-of-range text is not wrapped, unlike changeValue. With a range of 0–59, typed 75
		// leaves value unchanged, and the text is then rewritten to it.
		if(val >= minValue && val <= maxValue && current != val)
		{
			this.previousValue = current;
			this.value = val;
			notifyValueChanged();
		}

		updateInputText(wrapAndHighlightValue);
	}

	/**
	 * Neither range checks nor notifies the listener.
	 */
	public void setCurrent(int current)
	{
		this.value = current;
		updateInputText(false);
	}

	public int getCurrent()
	{
		return this.value;
	}

	public void setFormatter(ValueFormatter formatter)
	{
		this.formatter = formatter;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener)
	{
		this.onChangeListener = onChangeListener;
	}

	public final Runnable repeatRunnable = new Runnable()
	{
		public void run()
		{
			int current = 0;
			if(incrementing)
				current = value + 1;
			else if(decrementing)
				current = value - 1;
			else
				return;

			changeValue(current, false);

			// Reposts itself while a flag stays set; once both flags are cleared, the next run
			// returns before reposting.
			handler.postDelayed(this, repeatDelay);
		}
	};

	public interface OnChangeListener
	{
		void onChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface ValueFormatter
	{
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	public void setSpeed(long speed)
	{
		repeatDelay = speed;
	}

	/**
	 * Resets value to min without notifying the listener.
	 */
	public void setRange(int min, int max)
	{
		minValue = min;
		maxValue = max;
		value = min;
		updateInputText(false);
	}

	/**
	 * One instance with a mutable buffer, shared by every picker that uses it.
	 */
	public static final ValueFormatter SHARED_FORMATTER = new TwoDigitFormatter();

	static class TwoDigitFormatter implements ValueFormatter
	{
		public final StringBuilder builder = new StringBuilder();
		public final Formatter formatter = new Formatter(builder);
		public final Object[] args = new Object[1];
	}

	/**
	 * Any exception, including overflow on a long digit string, returns the picker's current
	 * value.
	 */
	public static int parseValue(NumberPicker picker, String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return picker.value;
		}
	}

	/**
	 * When displayedValues is set, an edit is kept only if the resulting text, ignoring case, is a
	 * prefix of some displayed value. With {"Jan","Feb"}, typing "f" is kept and "x" returns "" to
	 * drop it.
	 */
	public class DisplayedValuesFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// keep original filter for numeric-only input
			if(displayedValues == null)
			{
				return keyFilter.filter(source, start, end, dest, dstart, dend);
			}
			else
			{
				String filtered = String.valueOf(source.subSequence(start, end));
				// Builds the text the field would hold after the edit: the part before the
				// replaced span, the new characters, then the rest.
				String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());
				result = result.toLowerCase();
				for(String val : displayedValues)
				{
					String valLowerCase = val.toLowerCase();
					if(valLowerCase.startsWith(result))
					{
						return filtered;
					}
				}
				return "";
			}
		}
	}

	/**
	 * Key listener that accepts digits only and rejects input
	 * which would exceed the maximum value.
	 */
	public class MaxValueKeyListener extends NumberKeyListener
	{
		@Override
		public char[] getAcceptedChars()
		{
			return DIGITS;
		}
		
		@Override
		public int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// NumberKeyListener drops characters outside DIGITS; null means the source is kept as
			// is, so the raw slice is used.
			CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
			if(filtered == null)
			{
				filtered = source.subSequence(start, end);
			}

			String suffix = "" + dest.subSequence(dend, dest.length());
			String result = "" + dest.subSequence(0, dstart) + filtered + suffix;

			// An empty result is allowed so the user can clear the field.
			if("".equals(result))
			{
				return result;
			}

			int val = parseValue(NumberPicker.this,result);
			// With a max of 59, typing 7 after 5 gives 57 and is kept, while typing 9 after 6
			// gives 69 and is dropped.
			if(val > maxValue)
			{
				// reject input above the maximum
				return "";
			}
			else
			{
				return filtered;
			}
		}
	}
}

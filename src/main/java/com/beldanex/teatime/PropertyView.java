/*
 * A horizontal row of an icon and a text, inflated from a layout and set up from XML attributes:
 * text, icon resource, text size in pixels, typeface style and icon height. Each setter changes a
 * child view and then asks for a redraw and a new layout.
 */
package com.beldanex.teatime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PropertyView extends LinearLayout
{
	public ImageView iconView;
	public TextView textView;
	public int iconResId;

	public PropertyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.layout_property_view, this, true);

		iconView = findViewById(R.id.property_icon);
		textView = findViewById(R.id.property_text);
		// The inflated text's own style is the fallback, so a missing textStyle attribute keeps
		// the layout's style.
		int textStyleDefault = textView.getTypeface().getStyle();

		// Load custom attributes
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PropertyView, 0, 0);
		try
		{
			String shownText = typedArray.getString(R.styleable.PropertyView_text);
			iconResId = typedArray.getResourceId(R.styleable.PropertyView_propertyIcon, 0);
			// 12 px is used when the attribute is absent; only positive sizes are applied.
			int textSize = typedArray.getDimensionPixelSize(R.styleable.PropertyView_textSize, 12);
			int textStyle = typedArray.getInt(R.styleable.PropertyView_textStyle, textStyleDefault);
			// -1 marks an absent attribute, so an explicit 0 still gets applied.
			int drawableHeight = typedArray.getDimensionPixelSize(R.styleable.PropertyView_drawableHeight, -1);

			setShownText(shownText);

			// 0 means no icon was given, and the image is cleared.
			if(iconResId != 0)
				iconView.setImageResource(iconResId);
			else
				iconView.setImageDrawable(null);

			if(textSize > 0)
				setTextSize(textSize);

			setTextStyle(textStyle);

			if(drawableHeight >= 0)
				setDrawableHeight(drawableHeight);
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if applying an attribute
			// throws.
			typedArray.recycle();
		}
	}

	public int getDrawableHeight()
	{
		return iconView.getLayoutParams().height;
	}

	public String getShownText()
	{
		return textView.getText().toString();
	}

	public float getTextSize()
	{
		return textView.getTextSize();
	}

	public void setDrawableHeight(int px)
	{
		ViewGroup.LayoutParams params = iconView.getLayoutParams();
		float scale = 0;

		// scale is the new height over the old one. Going from 24 to 48 gives 2, so a fixed width
		// of 20 becomes 40; px 0 gives scale 0 and a width of 0.
		if(px == 0)
			scale = 0;
		else
			scale = (float)px/(float)params.height;

		params.height = px;

		if(params.width > 0) // fixed width: scale it along with the height
		{
			params.width = (int)(params.width * scale);
		}
		else if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			Drawable drawable = iconView.getDrawable();
			if(drawable != null)
			{
				float intrinsicRatio = (float)drawable.getIntrinsicWidth()/(float)drawable.getIntrinsicHeight();
				params.width = (int)(intrinsicRatio * px);
			}
		}

		iconView.setLayoutParams(params);
		invalidate();
		requestLayout();
	}

	public void setShownText(String shownText)
	{
		textView.setText(shownText);

		invalidate();
		requestLayout();
	}

	public void setTextSize(float size)
	{
		// Pixel units match getTextSize and the constructor's getDimensionPixelSize.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		invalidate();
		requestLayout();
	}

	public void setTextStyle(int textStyle)
	{
		textView.setTypeface(null, textStyle);

		invalidate();
		requestLayout();
	}
}

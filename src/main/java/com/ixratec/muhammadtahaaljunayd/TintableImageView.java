/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList, read from
 * the imageTint attribute or set in code. The colour is chosen for the current drawable state.
 * When the list is stateful, drawableStateChanged applies it again, so states such as pressed
 * change the tint. The mode defaults to SRC_IN.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;

	private PorterDuff.Mode tintMode=PorterDuff.Mode.SRC_IN;

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (context != null)
		{
			try
			{
				TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(
					context,
					attrs,
					R.styleable.TintableImageView,
					defStyleAttr,
					0
				);

				// A resource id is resolved through AppCompatResources, which supports colour
				// state lists with theme attributes on older APIs; otherwise a literal colour
				// value is read.
				int tintResId = typedArray.getResourceId(R.styleable.TintableImageView_imageTint, 0);
				if (tintResId != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, tintResId);
				}
				else
				{
					tintList = typedArray.getColorStateList(R.styleable.TintableImageView_imageTint);
				}

				typedArray.recycle();

				// Runs during construction, so the colour comes from the view's initial drawable
				// state.
				applyTint();
			}
			catch (Resources.NotFoundException e)
			{}
		}
	}

	

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}
	
	private void applyTint()
	{
		if (tintList != null)
		{
			// Falls back to 0 (transparent) when no state matches; with SRC_IN that makes the
			// whole image transparent.
			int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}


	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}


	/**
	 * The mode is stored even when the tint is null, and a null tint removes the filter.
	 */
	public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode)
	{
		tintList = tint;
		tintMode = mode;

		if (tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}
}

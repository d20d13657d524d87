/*
 * An ImageView that tints its image with a color state list, applied as a color filter. The list
 * comes from the styled tint attribute or from setTint, and the blend mode is SRC_IN unless
 * setTint passes another. The color matching the view's current drawable state is picked at load
 * time and in setTint. For a stateful list it is picked again after each drawable state change.
 */
package com.mivorio.dev614087.app1011986;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * Null means no tint, and then applyTint and drawableStateChanged do nothing.
	 */
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Uses the color for the current drawable state, or 0 (transparent) when no state in the list
	 * matches.
	 */
	private void applyTint() {
		if (tintList == null)
			return;
		setColorFilter(tintList.getColorForState(getDrawableState(), 0),
				tintMode);
	}

	private void loadAttributes(Context context,
			AttributeSet attrs, int defStyleAttr) {
		if (context == null)
			return;
		try {
			TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
			int tintResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
			// A resource reference is resolved through AppCompatResources; otherwise the attribute
			// is read as an inline color, which may give null and leave the view untinted.
			if (tintResId != 0) {
				tintList = AppCompatResources.getColorStateList(context,
						tintResId);
			}else
				tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
			typedArray.recycle();
			applyTint();
			return;
		} catch (Resources.NotFoundException e) {
		}
	}

	/**
	 * Replaces both tint and mode; a null tint clears the color filter instead of keeping the
	 * previous one.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
		tintList = tint;
		tintMode = mode;
		if (tintList != null) {
			super.setColorFilter(
					tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
			return;
		}
		super.clearColorFilter();
	}

	/**
	 * Only stateful lists are re-applied, because a stateless list gives the same color for every
	 * state.
	 */
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if ((tintList != null) && (tintList.isStateful()))
			applyTint();
	}
}

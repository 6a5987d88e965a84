/*
 * An ImageView that reads a tint from its XML attributes and applies it as a color filter, using
 * SRC_IN by default. The constructors that take attributes run loadTint, which applies the tint
 * once. drawableStateChanged reapplies it whenever the tint list varies by state, so each view
 * state picks up its own color.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadTint(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTint(context, attrs, 0);
    }

    /**
     * This constructor reads no attributes, so no tint is set and drawableStateChanged leaves the
     * image unfiltered.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // When the list has no entry for the current state, the color falls back to 0, which
            // is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                final TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference goes through AppCompatResources so that color state lists
                // using theme attributes resolve on older platforms; a literal color is read
                // directly from the array instead.
                final int tintColorResource = tintArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintColorResource != 0){
                    tintList = AppCompatResources.getColorStateList(context, tintColorResource);
                } else {
                    tintList = tintArray.getColorStateList(R.styleable.TintableImageView_tint);
                }

                tintArray.recycle();

                applyTint();
            }

        } catch (Resources.NotFoundException ex) {
            // tint not found. Just use the defaults
        }
    }
}

/*
 * A LinearLayout that reads a duration from XML (defaulting to 300), loads a fade animation for
 * hiding, and holds a listener that sets the panel GONE when an animation ends. SavedState carries
 * a visibility value through a Parcel after the parent's saved state.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;

    private boolean hidden = false;

    private Animation hideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // Recycling returns the TypedArray to a shared pool, so it must come after the last read
        // from it.
        a.recycle();

        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState{
        int visibility;
        private SavedState(Parcel source) {
            super(source);
            // Reads must follow the same order as writeToParcel, parent state first and then
            // visibility, or the fields misalign.
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
           public SavedState createFromParcel(Parcel in) {
               return new SavedState(in);
           }

           public SavedState[] newArray(int size) {
               return new SavedState[size];
           }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }
        public final void onAnimationRepeat(Animation animation) {
        }
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE also releases the panel's layout space once the fade
            // finishes.
            setVisibility(GONE);
        }
    };
}

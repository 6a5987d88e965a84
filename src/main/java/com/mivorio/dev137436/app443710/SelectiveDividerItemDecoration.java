/*
 * Draws dividers between RecyclerView items in one orientation, and only before items whose view
 * holder opts in. The constructor loads the theme's list divider drawable and a padding size.
 * getItemOffsets reserves room before each qualifying item for the padding plus the divider, and
 * onDraw paints the divider at the near end of that room, right against the item's margin edge.
 * Both methods use hasDivider and the same position-above-zero test, so the reserved space and the
 * drawn divider stay in step.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private boolean selectedByDefault;
    private boolean skipFirstDivider;
    private int padding;
    private int edgePadding;
    private int orientation;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // LIST_DIVIDER holds a single attribute, so index 0 of the styled array is the theme's
        // listDivider drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, LIST_DIVIDER);
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted, because the offset and draw
        // code each have just a vertical and a horizontal branch.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstDivider = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge padding starts equal to the regular padding, so the item at the start edge gets
        // twice the padding before its divider.
        edgePadding = padding;
    }

    /**
     * Asks the item's view holder through Selectable; a holder that doesn't implement it falls
     * back to selectedByDefault, which is false as initialized here.
     */
    private boolean hasDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable)viewHolder).isSelectable();
        }
        return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
        int itemPos = parent.getChildLayoutPosition(child);
        int itemCount = parent.getAdapter().getItemCount();
        int extraForFirstSpace = 0;
        int extraForLastSpace = 0;

        // With skipFirstDivider set, position 1 is treated as the first spaced item, since
        // position 0 never has a divider. Because of the else-if, an item that is both the start
        // item and the last item gets only start padding; in a two-item list, position 1 gets
        // start padding and no end padding.
        if (itemPos == (skipFirstDivider ? 1 : 0)) {
            extraForFirstSpace = edgePadding;
        } else if (itemPos == (itemCount - 1)) {
            extraForLastSpace = edgePadding;
        }


        if (itemPos > 0 && hasDivider(child, parent)) {
            // Leave room for the divider and its padding before the item


            int padAmount = extraForFirstSpace + padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Add the padding before and after the divider
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example: with padding 16 and a divider height of 1, position 1 gets a top offset
                // of 16 + 16 + 1 = 33, all of it before the item, and a bottom offset of 0 unless
                // it is the last item.
                outRect.set(0, padAmount + divider.getIntrinsicHeight(), 0, extraForLastSpace);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(padAmount + divider.getIntrinsicWidth(), 0, extraForLastSpace, 0);
            }
        } else {
            // Add edge padding if necessary
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Position 0, or an item that opted out, gets only edge spacing; in a one-item
                // list, position 0 is also the last item and gets edgePadding after it.
                outRect.set(0, extraForFirstSpace, 0, extraForLastSpace);
            } else {
                outRect.set(extraForFirstSpace, 0, extraForLastSpace, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // As in getItemOffsets, adapter position 0 never gets a divider; the first attached child
        // does once the list has scrolled past it.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && hasDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adding 0.5 before truncating rounds a positive translation to the nearest
                    // pixel (2.6 becomes 3), so the divider follows an item that is being
                    // animated.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the top of the child's margin box, inside the space that
                    // getItemOffsets reserved.
                    final int childTop = (child.getTop() - params.topMargin) + translationY;
                    final int dividerTop = childTop - dividerHeight;
                    final int dividerBottom = dividerTop + dividerHeight;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && hasDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Same rounding and placement as the vertical branch, using the left margin
                    // and the X translation.
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int childStart = (child.getLeft() - params.leftMargin) + translationX;
                    final int dividerStart = childStart - dividerWidth;
                    final int dividerEnd = dividerStart + dividerWidth;
                    divider.setBounds(dividerStart, top, dividerEnd, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to decide, per item, whether a divider is drawn before them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private static final int[] LIST_DIVIDER = new int []{
            android.R.attr.listDivider
    };
}

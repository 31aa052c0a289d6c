/*
 * Hosts one child, stretched to full width and pinned to the top or bottom of the layout's height.
 * onMeasure remeasures the child with unbounded height when needed. It takes its own height from
 * the parent's spec and falls back to layout params or the child's height when that spec is
 * unspecified. onLayout then places the child against the chosen edge using those measured sizes.
 * Children after the first are neither measured nor laid out.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class GravityLayout extends ViewGroup {
    private int gravity = Gravity.TOP;

    public GravityLayout(Context context) {
        super(context);
        // These params have WRAP_CONTENT height, so under an UNSPECIFIED height spec onMeasure
        // uses the child's height unless the params are replaced with a positive height.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // Any gravity other than exactly Gravity.TOP aligns to the bottom: with measured height
        // 500 and child height 120, the child spans 380 to 500.
        if (gravity == Gravity.TOP) {
            child.layout(0, 0, getMeasuredWidth(), child.getMeasuredHeight());
        } else {
            child.layout(0, getMeasuredHeight()-child.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        int newWidthMeasureSpec = widthMeasureSpec;
        int specSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);

        View child = getChildAt(0);
        if (child == null) {
            setMeasuredDimension(specWidth, 0);
            return;
        }
        // The child is remeasured only when it has a pending layout request, always with
        // UNSPECIFIED height so it reports its natural height; otherwise its earlier measurement
        // is reused.
        if (child.isLayoutRequested()) {
            newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            newWidthMeasureSpec = widthMeasureSpec;
            measureChild(child, newWidthMeasureSpec, newHeightMeasureSpec);
        }


        // Under EXACTLY or AT_MOST the full spec size is taken whatever the child's size, e.g.
        // AT_MOST 500 gives height 500 even for a 120-pixel child.
        int newHeight = specSize;
        if (specMode == MeasureSpec.UNSPECIFIED) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            newHeight = lp.height > 0 ? (lp.height) : (child.getMeasuredHeight());
        }

        setMeasuredDimension(specWidth, newHeight);
    }
}

/*
 * Measures the list to the full height of all its rows instead of a scrolling height, then writes
 * that height into its own layout params so later layout passes keep it.
 */
package ba.euroexpress.kutak.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandingListView extends ListView{

    public ExpandingListView(Context context) {
        super(context);
    }

    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting Integer.MAX_VALUE right by 2 keeps the limit within the 30 bits a MeasureSpec
        // has for size, because the top two bits hold the mode; AT_MOST then lets the list report
        // all of its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = this.getLayoutParams();

        // Storing the measured height in the layout params fixes the view's height to its full
        // content height in the parent's layout.
        params.height = this.getMeasuredHeight();
    }
}

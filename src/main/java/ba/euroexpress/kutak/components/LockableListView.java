/*
 * A ListView whose size can be frozen. While locked, measuring reuses the previous measured width
 * and height instead of measuring the rows again. unlock brings back normal measuring.
 */
package ba.euroexpress.kutak.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LockableListView extends ListView {

    public LockableListView(Context context) {
        super(context);
    }

    public LockableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean locked = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(!locked)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    public void unlock() {
        locked = false;
    }

    public void lock() {
        locked = true;
    }

}

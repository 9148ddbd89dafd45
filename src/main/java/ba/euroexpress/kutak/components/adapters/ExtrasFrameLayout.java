/*
 * A FrameLayout that can carry one arbitrary object, so code that builds a view can attach data to
 * it and read it back later.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExtrasFrameLayout extends FrameLayout {

    /**
     * Null until setExtras runs; it is stored and returned as is.
     */
    private Object extras;

    public Object getExtras() {
        return extras;
    }

    public void setExtras(Object extras) {
        this.extras = extras;
    }

    public ExtrasFrameLayout(Context context) {
        super(context);
    }

    public ExtrasFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtrasFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

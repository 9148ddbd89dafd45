/*
 * A vertical form row: a label and a text field, both titled from a string resource. Each edit
 * reports the new text together with the row's id to an optional listener. The field exists only
 * when a title and id are set before setupUi runs, which only the four-argument constructor does.
 * The other constructors leave the row without a label or field.
 */
package ba.euroexpress.kutak.components;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FormDialogItem extends LinearLayout {
    private String id;
    private int title;
    private String initial;
    private FormDialogItem.EventListener eventListener;
    private EditText edit;

    public FormDialogItem(Context context, int title, String id, String initial) {
        super(context);
        this.title = title;
        this.id = id;
        this.initial = initial;
        setupUi(context);
    }

    public FormDialogItem(Context context) {
        super(context);
    }

    public FormDialogItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public FormDialogItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi(context);
    }

    public interface EventListener {
        void onTextChanged(String text, String id);
    }


    private void setupUi(Context context) {
        this.setOrientation(VERTICAL);

        LayoutParams lp =  new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        this.setLayoutParams(lp);

        // Without a title resource or an id, the row stays empty and edit stays null, so
        // setNumerical must not be called on such a row.
        if(title==0 || id==null) return;

        TextView text = new TextView(context);
        text.setText(title);

        edit = new EditText(context);
        edit.setHint(title);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change. The initial text set below is never reported, because no
                // listener can be set before the constructor returns.
                if(eventListener != null)
                    eventListener.onTextChanged(s.toString(), id);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addView(text);
        addView(edit);

        if(initial != null)
            edit.setText(initial);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Switches the keyboard and input between digits only and plain text.
     */
    public void setNumerical(boolean numerical) {
        edit.setInputType(numerical ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }
}

/*
 * Shows categories as single-choice dialog rows, putting each category's title into the platform
 * select_dialog_singlechoice layout.
 */
package ba.euroexpress.kutak.components.adapters.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ba.euroexpress.kutak.client.model.Category;

public class CategoryListChoiceAdapter extends ArrayAdapter<Category> {
    private OnItemClickListener onItemClickListener;

    private final Context context;

    public CategoryListChoiceAdapter(@NonNull Context context, int resource) {
        super(context, android.R.layout.select_dialog_singlechoice);
        this.context = context;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled view is reused as is; only when none is given is a new row inflated, taking
        // its layout params from parent without being added to it.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
        }

        // The title is set only when the row's root is a TextView; any other root falls back to
        // ArrayAdapter's own row building, which shows the category through its toString.
        if (convertView instanceof TextView) {
            ((TextView) convertView).setText(getItem(position).getTitle());
        } else {
            return super.getView(position, convertView, parent);
        }

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Category category);
    }
}

/*
 * Shows the items of one category in a grid and reports taps on active items to a listener, which
 * CategoryBrowseFragmentV2 sets. The category travels in the fragment arguments, onCreateView
 * reads it back, and onStart sorts its items and wires the grid to them.
 */
package ba.euroexpress.kutak.fragments.v2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Category;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.components.adapters.CachedImageBrowseAdapterV2;
import ba.euroexpress.kutak.utils.comparators.ItemPriorityComparator;

import java.util.Collections;

public class CategoryTabFragment extends Fragment {

    private GridView gridView;

    private Category category;

    private FragmentEventListener fragmentEventListener;

    public Category getCategory() {
        return category;
    }

    /**
     * The category is kept in the arguments too, so a tab recreated by the system has it.
     */
    public static CategoryTabFragment create(Category category) {
        CategoryTabFragment tabFragment = new CategoryTabFragment();
        tabFragment.category = category;
        Bundle args = new Bundle();
        args.putSerializable("category", category);
        tabFragment.setArguments(args);
        return tabFragment;
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_category, container, false);
        // Replaces the field set in create with the argument copy, so a tab recreated by the
        // system shows the same category.
        category = (Category) getArguments().getSerializable("category");

        gridView = view.findViewById(R.id.component_tab_category_preview);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        CachedImageBrowseAdapterV2 imageBrowseAdapter = new CachedImageBrowseAdapterV2(getActivity(), 0,
                category.getItems());
        // Sorted after the adapter is built; the refresh at the end of onStart redraws the grid in
        // sorted order.
        Collections.sort(category.getItems(), new ItemPriorityComparator());

        gridView.setAdapter(imageBrowseAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is looked up in the sorted item list, so the grid must show items in
                // that same order.
                Item clicked = category.getItems().get(position);

                // Inactive items are shown but taps on them are ignored.
                if (!clicked.isActive()) {
                    return;
                }

                if (fragmentEventListener != null) {
                    fragmentEventListener.onCategoryItemClick(clicked);
                }
            }
        });
        imageBrowseAdapter.notifyDataSetChanged();
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    public interface FragmentEventListener {
        void onCategoryItemClick(Item clicked);
    }
}

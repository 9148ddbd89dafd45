/*
 * Lists special offers sorted by priority and supports pull-to-refresh. Data is loaded by
 * refreshData on each onStart and on each swipe. The sorted result is kept in specialOffers and
 * wrapped in a fresh adapter, so item positions in the list view match indexes in that list. Item
 * clicks map the position back to an offer and pass it to the listener.
 */
package ba.euroexpress.kutak.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.adapters.SpecialOfferAdapter;
import ba.euroexpress.kutak.utils.comparators.SpecialOfferPriorityComparator;

import java.util.Collections;
import java.util.List;

public class SpecialOfferBrowseFragment
        extends Fragment
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    private ListView specialOfferListView;
    private SwipeRefreshLayout refreshLayout;

    private final AsyncService bizzareService = ServiceFactory.createAsync();
    private ProgressBar progressBar;
    /**
     * Null until the first result arrives. The adapter is built from this same list, which keeps
     * click positions valid.
     */
    private List<SpecialOffer> specialOffers;
    private OnSpecialOfferClickListener onSpecialOfferClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_special_offer_browse, container, false);

        specialOfferListView = root.findViewById(R.id.component_action_browse_list);
        specialOfferListView.setOnItemClickListener(this);
        // A divider height of zero removes the gaps between offer items.
        specialOfferListView.setDividerHeight(0);
        refreshLayout = root.findViewById(R.id.component_action_browse_refresh);
        refreshLayout.setOnRefreshListener(this);
        progressBar = root.findViewById(R.id.component_action_browse_progress);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        refreshData();
    }

    private void refreshData()
    {
        bizzareService.getSpecialOffers(new UIAsyncServiceAdapter<List<SpecialOffer>>(getActivity())
        {
            @Override
            public void onResolveUI(List<SpecialOffer> result)
            {
                // Sorting in place before storing makes the stored list and the displayed order
                // identical.
                Collections.sort(result, new SpecialOfferPriorityComparator());
                specialOffers = result;
                initializeAdapter(specialOffers);
                // Stops the swipe spinner whether the load was started by onStart or by a swipe.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void initializeAdapter(List<SpecialOffer> specialOffers)
    {
        // If the fragment is detached when the result arrives, nothing is drawn and the progress
        // bar stays as it was.
        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);
        // A new adapter is created on every refresh rather than updating the old one.
        SpecialOfferAdapter specialOfferAdapter = new SpecialOfferAdapter(getActivity(), R.layout.component_action_image_item, specialOffers);
        specialOfferListView.setAdapter(specialOfferAdapter);
        specialOfferAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (onSpecialOfferClickListener != null)
        {
            // The position indexes specialOffers directly, since the adapter shows that list in
            // the same order.
            onSpecialOfferClickListener.onSpecialOfferClick(specialOffers.get(position));
        }
    }

    @Override
    public void onRefresh()
    {
        refreshData();
    }

    public void setOnSpecialOfferClickListener(OnSpecialOfferClickListener onSpecialOfferClickListener)
    {
        this.onSpecialOfferClickListener = onSpecialOfferClickListener;
    }

    public interface OnSpecialOfferClickListener
    {
        void onSpecialOfferClick(SpecialOffer offer);
    }
}

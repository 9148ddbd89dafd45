/*
 * Lists the logged-in user's reservations, sorted with ReservationTimeComparatorDesc, with
 * pull-to-refresh. reservationList is the same list object the ReservationAdapter was given. Every
 * load therefore clears and refills it in place and then notifies the adapter, instead of
 * replacing it. Loading starts as soon as the view is created and runs again on each swipe.
 * Tapping a row passes that reservation to the MyReservationFragmentEventListener.
 */
package ba.euroexpress.kutak.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.components.adapters.ReservationAdapter;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.comparators.ReservationTimeComparatorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyReservationsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Must stay the same instance for the fragment's life, because the adapter holds a reference
     * to it.
     */
    private List<Reservation> reservationList = new ArrayList<>();
    private SwipeRefreshLayout  refreshLayout;
    private ReservationAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_reservations, container, false);

        ListView listView = view.findViewById(R.id.component_my_reservations_list);

        listView.setOnItemClickListener(this);
        this.adapter = new ReservationAdapter(getActivity(), R.layout.component_reservation_order_item, reservationList);

        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.component_my_reservations_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(true);
        loadReservations();

        return view;
    }

    /**
     * Needs refreshLayout, so it can run only after onCreateView; each call shows the spinner
     * first.
     */
    public void loadReservations(){
        refreshLayout.setRefreshing(true);
        if(CredentialManager.getCredentialManager().isLoggedIn() == false){
            // finish() does not return, so the method returns itself and no request is sent when
            // the user is logged out.
            getActivity().finish();
            return;
        }
        ServiceFactory.createAsync().getMyReservations(null, new UIAsyncServiceAdapter<List<Reservation>>(getActivity()) {
            @Override
            public void onResolveUI(List<Reservation> result) {
                // Clearing before adding keeps a refresh from duplicating rows, and sorting before
                // notifyDataSetChanged means the adapter only ever redraws the ordered list.
                reservationList.clear();
                reservationList.addAll(result);
                Collections.sort(reservationList, new ReservationTimeComparatorDesc());
                adapter.notifyDataSetChanged();
            }

            // The spinner stops whether the request succeeds or fails.
            @Override
            public void onRequestComplete() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadReservations();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is called without a null check, so it has to be set before the first row
        // can be tapped; position indexes reservationList directly because the adapter shows that
        // same list.
        myReservationFragmentEventListener.onReservationOpen(reservationList.get(position));
    }

    private MyReservationFragmentEventListener myReservationFragmentEventListener;

    public void setMyReservationFragmentEventListener(MyReservationFragmentEventListener myReservationFragmentEventListener) {
        this.myReservationFragmentEventListener = myReservationFragmentEventListener;
    }

    public interface MyReservationFragmentEventListener {
        void onReservationOpen(Reservation reservation);
    }
}

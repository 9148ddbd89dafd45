/*
 * Lists the current waiter's tickets with NEW ones first, supports pull-to-refresh, and lets a NEW
 * ticket be marked solved from a dialog. refreshTickets fetches the tickets, refills the tickets
 * list in place, sorts it with TicketOrderComparator and notifies the adapter. onItemClick indexes
 * that same list by row position, so the list order and the shown order must stay in step.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicketStatus;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.adapters.TicketAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketBrowseFragment extends Fragment implements AdapterView.OnItemClickListener{

    private final AsyncService service;

    /**
     * Created in the constructor and refilled in place, never replaced, so it stays the instance
     * handed to the adapter.
     */
    private List<WaiterTicket> tickets;
    private SwipeRefreshLayout refreshLayout;
    private ListView ticketList;
    private TicketAdapter adapter;

    public TicketBrowseFragment() {
        this.service = ServiceFactory.createAsync();
        this.tickets = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_ticket_browse, container, false);

        ticketList = fragmentView.findViewById(R.id.component_ticket_browse_listview);
        ticketList.setDividerHeight(0);
        ticketList.setOnItemClickListener(this);

        refreshLayout = fragmentView.findViewById(R.id.component_ticket_browse_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTickets();
            }
        });

        adapter = new TicketAdapter(getContext(), 0, tickets);
        ticketList.setAdapter(adapter);

        // The initial load shows the refresh spinner as if the user had pulled.
        refreshTickets();

        return fragmentView;
    }

    private void refreshTickets() {
        // The spinner is switched off only in the success callback.
        refreshLayout.setRefreshing(true);

        service.getMyTickets(new UIAsyncServiceAdapter<List<WaiterTicket>>(getActivity()) {
            @Override
            public void onResolveUI(List<WaiterTicket> response) {
                refreshLayout.setRefreshing(false);

                tickets.clear();
                tickets.addAll(response);

                // Sorting happens before the adapter is notified, so each row position matches the
                // index used in onItemClick.
                Collections.sort(tickets, new TicketOrderComparator());

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes tickets directly, which holds because the adapter was built on this
        // list.
        final WaiterTicket ticket = tickets.get(position);

        // Only NEW tickets open the dialog; taps on any other ticket are ignored.
        if (ticket.getStatus() != WaiterTicketStatus.NEW) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogContent = inflater.inflate(R.layout.dialog_ticket_check, null, false);
        ImageButton markAsSolved = dialogContent.findViewById(R.id.component_dialog_mark_as_solved);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(dialogContent);

        final AlertDialog dialog = builder.create();
        dialog.show();

        markAsSolved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The immediate refresh may return before the resolve request completes;
                // markTicketAsSolved refreshes again once the server confirms.
                markTicketAsSolved(ticket);
                refreshTickets();
                dialog.dismiss();
            }
        });
    }

    private void markTicketAsSolved(WaiterTicket ticket) {
        service.resolveTicket(ticket.getId(), new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void response) {
                refreshTickets();
            }
        });
    }

    /**
     * Orders NEW tickets first, then by ascending timestamp within each group. For example, a NEW
     * ticket at 200 sorts before a non-NEW one at 100, and two NEW tickets at 300 and 200 come out
     * as 200 then 300. Equal status and timestamp give 0.
     */
    private static class TicketOrderComparator implements Comparator<WaiterTicket> {
        @Override
        public int compare(WaiterTicket lhs, WaiterTicket rhs) {
            boolean lhsNew = lhs.getStatus() == WaiterTicketStatus.NEW;
            boolean rhsNew = rhs.getStatus() == WaiterTicketStatus.NEW;

            // new tickets first; tickets of the same kind are ordered by timestamp
            if (lhsNew && !rhsNew) {
                return -1;
            }

            if (rhsNew && !lhsNew) {
                return 1;
            }

            if (lhs.getTimestamp() > rhs.getTimestamp()) {
                return 1;
            }

            if (rhs.getTimestamp() > lhs.getTimestamp()) {
                return -1;
            }

            return 0;
        }
    }
}

/*
 * Draws each ticket row from the list given at construction. getView reuses a row view when one is
 * offered and inflates item_ticket_history only otherwise, then sets the row's three text views
 * from the ticket at that position.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.model.TicketHistoryItem;

import java.util.List;

/**
 * Ticket rows of the support history. The list is held by reference, so rows added by the caller show
 * after notifyDataSetChanged. Taps are left to the ListView's item click listener.
 */
public class TicketHistoryAdapter extends BaseAdapter {
    Activity activity;
    List<TicketHistoryItem> tickets;

    public TicketHistoryAdapter(Activity activity, List<TicketHistoryItem> tickets) {
        this.activity = activity;
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a ticket when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous ticket's text, which is why all three fields are
        // set on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_ticket_history, parent, false);
        TicketHistoryItem ticket = tickets.get(position);
        ((TextView) convertView.findViewById(R.id.txt_ticket_no)).setText(ticket.getTicketNo());
        ((TextView) convertView.findViewById(R.id.txt_ticket_subject)).setText(ticket.getSubject());
        ((TextView) convertView.findViewById(R.id.txt_ticket_status)).setText(ticket.getStatus());
        return convertView;
    }
}

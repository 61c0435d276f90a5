/*
 * Shows a list of CustomerDetails records as notification rows and wires each row to open or
 * delete its record. getView binds the account id as the row title and styles the row by the
 * street value. A tap stores the record in AppHelper.selectedNotification and starts
 * ShowNotification. A long press hands the adapter and record to NotificationLongClickListener,
 * whose dialog may delete the record from the database and from this adapter's list.
 */
package com.fenlaro.neckfragrances.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.ShowNotification;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.CustomerDetails;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    Activity activity;
    /**
     * Backing list, held by reference: the delete listener removes entries from this same list
     * object, so the caller's list shrinks too.
     */
    List<CustomerDetails> notifications =null;
    private LayoutInflater inflater;

    public NotificationAdapter(List<CustomerDetails> notifications,Activity activity) {
        this.activity=activity;
        this.notifications=notifications;

    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int location) {
        return notifications.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //setting the row layout by defined xml
        final CustomerDetails notification = notifications.get(position);

        // The inflater is fetched from the activity once and kept for all later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.notification_list_item, null);
        // Views and listeners are looked up and set again on every bind, because a recycled
        // convertView still carries the listeners of the record it showed before.
        RelativeLayout rl=(RelativeLayout)convertView.findViewById(R.id.notification_item_layout);
        ImageView imgRead=(ImageView)convertView.findViewById(R.id.readsign);
        TextView textTitle = (TextView) convertView
                .findViewById(R.id.txt_notification_title);
        textTitle.setText(notification.getAccountId());
        // A street value of exactly "0" gives a bold title and the bell icon, and any other value
        // gives a normal title and the read icon. Setting both branches means a recycled row never
        // keeps the previous row's style.
        if(notification.getStreet().equals("0")) {
            textTitle.setTypeface(null, Typeface.BOLD);
            imgRead.setImageResource(R.drawable.ic_bell);
        }else {
            textTitle.setTypeface(null, Typeface.NORMAL);
            imgRead.setImageResource(R.drawable.ic_read);
        }
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShowNotification receives the tapped item through AppHelper.selectedNotification,
                // not through the intent, so it must be set before startActivity.
                AppHelper.selectedNotification=notification;
                Intent n = new Intent(activity, ShowNotification.class);

                activity.startActivity(n);
            }
        });

        rl.setOnLongClickListener(new NotificationLongClickListener(this,notification));

        Log.d("NTitle",notification.getAccountId());

        return convertView;
    }


}

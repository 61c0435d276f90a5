/*
 * Long-press handler for one notification row: it opens a yes/no dialog whose two buttons share
 * one NotificationDeleteListener, which reads the adapter and record from this object's fields.
 * Returning true consumes the long press, so no normal click follows it.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fenlaro.neckfragrances.model.CustomerDetails;

class NotificationLongClickListener implements View.OnLongClickListener{

    final NotificationAdapter adapter;
    final CustomerDetails notification;

    NotificationLongClickListener(NotificationAdapter adapter, CustomerDetails notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public boolean onLongClick(View v) {
        DialogInterface.OnClickListener dialogClickListener = new NotificationDeleteListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setMessage("Are you sure to delete?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

        return true;
    }
}

/*
 * Handles the delete dialog's buttons, and only the positive button acts. It deletes the record
 * through AppDatabaseHelper by its first name, removes the record from the adapter's list and
 * refreshes the list. The negative button matches no case, so the dialog just closes.
 */
package com.fenlaro.neckfragrances.adapter;

import android.content.DialogInterface;

import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;

class NotificationDeleteListener implements DialogInterface.OnClickListener{

    final NotificationLongClickListener longClickListener;

    NotificationDeleteListener(NotificationLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                AppDatabaseHelper db = new AppDatabaseHelper(longClickListener.adapter.activity);
                db.deleteNotification(longClickListener.notification.getFirstName());
                longClickListener.adapter.notifications.remove(longClickListener.notification);

                longClickListener.adapter.notifyDataSetChanged();
                break;
        }
    }
}

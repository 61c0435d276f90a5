/*
 * Robolectric tests of the notification flow, each starting from two pushes saved straight into
 * the local database for a signed-in user. The first test follows the unread badge on Home's bell
 * into the list, opens one notification, and checks that its read state reaches the database, the
 * list's bold titles and the badge. The second test checks that a long press deletes a
 * notification only after the dialog is confirmed. The setup step sets static flags that the
 * activities read, so each test starts from the same state.
 */
package com.fenlaro.neckfragrances.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoPushesArrived() {
        // Static fields outlive a single test, so they are set again before each one; with this
        // flag set, Home starts the notification list itself.
        AppHelper.openNotificationsOnHome = true;
        AppHelper.selectedNotification = null;
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.9299, 77.5826);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        push("41", "1710417600000", "festive_offer.png", "Festive offer", "10% extra margin on Luxe this week");
        push("42", "1710504000000", "welcome.png", "Welcome", "Welcome to the new season");
    }

    private void push(String id, String time, String image, String title, String message) {
        // The push payload is a JSON string under the single key "body", built by concatenation,
        // so the values passed in must not contain quotes or backslashes.
        new AppDatabaseHelper(app).saveNotification(Collections.singletonMap("body", "{\"notification_id\":\"" + id
                + "\",\"notification_time\":\"" + time + "\",\"notification_type\":\"1\",\"notification_image\":\""
                + image + "\",\"notification_title\":\"" + title + "\",\"notification_message\":\"" + message + "\"}"));
    }

    private View row(ListView list, String title) {
        // Each row is a fresh view from the adapter (null convertView), not the one on screen, so
        // it reflects the data as the adapter now holds it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_notification_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        // A missing title gives null, and the callers then fail on it.
        return null;
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.txt_notification_title)).getTypeface();
        // Unread rows have bold titles; only plain BOLD counts, so a BOLD_ITALIC face would read
        // as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    @Test
    public void bellShowsUnreadAndOpeningOneShowsItAndMarksItRead() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home with the flag set opens the list at once; following that start here means the
        // bell's start is the next one followed.
        assertTrue(AppTestSupport.followNextActivity() instanceof NotificationListActivity);
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        View bell = menu.findItem(R.id.menu_notification).getActionView();
        TextView badge = bell.findViewById(R.id.hotlist_hot);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Both pushes are still unread, so the badge shows 2.
        assertEquals("2", badge.getText().toString());

        bell.performClick();
        NotificationListActivity list = (NotificationListActivity) AppTestSupport.followNextActivity();
        ListView listView = list.findViewById(R.id.notification_list);
        assertEquals(2, listView.getAdapter().getCount());
        assertTrue(bold(row(listView, "Festive offer")));

        row(listView, "Festive offer").findViewById(R.id.notification_item_layout).performClick();
        ShowNotification show = (ShowNotification) AppTestSupport.followNextActivity();
        assertEquals("Festive offer", ((TextView) show.findViewById(R.id.txt_notification_title)).getText().toString());
        assertEquals("10% extra margin on Luxe this week",
                ((TextView) show.findViewById(R.id.txt_notification_message)).getText().toString());
        assertTrue(((TextView) show.findViewById(R.id.txt_notification_time)).getText().toString().startsWith("2024-03-14"));
        ImageView image = show.findViewById(R.id.img_notification);
        // The image loads in the background, so the test polls until a drawable appears.
        assertTrue(AppTestSupport.waitFor(() -> image.getDrawable() != null));

        // Opening one notification marks it read: the unread count goes from 2 to 1.
        assertEquals(1, (int) new AppDatabaseHelper(app).getUnreadNotificationCount());
        // A new list screen reloads from the database, so the bold state shows what was stored and
        // not what the first adapter held.
        NotificationListActivity again = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView relisted = again.findViewById(R.id.notification_list);
        assertTrue(!bold(row(relisted, "Festive offer")));
        assertTrue(bold(row(relisted, "Welcome")));

        again.onBackPressed();
        HomeActivity back = (HomeActivity) AppTestSupport.followNextActivity();
        // After Home comes back, nothing else is started, so the flag does not send the user back
        // to the list again.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        MenuBuilder backMenu = new MenuBuilder(back);
        back.onCreateOptionsMenu(backMenu);
        assertEquals("1", ((TextView) backMenu.findItem(R.id.menu_notification).getActionView()
                .findViewById(R.id.hotlist_hot)).getText().toString());
    }

    @Test
    public void longPressDeletesOnlyAfterConfirming() {
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.notification_list);

        row(listView, "Welcome").findViewById(R.id.notification_item_layout).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves both notifications in the database.
        assertEquals(2, new AppDatabaseHelper(app).getNotifications().size());

        row(listView, "Welcome").findViewById(R.id.notification_item_layout).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion's posted work runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(1, new AppDatabaseHelper(app).getNotifications().size());
        // The stored record's getAccountId is compared with the title of the notification that was
        // kept.
        assertEquals("Festive offer", new AppDatabaseHelper(app).getNotifications().get(0).getAccountId());
    }
}

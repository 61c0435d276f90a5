/*
 * Tests the app's push handling under Robolectric, from the manifest's routing of the Firebase
 * messaging event to the saved row and the shown notification. The first test delivers a push with
 * both a "body" data entry and a notification part, then checks the stored row, the unread count,
 * the notification text, and which screen a tap opens. The second test delivers a data-only push
 * twice and expects a single stored row and no notification.
 */
package com.fenlaro.neckfragrances;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenlaro.neckfragrances.app.LoginActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.NotificationItem;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The JSON the service reads from the "body" data entry; every value, the id "41" and the
     * millisecond time included, is a string.
     */
    static final String BODY = "{\"notification_id\":\"41\",\"notification_time\":\"1710417600000\",\"notification_type\":\"1\","
            + "\"notification_image\":\"festive_offer.png\",\"notification_title\":\"Festive offer\","
            + "\"notification_message\":\"10% extra margin on Luxe this week\"}";

    @Test
    public void pushIsSavedAndShownAsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Only the first service resolved for this action in the app's own package is checked, so
        // a second handler declared ahead of it would fail here.
        assertEquals(MyFirebaseMessagingService.class.getName(), handlers.get(0).serviceInfo.name);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", BODY),
                new RemoteMessage.Notification("10% extra margin on Luxe this week")));

        List<NotificationItem> saved = new AppDatabaseHelper(app).getNotifications();
        assertEquals(1, saved.size());
        // The getter names are used as they stand: the id from BODY is expected back from
        // getFirstName and the title from getAccountId.
        assertEquals("41", saved.get(0).getFirstName());
        assertEquals("Festive offer", saved.get(0).getAccountId());
        assertEquals("0", saved.get(0).getStreet());
        // A fresh helper reads the same database, so the count comes from the stored row and not
        // from cached state.
        assertEquals(1, (int) new AppDatabaseHelper(app).getUnreadNotificationCount());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("10% extra margin on Luxe this week", shadowOf(shown.get(0)).getContentText());
        // Sending the content intent acts as the user's tap, and Robolectric records the activity
        // it starts.
        shown.get(0).contentIntent.send();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatedDataOnlyPushIsKeptOnceAndNotShown() {
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The same body, with the same id, arrives twice; the notification part is null both
        // times.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", BODY), null));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", BODY), null));

        assertEquals(1, new AppDatabaseHelper(app).getNotifications().size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification part, nothing is posted even though the row is saved.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}

/*
 * A single Robolectric test. Opening Home for a signed-in employee sets a daily repeating alarm at
 * 19:00. Firing that alarm posts a "Logout" notification, and tapping the notification starts
 * LoginActivity.
 */
package com.fenlaro.neckfragrances.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EveningReminderTest {

    @Test
    public void homeSetsTheSevenPmAlarmWhoseNotificationOpensSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobSchedulerHelper.dispatcher = null;
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.93, 77.58);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        Robolectric.buildActivity(HomeActivity.class).setup();

        // The shadow gives the alarm Home scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent and idling the main looper runs whatever the alarm
        // triggers, which is expected to post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Logout", notification.extras.getString(Notification.EXTRA_TITLE));
        // Activities started earlier, Home's among them, are cleared, so the check below sees only
        // the one the notification starts.
        shadowOf(app).clearNextStartedActivities();
        notification.contentIntent.send();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

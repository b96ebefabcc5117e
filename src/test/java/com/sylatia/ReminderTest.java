/*
 * Checks the reminder notification that init posts for a master-app user with access, including
 * its id, channel, title and the order of the ten reminder texts. The count and the last-sent time
 * are kept in persistence, which lets a test make a reminder due or not due before calling init.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class ReminderTest extends SdkTestCase {

    /**
     * The notification id and channel id the SDK is expected to post reminders under.
     */
    private static final int NOTIFICATION_ID = 43535;
    private static final String CHANNEL_ID = "232875";

    private ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void subscriberIsRemindedOncePerInterval() {
        masterApp.setUser("user-1", "family-1", true);
        init();

        Notification reminder = notifications().getNotification(NOTIFICATION_ID);
        assertEquals(CHANNEL_ID, reminder.getChannelId());
        assertEquals(app.getString(R.string.notification_reminder_01_title),
                reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Init runs again within the same one-day interval after the first reminder, so no new
        // notification may appear.
        notificationManager().cancelAll();
        init();
        assertEquals(0, notifications().size());
    }

    @Test
    public void dueReminderTakesTheNextOfTheTenTexts() {
        masterApp.setUser("user-1", "family-1", true);
        // Thirteen reminders counted, with the last one two days ago, which is past the one-day
        // interval, so a reminder is due.
        GenericPersistenceManager.getInstance().putLong("CURRENT_NOTIFICATION_COUNT", 13);
        GenericPersistenceManager.getInstance().putLong("LAST_NOTIFICATION_TIMESTAMP", System.currentTimeMillis() - 2 * DAY);
        init();

        // With 13 counted, the next text in the cycle of ten is the fourth, and the count moves to
        // 14.
        assertEquals(app.getString(R.string.notification_reminder_04_title), notifications()
                .getNotification(NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(14, GenericPersistenceManager.getInstance().getLong("CURRENT_NOTIFICATION_COUNT", 0));
    }

    @Test
    public void userWithoutAccessGetsNoReminder() {
        // A user without access must get no reminder at all.
        masterApp.setUser("user-1", "family-1", false);
        init();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}

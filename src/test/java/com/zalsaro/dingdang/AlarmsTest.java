/*
 * Checks the alarm wiring of Alarms and BcReceiver under Robolectric. The shadows record the
 * alarms armed and the notifications posted. Saving an item through Store.upsert is enough to arm
 * it: the test expects the item, its evening-before alarm and the daily check, and only the check
 * after a delete. Firing the item alarm posts its title. The listening check notifies only when
 * the last listen is overdue and reminders are on. A due task notifies once, is marked notified
 * and leaves only the check armed.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance. Robolectric provides fresh system services for each test.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notes =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Uses a fixed id of 5 so tests can delete the same item, and turns the evening alarm on.
     */
    private Store.Item save(long at) {
        Store.Item it = new Store.Item();
        it.id = 5;
        it.title = "交材料";
        it.note = "带原件";
        it.remindAt = at;
        it.eveOn = true;
        Store.upsert(app, it);
        return it;
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void savingArmsDeletingClears() {
        // Three days ahead keeps both the item time and 20:00 two days later in the future, so
        // three alarms are expected.
        long at = System.currentTimeMillis() + 3 * 86400000L;
        save(at);
        // the item, its evening before and the daily listening check
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertNotNull(alarms.getNextScheduledAlarm());
        boolean atItem = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) atItem |= a.getTriggerAtMs() == at;
        assertTrue(atItem);
        Store.delete(app, 5);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedItemAlarmNotifies() throws Exception {
        long at = System.currentTimeMillis() + 3 * 86400000L;
        save(at);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Only the alarm at the item's own time is sent. Idling the main looper then delivers
            // the broadcast to Receiver.
            if (a.getTriggerAtMs() == at) a.operation.send();
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, notes.getAllNotifications().size());
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("交材料", title(n));
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
    }

    @Test
    public void checkNotifiesOnlyWhenOverdueAndOn() {
        Intent check = new Intent("com.zalsaro.dingdang.FIRE_BC_CHECK");
        String ago = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(System.currentTimeMillis() - 20 * 86400000L);
        // With no listen recorded, the check posts nothing.
        new BcReceiver().onReceive(app, check);
        assertEquals(0, notes.getAllNotifications().size());
        // Twenty days ago is used as an overdue last listen. With reminders off it must still post
        // nothing.
        Broadcast.setLastListen(app, ago);
        Broadcast.setRemindOn(app, false);
        new BcReceiver().onReceive(app, check);
        assertEquals(0, notes.getAllNotifications().size());
        Broadcast.setRemindOn(app, true);
        new BcReceiver().onReceive(app, check);
        assertEquals(1, notes.getAllNotifications().size());
    }

    @Test
    public void taskNotifiesItsTitleOnce() {
        // A task for today at 00:00 is already past, so rearm arms it for now. With the daily
        // check that makes two alarms.
        Broadcast.addTask(app, Broadcast.today(), "听专题课", 0, 0);
        Alarms.rearm(app);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Fires the task by title as the alarm would. The rearm that follows drops the
        // now-notified task, leaving only the check.
        new BcReceiver().onReceive(app, new Intent("com.zalsaro.dingdang.FIRE_BC_TASK").putExtra("title", "听专题课"));
        assertEquals("听专题课", title(notes.getAllNotifications().get(0)));
        assertTrue(Broadcast.tasks(app).get(0).notified);
        assertNull(Broadcast.nextDue(app));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}

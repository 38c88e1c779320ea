/*
 * Arms the reminders with AlarmManager. rearm cancels what every stored item armed before, then
 * arms each open, not-deleted item at its remindAt and, when eveOn, the evening before at 20:00;
 * it also arms BcReceiver's daily check and the earliest task not yet notified. Receiver posts
 * the item's notification when an alarm fires.
 */
package com.zalsaro.dingdang;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 提醒闹钟：每次写库后重排。 */
public final class Alarms {

    /**
     * Private constructor: all members are static.
     */
    private Alarms() {}

    /**
     * Notification channel id that post creates on API 26 and later and passes to the builder.
     */
    static final String CHANNEL = "ding";
    /**
     * Hour of day for the evening-before alarm: an item at 08:00 on the 5th also rings at 20:00 on
     * the 4th.
     */
    static final int EVE_HOUR = 20;

    /**
     * Recomputes every alarm from the stored data. All callers can call it after any change
     * without tracking what was armed before.
     */
    public static void rearm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (Store.Item it : Store.rawAll(c)) {
            // Both of an item's alarms are cancelled before the item is checked. A deleted or
            // finished item, or one moved into the past, therefore loses any alarm armed earlier.
            am.cancel(item(c, it.id, false));
            am.cancel(item(c, it.id, true));
            // Only items that are not deleted, not done and strictly in the future are armed. A
            // remindAt equal to now is treated as past.
            if (it.del || it.done || it.remindAt <= now) continue;
            set(c, am, it.remindAt, item(c, it.id, false));
            if (!it.eveOn) continue;
            Calendar eve = Calendar.getInstance();
            eve.setTimeInMillis(it.remindAt);
            // Calendar rolls across month ends, so an item on the 1st gets its evening alarm on
            // the last day of the month before.
            eve.add(Calendar.DAY_OF_MONTH, -1);
            eve.set(Calendar.HOUR_OF_DAY, EVE_HOUR);
            eve.set(Calendar.MINUTE, 0);
            eve.set(Calendar.SECOND, 0);
            eve.set(Calendar.MILLISECOND, 0);
            // The evening alarm can already be past while the item is not: an item at 09:00
            // tomorrow, rearmed at 21:00 today, gets no evening alarm.
            if (eve.getTimeInMillis() > now) set(c, am, eve.getTimeInMillis(), item(c, it.id, true));
        }
        // 听读检查：每天 09:00
        Calendar check = Calendar.getInstance();
        check.set(Calendar.HOUR_OF_DAY, 9);
        check.set(Calendar.MINUTE, 0);
        check.set(Calendar.SECOND, 0);
        check.set(Calendar.MILLISECOND, 0);
        // The daily check is at 09:00 today if that is still ahead, otherwise 09:00 tomorrow.
        // Rearming at 10:30 arms tomorrow's 09:00.
        if (check.getTimeInMillis() <= now) check.add(Calendar.DAY_OF_MONTH, 1);
        set(c, am, check.getTimeInMillis(), bc(c, "com.zalsaro.dingdang.FIRE_BC_CHECK", null));
        // 最早一条未提醒的任务
        Broadcast.Task next = null;
        // Tasks already notified are skipped. Among the rest, next becomes the one with the
        // smallest date-plus-hhmm string, compared as text. On a tie the first in list order
        // stays, because only a strictly smaller key replaces it.
        for (Broadcast.Task t : Broadcast.tasks(c)) {
            if (t.notified) continue;
            if (next == null || (t.date + Broadcast.hhmm(t.hour, t.min))
                    .compareTo(next.date + Broadcast.hhmm(next.hour, next.min)) < 0) next = t;
        }
        // The task PendingIntent is built and cancelled even when next is null, so a task alarm
        // left from before is cleared once no task is pending. Extras do not count when
        // PendingIntents are matched, and FLAG_UPDATE_CURRENT stores the new title.
        PendingIntent task = bc(c, "com.zalsaro.dingdang.FIRE_BC_TASK", next);
        am.cancel(task);
        if (next == null) return;
        // at starts at now, so if the date string fails to parse the task alarm fires at once
        // instead of being dropped.
        long at = now;
        try {
            // Math.max makes a task whose time has passed fire now. The time is read in the
            // device's default time zone.
            at = Math.max(now, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .parse(next.date + " " + Broadcast.hhmm(next.hour, next.min)).getTime());
        } catch (Throwable ignored) {}
        set(c, am, at, task);
    }

    /**
     * Without the exact-alarm permission on API 31 and later, it falls back to an inexact alarm.
     * Both branches use RTC_WAKEUP and may fire while the device is idle.
     */
    private static void set(Context c, AlarmManager am, long at, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static PendingIntent item(Context c, long id, boolean eve) {
        Intent i = new Intent(c, Receiver.class)
                .setData(Uri.parse("dingdang://item/" + id + (eve ? "/eve" : "")));
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The action alone tells the check alarm from the task alarm. BcReceiver receives both.
     */
    private static PendingIntent bc(Context c, String action, Broadcast.Task t) {
        Intent i = new Intent(action).setClass(c, BcReceiver.class);
        if (t != null) i.putExtra("title", t.title);
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 发一条通知，点开回到主界面。 */
    static void post(Context c, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not reset the importance the user
            // chose, so calling this on every post is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "提醒",
                    NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(c, CHANNEL);
        } else {
            b = new Notification.Builder(c);
        }
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Posting again with the same id replaces the earlier notification instead of adding one.
        nm.notify(id, b.setSmallIcon(R.drawable.ic_notify).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
    }

    /** 事项提醒到点。 */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Uri u = intent.getData();
            // A broadcast without data did not come from item(), so it is ignored.
            if (u == null) return;
            Context app = ctx.getApplicationContext();
            // The first path segment is the id that item() wrote.
            long id = Long.parseLong(u.getPathSegments().get(0));
            Store.Item it = Store.get(app, id);
            // The item may have been deleted or finished since the alarm was armed. In that case
            // nothing is shown.
            if (it == null || it.del || it.done) return;
            // A second path segment, /eve, marks the evening-before alarm.
            boolean eve = u.getPathSegments().size() > 1;
            // 明天 contains no pattern letters, so it is printed as literal text in front of the
            // time.
            String when = new SimpleDateFormat(eve ? "明天 HH:mm" : "HH:mm", Locale.CHINA)
                    .format(it.remindAt);
            // The 64-bit id is folded into an int by XOR of its two halves, and the evening alarm
            // adds 1. Item id 5 posts as 5, and its evening alarm as 6.
            post(app, (int) (id ^ (id >>> 32)) + (eve ? 1 : 0), it.title,
                    it.note == null || it.note.isEmpty() ? when : when + " · " + it.note);
        }
    }
}

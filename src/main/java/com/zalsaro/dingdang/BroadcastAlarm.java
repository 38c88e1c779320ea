/*
 * What BcReceiver's alarms do: fireCheck notifies when the listening gap is overdue, fireTask
 * notifies a due task and marks it notified, both only while task reminders are on; each then
 * re-arms the next alarms.
 */
package com.zalsaro.dingdang;

import android.content.Context;

import java.util.List;

/** 听读提醒到点 */
public final class BroadcastAlarm {

    private BroadcastAlarm() {}

    public static void fireCheck(Context c) {
        if (Broadcast.remindOn(c) && Broadcast.overdue(c)) {
            Alarms.post(c, 1, "该听读了", "已经 " + Broadcast.daysSince(c) + " 天没听");
        }
        Alarms.rearm(c);
    }

    public static void fireTask(Context c, String title) {
        List<Broadcast.Task> l = Broadcast.tasks(c);
        String today = Broadcast.today();
        for (Broadcast.Task t : l) {
            if (t.notified || !t.title.equals(title) || t.date.compareTo(today) > 0) continue;
            t.notified = true;
            Broadcast.saveTasks(c, l);
            if (Broadcast.remindOn(c)) Alarms.post(c, 2, title, Broadcast.prettyDate(t.date));
            break;
        }
        Alarms.rearm(c);
    }
}

/*
 * Exercises Broadcast's listening reminders, which live in shared preferences. It covers the days
 * since the last recorded listen compared with a gap setting, and a JSON task list stored under
 * the "tasks" key. It also covers the one-time move of those tasks into Store items that carry a
 * repeat cycle. Each test uses the Robolectric application context, and inDays builds dates
 * relative to today, so every assertion holds whatever day the test runs.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns today shifted by n days as yyyy-MM-dd; for example, -13 gives the date thirteen days
     * back, which is the form setLastListen and the task entries take.
     */
    private static String inDays(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    @Test
    public void overdueFromTheGapDay() {
        // With nothing stored, daysSince reports -1, overdue is false and the gap reads back as
        // its default of 14.
        assertEquals(-1, Broadcast.daysSince(app));
        assertFalse(Broadcast.overdue(app));
        assertEquals(14, Broadcast.gapDays(app));
        Broadcast.setLastListen(app, inDays(-13));
        assertEquals(13, Broadcast.daysSince(app));
        assertFalse(Broadcast.overdue(app));
        // Exactly gapDays since the last listen counts as overdue, while one day fewer (13) does
        // not.
        Broadcast.setLastListen(app, inDays(-14));
        assertTrue(Broadcast.overdue(app));
        // A gap set to 0 reads back as 1.
        Broadcast.setGapDays(app, 0);
        assertEquals(1, Broadcast.gapDays(app));
        // A stored date that cannot be parsed makes daysSince fall back to -1, just as when
        // nothing is stored.
        Broadcast.setLastListen(app, "2026-13-45");
        assertEquals(-1, Broadcast.daysSince(app));
    }

    @Test
    public void tasksSkipBadEntriesAndNextDueIsTheEarliest() {
        // The raw JSON mixes good and bad entries: one with an empty title and a bare number are
        // expected to be dropped, leaving four tasks, and entries without h or m still load; the
        // yesterday entry flagged n is not what nextDue picks, so today at 8:30 wins over today at
        // 10.
        app.getSharedPreferences(Broadcast.SP, Context.MODE_PRIVATE).edit().putString("tasks", "["
                + "{\"d\":\"2026-01-02\",\"t\":\"\"},5,"
                + "{\"d\":\"" + inDays(0) + "\",\"t\":\"晚\",\"h\":10},"
                + "{\"d\":\"" + inDays(-1) + "\",\"t\":\"昨\",\"n\":true},"
                + "{\"d\":\"" + inDays(0) + "\",\"t\":\"早\",\"h\":8,\"m\":30},"
                + "{\"d\":\"" + inDays(5) + "\",\"t\":\"远\"}]").commit();
        assertEquals(4, Broadcast.tasks(app).size());
        assertEquals("早", Broadcast.nextDue(app).title);
        // Index 1 counts only the four kept entries, so it targets the yesterday task; hour 30 is
        // expected to read back as 23, and once the task is moved two days back, nextDue returns
        // it.
        Broadcast.updateTask(app, 1, inDays(-2), "昨", 30, 0);
        Broadcast.Task t = Broadcast.nextDue(app);
        assertEquals("昨", t.title);
        assertEquals(23, t.hour);
    }

    @Test
    public void migrateTasksToCyclesByDistanceOnce() {
        // Distance from today decides the cycle: about 100 days becomes q, 400 becomes y, 30
        // becomes m, and a past date becomes w.
        Broadcast.addTask(app, inDays(100), "季度课", 8, 0);
        Broadcast.addTask(app, inDays(400), "年课", 8, 0);
        Broadcast.addTask(app, inDays(30), "月课", 8, 0);
        Broadcast.addTask(app, inDays(-3), "周课", 8, 0);
        assertEquals(4, Broadcast.migrateTasksToCycles(app));
        Map<String, Store.Item> got = new HashMap<>();
        for (Store.Item it : Store.list(app)) got.put(it.title, it);
        assertEquals("q", got.get("季度课").cycle);
        assertEquals("y", got.get("年课").cycle);
        assertEquals("m", got.get("月课").cycle);
        assertEquals("w", got.get("周课").cycle);
        // The weekly item started three days back, so its reminder must have been stepped forward
        // past now.
        assertTrue(got.get("周课").remindAt > System.currentTimeMillis());
        assertTrue(Broadcast.tasks(app).isEmpty());

        // A second migration moves nothing and leaves a newly added task in the list, so the
        // migration runs only once.
        Broadcast.addTask(app, inDays(1), "后来", 8, 0);
        assertEquals(0, Broadcast.migrateTasksToCycles(app));
        assertEquals(1, Broadcast.tasks(app).size());
    }
}

/*
 * Stores the listening-reminder state in the private "broadcast" SharedPreferences: the last
 * listen date, the gap in days, a reminder switch and a JSON array of dated tasks. Every task
 * operation reads the whole list through tasks(), changes it in memory and writes it back with
 * saveTasks(), so an index means a position in the list as it is stored now. Dates are zero-padded
 * "yyyy-MM-dd" strings, which sort correctly as text, so nextDue compares them as strings.
 * migrateTasksToCycles turns the remaining tasks into Store items once and then empties the list.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 广播听读：记录上次听读日期、听读间隔与提醒任务。
 *  数据只在设备 SharedPreferences。 */
public final class Broadcast {
    private Broadcast() {
    }

    public static final String SP = "broadcast";
    public static final int DEFAULT_GAP = 14;

    /**
     * In-memory form of one stored entry; the constructor turns a null date or title into an empty
     * string, so callers can use equals and compareTo on them without null checks.
     */
    public static class Task {
        public String date, title; // {date:"YYYY-MM-DD", title}
        public int hour = 9, min = 0; // 到点提醒用的时间（默认 09:00）
        public boolean notified; // 提醒已发过，不再重复发
        public Task(String d, String t, int h, int m) {
            date = d == null ? "" : d;
            title = t == null ? "" : t;
            hour = h;
            min = m;
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 上次听读的日期 */
    public static String lastListen(Context c) {
        return sp(c).getString("last", "");
    }

    public static void setLastListen(Context c, String yyyyMMdd) {
        // commit() writes synchronously, so a read that follows sees the new value.
        sp(c).edit().putString("last", yyyyMMdd == null ? "" : yyyyMMdd).commit();
    }

    /** 距离上次听读的天数；从没听过返回 -1 */
    public static int daysSince(Context c) {
        String last = lastListen(c);
        // Anything shorter than a full date, including the empty default, counts as never
        // listened.
        if (last == null || last.length() < 10) {
            return -1;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            f.setLenient(false);
            Calendar a = Calendar.getInstance();
            Calendar b = Calendar.getInstance();
            a.setTimeInMillis(System.currentTimeMillis());
            b.setTime(f.parse(last));
            // Both calendars are cut to local midnight so the difference is whole days: listening
            // last night and checking this morning gives 86400000 ms, which is 1. Rounding keeps a
            // span across a clock change, an hour short or long, at its whole days.
            zero(a);
            zero(b);
            return (int) Math.round((a.getTimeInMillis() - b.getTimeInMillis()) / 86400000.0);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 任务提醒总开关（默认开） */
    public static boolean remindOn(Context c) {
        return sp(c).getBoolean("remind", true);
    }

    public static void setRemindOn(Context c, boolean on) {
        sp(c).edit().putBoolean("remind", on).commit();
    }

    /** 听读间隔（天，默认 14）——「N 天没听就提醒」的 N */
    public static int gapDays(Context c) {
        int g = sp(c).getInt("gap", DEFAULT_GAP);
        // Stored values below 1 fall back to 14; setGapDays already stores at least 1.
        return g < 1 ? DEFAULT_GAP : g;
    }

    public static void setGapDays(Context c, int days) {
        sp(c).edit().putInt("gap", Math.max(1, days)).commit();
    }

    /** 距上次听读是否已超设定间隔（从没听过不算） */
    public static boolean overdue(Context c) {
        int d = daysSince(c);
        // d >= 0 excludes the never-listened -1; with a gap of 14, 14 days counts as overdue and
        // 13 does not.
        return d >= 0 && d >= gapDays(c);
    }

    /** 读全部任务（无→[], 坏数据→已读部分，跳过坏项，绝不抛） */
    public static List<Task> tasks(Context c) {
        ArrayList<Task> out = new ArrayList<>();
        try {
            String raw = sp(c).getString("tasks", "");
            if (raw == null || raw.length() == 0) return out;
            // Malformed JSON throws here and is caught below; entries added to out before a
            // failure are kept.
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String d = o.optString("d", "");
                String t = o.optString("t", "");
                // Entries with no date or no title are dropped, so the next save removes them and
                // shifts later indexes.
                if (d.length() == 0 || t.length() == 0) continue; // 坏项跳过
                Task tk = new Task(d, t, o.optInt("h", 9), o.optInt("m", 0));
                tk.notified = o.optBoolean("n", false);
                out.add(tk);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 写全部任务（出错时保存已写入的部分，绝不抛） */
    public static void saveTasks(Context c, List<Task> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Task t : list) {
                JSONObject o = new JSONObject();
                o.put("d", t.date);
                o.put("t", t.title);
                // Hour and minute are clamped when saved, e.g. hour 25 is stored as 23 and -1 as
                // 0.
                o.put("h", Math.max(0, Math.min(23, t.hour)));
                o.put("m", Math.max(0, Math.min(59, t.min)));
                o.put("n", t.notified);
                arr.put(o);
            }
        } catch (Throwable ignored) {
        }
        // If building the JSON fails partway, the partial array still replaces the stored list.
        sp(c).edit().putString("tasks", arr.toString()).commit();
    }

    public static void addTask(Context c, String date, String title, int hour, int min) {
        List<Task> l = tasks(c);
        l.add(new Task(date, title, hour, min));
        saveTasks(c, l);
    }

    /** 按索引取任务（越界返回 null） */
    public static Task taskAt(Context c, int index) {
        List<Task> l = tasks(c);
        return (index < 0 || index >= l.size()) ? null : l.get(index);
    }

    public static void removeTask(Context c, int index) {
        List<Task> l = tasks(c);
        if (index < 0 || index >= l.size()) return;
        l.remove(index);
        saveTasks(c, l);
    }

    /** 按索引改写任务（日期变了重置 notified，否则新时间不会提醒）。越界不动。 */
    public static void updateTask(Context c, int index, String date, String title, int hour, int min) {
        List<Task> l = tasks(c);
        if (index < 0 || index >= l.size()) return;
        Task t = l.get(index);
        // Compared with the normalized new date, so passing null where the stored date is empty
        // counts as unchanged.
        boolean dateChanged = !t.date.equals(date == null ? "" : date);
        t.date = date == null ? "" : date;
        t.title = title == null ? "" : title;
        t.hour = hour;
        t.min = min;
        if (dateChanged) t.notified = false;
        saveTasks(c, l);
    }

    /** 到期未发提醒的任务（日期<=今天 且 未notified），取最早到期的一条 */
    public static Task nextDue(Context c) {
        String today = today();
        Task best = null;
        for (Task t : tasks(c)) {
            if (t.notified) continue;
            // String comparison works because both sides are zero-padded dates; past-dated tasks
            // stay eligible until they are marked notified.
            if (t.date.compareTo(today) > 0) continue; // 未来任务等到那天
            // The earliest date wins; on the same date the earlier minute of the day wins, e.g.
            // 08:30 (510) beats 09:00 (540); on an exact tie the earlier entry in the list is
            // kept.
            if (best == null || t.date.compareTo(best.date) < 0
                    || (t.date.equals(best.date)
                            && (t.hour * 60 + t.min) < (best.hour * 60 + best.min))) {
                best = t;
            }
        }
        return best;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    private static void zero(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** 把 "YYYY-MM-DD" 转成 "M月D日"。过短或为空返回空串，解析失败原样返回。 */
    public static String prettyDate(String d) {
        // Example: month "03" and day "07" give "3月7日", because parseInt drops leading zeros.
        if (d == null || d.length() < 10) return "";
        try {
            String mm = Integer.parseInt(d.substring(5, 7)) + "月";
            String dd = Integer.parseInt(d.substring(8, 10)) + "日";
            return mm + dd;
        } catch (Throwable t) {
            return d;
        }
    }

    /** "HH:MM" 格式的时间 */
    public static String hhmm(int hour, int min) {
        return String.format(Locale.CHINA, "%02d:%02d", hour, min);
    }

    /**
     * 把旧任务一次性迁为周期提醒事项（按距今天数推定周期），
     * 随后清空旧任务并标记已迁移；返回迁移的条数。
     */
    public static int migrateTasksToCycles(Context c) {
        // This flag makes the migration run only once; it is set even when there is nothing to
        // migrate.
        if (sp(c).getBoolean("migrated_v19", false)) return 0;
        List<Task> ts = tasks(c);
        if (ts.isEmpty()) {
            sp(c).edit().putBoolean("migrated_v19", true).commit();
            return 0;
        }
        String today = today();
        int n = 0;
        for (Task t : ts) {
            // 按任务日期距今的天数推定周期
            String cycle;
            // If the date does not parse, gap stays 30 and gives "m". More than 300 days ahead
            // gives "y", more than 80 "q", more than 25 "m", and anything else, past dates
            // included, "w"; e.g. 90 days ahead gives "q".
            long gap = 30;
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                f.setLenient(false);
                // Integer division cuts toward zero, so a date about 25.9 days ahead gives 25 and
                // falls to "w".
                gap = (f.parse(t.date).getTime() - System.currentTimeMillis()) / 86400000L;
            } catch (Throwable ignored) { }
            if (gap > 300) cycle = Store.CYCLE_Y;
            else if (gap > 80) cycle = Store.CYCLE_Q;
            else if (gap > 25) cycle = Store.CYCLE_M;
            else cycle = Store.CYCLE_W;
            // 组合日期与旧时间作为 remindAt
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(t.date));
            } catch (Throwable e) {
                // When the date does not parse, the reminder is set 7 days from now at the task's
                // clamped time.
                cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }
            cal.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, t.hour)));
            cal.set(Calendar.MINUTE, Math.max(0, Math.min(59, t.min)));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long when = cal.getTimeInMillis();
            // A time already in the past is passed to Store.nextCycle with the cycle code before
            // the item is saved.
            if (when <= System.currentTimeMillis()) {
                when = Store.nextCycle(when, cycle);
            }
            Store.Item it = new Store.Item();
            // Adding the loop counter keeps ids apart when several items are created within the
            // same millisecond.
            it.id = System.currentTimeMillis() + n;
            it.title = t.title;
            it.note = "";
            it.remindAt = when;
            it.done = false;
            it.eveOn = false;
            it.up = System.currentTimeMillis();
            it.cycle = cycle;
            Store.upsert(c, it);
            n++;
        }
        // 迁移完成：清空旧 tasks，并标记不再重复执行
        saveTasks(c, new ArrayList<>());
        sp(c).edit().putBoolean("migrated_v19", true).commit();
        return n;
    }
}

/*
 * Tests Store, the reminder item list. It covers sorting by time with soft-deleted items hidden,
 * and how toggleDone treats repeating items differently from one-off items. It also checks
 * calendar stepping in nextCycle. Last, it covers changeState, which gets the next reminder from
 * StateSet and adds a dated line at the top of the note. An end state also marks the item done.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private static Store.Item item(long id, String title, long at, String cy) {
        Store.Item it = new Store.Item();
        it.id = id; it.title = title; it.remindAt = at; it.cycle = cy;
        return it;
    }

    /**
     * Returns 9:00 local time on the given day with a 1-based month, to match the time nextCycle
     * keeps.
     */
    private static long on(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, 9, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void listSortsByTimeAndHidesSoftDeleted() {
        long now = System.currentTimeMillis();
        Store.upsert(app, item(1, "晚", now + 2000, ""));
        Store.upsert(app, item(2, "早", now + 1000, ""));
        Store.upsert(app, item(3, "删", now, ""));
        // delete only sets del: list and get hide the item, while rawAll still returns it in
        // storage order.
        Store.delete(app, 3);
        assertEquals(2, Store.list(app).size());
        assertEquals("早", Store.list(app).get(0).title);
        assertNull(Store.get(app, 3));
        assertEquals(3, Store.rawAll(app).size());
        assertTrue(Store.rawAll(app).get(2).del);
    }

    @Test
    public void toggleDoneMovesARepeatingItemAndFlipsAOneOff() {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, -20);
        // A weekly item 20 days overdue steps in weeks until it lies ahead, -20+7+7+7 = +1, so it
        // lands tomorrow; toggleDone returns that time and leaves done false.
        Store.upsert(app, item(1, "周会", due.getTimeInMillis(), Store.CYCLE_W));
        due.add(Calendar.DAY_OF_MONTH, 21);
        assertEquals(due.getTimeInMillis(), Store.toggleDone(app, 1));
        assertEquals(due.getTimeInMillis(), Store.get(app, 1).remindAt);
        assertFalse(Store.get(app, 1).done);

        Store.upsert(app, item(2, "一次", System.currentTimeMillis() + DAY, ""));
        // A one-off item returns -1 and flips done on each call; for a deleted item it returns -1
        // and changes nothing.
        assertEquals(-1, Store.toggleDone(app, 2));
        assertTrue(Store.get(app, 2).done);
        Store.toggleDone(app, 2);
        assertFalse(Store.get(app, 2).done);
        Store.delete(app, 2);
        assertEquals(-1, Store.toggleDone(app, 2));
        assertFalse(Store.rawAll(app).get(1).done);
    }

    @Test
    public void nextCycleStepsByTheCalendar() {
        long jan31 = on(2099, 1, 31);
        // Month steps clamp to the end of the month: the 31st goes to the 28th one month on and to
        // the 30th three months on; an unknown cycle returns its input.
        assertEquals(on(2099, 2, 7), Store.nextCycle(jan31, Store.CYCLE_W));
        assertEquals(on(2099, 2, 28), Store.nextCycle(jan31, Store.CYCLE_M));
        assertEquals(on(2099, 4, 30), Store.nextCycle(jan31, Store.CYCLE_Q));
        assertEquals(on(2100, 1, 31), Store.nextCycle(jan31, Store.CYCLE_Y));
        assertEquals(jan31, Store.nextCycle(jan31, ""));
    }

    @Test
    public void changeStateSetsTheNextReminderAndTheEndStateMarksDone() {
        Store.Item it = item(1, "理赔", System.currentTimeMillis() + DAY, "");
        it.flow = StateSet.FLOW_CLAIM;
        it.note = "起";
        Store.upsert(app, it);
        // The state name is trimmed, the reminder comes from the 3-day gap through nextAt, and a
        // line with the date and state is added at the top of the note.
        Store.changeState(app, 1, " 审核中 ");
        Store.Item got = Store.get(app, 1);
        String day = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
        assertEquals("审核中", got.st);
        assertEquals(StateSet.nextAt(3), got.remindAt);
        assertEquals(day + " 审核中\n起", got.note);
        // The original line plus eight changes would make nine lines, but only six are kept,
        // newest first, and the end state marks the item done.
        for (int i = 0; i < 6; i++) Store.changeState(app, 1, "补件中");
        Store.changeState(app, 1, "已结案");
        got = Store.get(app, 1);
        assertTrue(got.done);
        assertEquals(6, got.note.split("\n").length);
        assertTrue(got.note.startsWith(day + " 已结案\n" + day + " 补件中\n"));
    }
}

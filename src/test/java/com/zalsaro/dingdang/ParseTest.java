/*
 * Tests Parse.parse on Chinese reminder text against a fixed NOW, so words like "tomorrow" always
 * resolve to the same instant. The cases show how relative days, times of day, explicit dates,
 * notice prefixes and multi-line input map onto title, note and reminder time. Parse.parseHike is
 * tested on a hiking notice laid out in labeled lines.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;

public class ParseTest {
    /**
     * Builds local-time millis with a 1-based month, unlike Calendar's 0-based one; clear() zeroes
     * the seconds and milliseconds.
     */
    private static long at(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    /**
     * NOW is 10:00, so a time of day earlier or later than that can change which day is chosen.
     */
    private static final long NOW = at(2026, 12, 24, 10, 0);

    @Test
    public void relativeDaysAndTimesOfDay() {
        assertEquals(at(2026, 12, 25, 15, 0), Parse.parse("明天下午3点开会", NOW).remindAt);
        assertEquals(at(2026, 12, 26, 9, 30), Parse.parse("后天上午9:30交材料", NOW).remindAt);
        // Evening 8 is still ahead, so it stays today; early-morning 7 is already past 10:00, so
        // it moves to tomorrow; noon 1 becomes 13:00 today.
        assertEquals(at(2026, 12, 24, 20, 0), Parse.parse("晚上8点 直播", NOW).remindAt);
        assertEquals(at(2026, 12, 25, 7, 0), Parse.parse("早上7点 晨跑", NOW).remindAt);
        assertEquals(at(2026, 12, 24, 13, 0), Parse.parse("中午1点 聚餐", NOW).remindAt);
        Parse.Result r = Parse.parse("交周报", NOW);
        // With neither date nor time, remindAt is 0 and both flags are false; blank input returns
        // null.
        assertEquals(0, r.remindAt);
        assertFalse(r.hasDate || r.hasTime);
        assertNull(Parse.parse(" \n ", NOW));
    }

    @Test
    public void explicitDates() {
        Parse.Result r = Parse.parse("12月30日 14:00 年度总结大会", NOW);
        assertEquals(at(2026, 12, 30, 14, 0), r.remindAt);
        assertEquals("年度总结大会", r.title);
        r = Parse.parse("12月20日 体检", NOW);
        // A month and day earlier than NOW with no year rolls into the next year, and a missing
        // time defaults to 9:00; here the title keeps the date text as written.
        assertEquals(at(2027, 12, 20, 9, 0), r.remindAt);
        assertTrue(r.hasDate && !r.hasTime);
        assertEquals("12月20日 体检", r.title);
        // An explicit year is kept even when it lies in the past.
        assertEquals(at(2025, 3, 1, 14, 0), Parse.parse("2025年3月1日 14:00 年检", NOW).remindAt);
        // The slash form with no year falls before NOW, so it also rolls into next year at 9:00.
        assertEquals(at(2027, 1, 5, 9, 0), Parse.parse("1/5 复诊", NOW).remindAt);
    }

    @Test
    public void noticePrefixAndTitleOnTheSecondLine() {
        // The notice prefix is stripped from the title, and the second line becomes the note while
        // still setting the time.
        Parse.Result r = Parse.parse("通知：周五交周报\n下午5点前", NOW);
        assertEquals("周五交周报", r.title);
        assertEquals("下午5点前", r.note);
        assertEquals(at(2026, 12, 24, 17, 0), r.remindAt);
        // A header line ending in "notice" is skipped, so the next line is the title; when the
        // first line holds only a date and time, the second line is the title and the date line is
        // the note.
        r = Parse.parse("会议通知\n年度总结会\n12月30日 14:00 三楼", NOW);
        assertEquals("年度总结会", r.title);
        assertEquals("12月30日 14:00 三楼", r.note);
        r = Parse.parse("12月30日 下午2点\n家长会", NOW);
        assertEquals("家长会", r.title);
        assertEquals("12月30日 下午2点", r.note);
        assertEquals(at(2026, 12, 30, 14, 0), r.remindAt);
    }

    @Test
    public void hikeNoticeRemindsHalfAnHourBeforeDeparture() {
        Parse.Hike h = Parse.parseHike("周末徒步\n时间：12月27日\n出发时间：早上7:30\n地点：梧桐山\n费用：AA\n"
                + "邀约接龙：\n1.张三\n2.李四", NOW);
        assertEquals("徒步 · 梧桐山", h.title);
        // Departure at 7:30 gives a reminder half an hour earlier, at 7:00; the note gathers
        // labeled fields and the joined sign-up list, with the original text after a divider.
        assertEquals(at(2026, 12, 27, 7, 0), h.remindAt);
        assertTrue(h.note.contains("\n【费用】AA\n【接龙名单】张三、李四\n"));
        assertTrue(h.note.endsWith("\n——\n周末徒步"));
        // Ordinary text, or a hike notice with a location but no time, yields null.
        assertNull(Parse.parseHike("明天下午3点开会", NOW));
        assertNull(Parse.parseHike("徒步\n地点：梧桐山", NOW));
    }
}

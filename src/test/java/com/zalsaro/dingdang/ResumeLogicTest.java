/*
 * Tests ResumeLogic, the pure logic behind resuming a partial download. It covers encoding and
 * decoding line-based sidecar metadata, and deciding whether a partial file may be continued. It
 * also covers reading the total from a Content-Range value and turning a server reply into a
 * Decision. A Decision carries an append flag, a start offset, a total and an optional error
 * message.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResumeLogicTest {
    /**
     * Flattens a Decision into one string, so each case is a single assertion.
     */
    private static String show(ResumeLogic.Decision d) {
        return d.append + " " + d.start + " " + d.total + " " + d.error;
    }

    @Test
    public void sidecarRoundTripAndBadInput() {
        // The round trip keeps every field; a null lastMod comes back as an empty string.
        ResumeLogic.Meta m = ResumeLogic.decode(ResumeLogic.encode(
                new ResumeLogic.Meta("1.2", "http://h/a.apk", "e1", null, 1000, "ab")));
        assertEquals("1.2|http://h/a.apk|e1||1000|ab",
                m.ver + "|" + m.url + "|" + m.etag + "|" + m.lastMod + "|" + m.total + "|" + m.sha);
        // Null encodes to an empty string and decodes to null; too few lines, an unknown version
        // tag or a non-numeric total are all rejected.
        assertEquals("", ResumeLogic.encode(null));
        assertNull(ResumeLogic.decode(null));
        assertNull(ResumeLogic.decode("v1\na\nb"));
        assertNull(ResumeLogic.decode("v2\na\nb\nc\nd\n1\ne"));
        assertNull(ResumeLogic.decode("v1\na\nb\nc\nd\nNaN\ne"));
    }

    @Test
    public void canResumeOnlyTheSameUnfinishedDownload() {
        ResumeLogic.Meta m = new ResumeLogic.Meta("1.2", "u", "", "", 1000, "");
        // Resuming needs the same version and URL and a partial length above 0 and below total;
        // once total is 0, the upper bound no longer applies and 5000 is accepted.
        assertTrue(ResumeLogic.canResume(m, "1.2", "u", 500));
        assertFalse(ResumeLogic.canResume(m, "1.3", "u", 500));
        assertFalse(ResumeLogic.canResume(m, "1.2", "v", 500));
        assertFalse(ResumeLogic.canResume(m, "1.2", "u", 0));
        assertFalse(ResumeLogic.canResume(m, "1.2", "u", 1000));
        assertFalse(ResumeLogic.canResume(null, "1.2", "u", 500));
        m.total = 0;
        assertTrue(ResumeLogic.canResume(m, "1.2", "u", 5000));
    }

    @Test
    public void parseTotalReadsTheLengthAfterTheSlash() {
        // Reads the number after the slash; an unknown "*" total, a missing slash, a non-number or
        // null all give -1.
        assertEquals(1000, ResumeLogic.parseTotal("bytes 0-99/1000"));
        assertEquals(-1, ResumeLogic.parseTotal("bytes 0-99/*"));
        assertEquals(-1, ResumeLogic.parseTotal("bytes 0-99"));
        assertEquals(-1, ResumeLogic.parseTotal("bytes 0-99/x"));
        assertEquals(-1, ResumeLogic.parseTotal(null));
    }

    @Test
    public void decideResumesOnlyAMatchingPartialAnswer() {
        // A 200 reply means a full body, so the download restarts at 0; the total comes from the
        // third argument, or from the fifth when that is -1.
        assertEquals("false 0 1000 null", show(ResumeLogic.decide(200, null, 1000, 500, 900)));
        assertEquals("false 0 900 null", show(ResumeLogic.decide(200, null, -1, 500, 900)));
        // A 206 whose range starts at the 500 local bytes continues from there by appending.
        assertEquals("true 500 1000 null", show(ResumeLogic.decide(206, "bytes 500-999/1000", 500, 500, 1000)));
        // With no readable range, the reported total of 1000 equals the 500 local bytes plus the
        // 500 of the third argument.
        assertEquals("false 0 1000 服务器续传起点读不出来", show(ResumeLogic.decide(206, null, 500, 500, 0)));
        // A range that starts elsewhere, a total smaller than the local file, or a total that
        // differs from the expected 1000 each restart from 0 with an error, taking the total from
        // the range.
        assertEquals("false 0 1000 服务器续传起点对不上（要 500，给 400）",
                show(ResumeLogic.decide(206, "bytes 400-999/1000", 600, 500, 1000)));
        assertEquals("false 0 400 服务器说包还没本地半截文件大",
                show(ResumeLogic.decide(206, "bytes 500-499/400", 0, 500, 0)));
        assertEquals("false 0 1200 服务器上的包大小变了",
                show(ResumeLogic.decide(206, "bytes 500-1199/1200", 700, 500, 1000)));
        // A 416 restarts with an HTTP error, and the total falls back to the fifth argument.
        assertEquals("false 0 1000 HTTP 416", show(ResumeLogic.decide(416, null, 0, 500, 1000)));
    }
}

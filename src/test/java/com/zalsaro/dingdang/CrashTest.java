/*
 * Checks that Crash.append writes a header naming the app and the thread, followed by the
 * exception's stack trace. It also checks that when the existing log is over its size cap, only
 * the tail of the old content is kept ahead of the new record.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appendWritesHeaderAndStackAndKeepsTheTailPastTheCap() throws Exception {
        Crash.append(app, new Thread("worker"), new IllegalStateException("坏了"));
        String log = Crash.read(app);
        assertTrue(log.startsWith("================ 崩溃记录 ================\n应用：盯叮当\n"));
        assertTrue(log.contains("线程：worker\n"));
        assertTrue(log.contains("java.lang.IllegalStateException: 坏了\n\tat "));

        // Writes 300 KiB straight to the log; after the next append, the log must begin with
        // exactly 100 KiB of b, so the trim keeps only the last 100 KiB of old text.
        Files.write(Crash.file(app).toPath(), ("a".repeat(150 * 1024) + "b".repeat(150 * 1024))
                .getBytes(StandardCharsets.UTF_8));
        // A null thread is written as "-" on the thread line.
        Crash.append(app, null, new RuntimeException("再坏"));
        log = Crash.read(app);
        assertTrue(log.startsWith("b".repeat(100 * 1024) + "================"));
        assertTrue(log.contains("线程：-\n"));
        assertTrue(log.contains("RuntimeException: 再坏"));
    }
}

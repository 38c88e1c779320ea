/*
 * Keeps one size-bounded crash log in the app's files directory. append formats a header with app
 * version, install time, device and thread, adds the stack trace, and appends both as UTF-8.
 * Before appending, a file over MAX bytes is cut by trim to its newest MAX/2 bytes. read returns
 * the whole log as text and clear deletes it, and file gives the location all of them share. Every
 * method swallows its own errors, so logging a crash cannot raise another.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志：异常落到 *有界滚动文件* crash.log。
 * <ul>
 *   <li>{@link #read(Context)} 返回当前日志文本；{@link #clear(Context)} 清空。</li>
 * </ul>
 * 文件大小有界：超过 {@link #MAX} 就只保留最新的 100KB。
 */
public class Crash {
    /**
     * 200 KB ceiling; trim keeps half of it, 100 KB.
     */
    private static final int MAX = 200 * 1024;
    private static final String FILE = "crash.log";

    /** 日志文件（files/crash.log）。不存在时返回指向它的 File，调用方自己判 exists */
    public static File file(Context ctx) { return new File(ctx.getFilesDir(), FILE); }

    /** 读全部日志；不存在返回空串。UTF-8 */
    public static String read(Context ctx) {
        File f = file(ctx);
        if (!f.exists()) return "";
        try {
            // The buffer is sized from the file length at the moment of reading. The loop keeps
            // reading until the buffer is full or the stream ends, because one read call may
            // return fewer bytes.
            byte[] bytes = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                while (off < bytes.length) {
                    int n = in.read(bytes, off, bytes.length - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            return new String(bytes, "UTF-8");
        } catch (Throwable t) { return "(读取失败：" + t + ")"; }
    }

    /** 清空日志 */
    public static void clear(Context ctx) {
        try {
            File f = file(ctx);
            if (f.exists()) f.delete();
        } catch (Throwable ignore) {}
    }

    /** 真正写盘；把 thr/e 写成可读文本（设备信息 + 栈） */
    static void append(Context ctx, Thread thr, Throwable e) {
        File f = file(ctx);
        // 超尺寸先裁半：保留末尾 100KB
        if (f.exists() && f.length() > MAX) trim(f);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The trace is rendered into memory first, so the header and trace are written together in
        // a single open of the file.
        e.printStackTrace(pw);
        pw.flush();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        StringBuilder head = new StringBuilder();
        head.append("================ 崩溃记录 ================\n")
            .append("应用：盯叮当\n")
            .append("版本：").append(nameOf(ctx)).append("   build：").append(buildOf(ctx)).append("\n")
            .append("安装时间：").append(when(ctx, true)).append("\n")
            .append("崩溃时间：").append(sdf.format(new Date())).append("\n")
            .append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            .append("  Android ").append(Build.VERSION.RELEASE)
            .append("  API ").append(Build.VERSION.SDK_INT).append("\n")
            .append("线程：").append(thr == null ? "-" : thr.getName()).append("\n")
            .append("------------------------------------------\n");

        try {
            // true opens the file in append mode, keeping earlier records.
            FileOutputStream fos = new FileOutputStream(f, true);
            try (OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8")) {
                w.write(head.toString());
                w.write(sw.toString());
                w.write("\n");
                w.flush();
            }
        } catch (Throwable ignore) { /* 写不下来也不能再崩 */ }
    }

    /** 只保留尾部 MAX/2 字节，即最新的崩溃记录 */
    private static void trim(File f) {
        try {
            long len = f.length();
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] tail;
            try {
                // For example, a 210,000-byte file gives start 210,000 − 102,400 = 107,600, and
                // its last 102,400 bytes are read.
                long start = len - MAX / 2;
                raf.seek(start);
                tail = new byte[MAX / 2];
                int n = raf.read(tail);
                // A short read is copied into a smaller array, so only bytes actually read are
                // written back.
                if (n > 0 && n < tail.length) {
                    byte[] sized = new byte[n];
                    System.arraycopy(tail, 0, sized, 0, n);
                    tail = sized;
                }
            } finally {
                raf.close();
            }
            // 用覆盖模式把尾巴写回原文件
            FileOutputStream fos = new FileOutputStream(f, false);
            try { fos.write(tail); } finally { fos.close(); }
        } catch (Throwable ignore) {}
    }

    // ===== 版本/时间工具 =====
    private static PackageInfo pkgInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Throwable e) { return null; }
    }
    private static String buildOf(Context ctx) {
        PackageInfo pi = pkgInfo(ctx);
        if (pi == null) return "?";
        // versionCode is the integer build number from PackageInfo; any lookup failure shows "?".
        return String.valueOf(pi.versionCode);
    }
    private static String nameOf(Context ctx) {
        PackageInfo pi = pkgInfo(ctx);
        return (pi == null || pi.versionName == null) ? "?" : pi.versionName;
    }
    private static String when(Context ctx, boolean isInstall) {
        PackageInfo pi = pkgInfo(ctx);
        if (pi == null) return "?";
        // The header passes isInstall true, giving the first install time; false would select the
        // last update time.
        long t = isInstall ? pi.firstInstallTime : pi.lastUpdateTime;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(t));
    }
}

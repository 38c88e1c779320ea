/*
 * Moves a JSON config snapshot out of the app in two ways. writeCache stores it under the app's
 * private files/export folder, and share then hands that stored file to the system chooser through
 * a FileProvider URI. saveToDownloads writes the same text straight to Downloads, using MediaStore
 * on Android 10+ and the app's external Downloads folder below that. fileName supplies a
 * timestamped default name for both. Failures in share and saveToDownloads are logged through
 * Crash.append and reported as false or null rather than thrown.
 */
package com.zalsaro.dingdang;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 把 {@link ConfigSnapshot} 生成的分类配置快照转交给用户 / 写到下载目录。
 *
 * 分享走"FileProvider + ACTION_SEND"机制。
 */
public final class ConfigExport {
    private ConfigExport() {}

    /** 默认文件名：dingdang-config-yyyyMMdd-HHmmss.json */
    public static String fileName() {
        // The timestamp has one-second resolution, so two exports within the same second get the
        // same name and the later write replaces the earlier file.
        return "dingdang-config-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date())
                + ".json";
    }

    /** 把生成好的 JSON 落盘到 files/export/&lt;name&gt;。超过 8 份时只留最近 5 份。 */
    public static File writeCache(Context ctx, String json, String name) throws IOException {
        File dir = new File(ctx.getFilesDir(), "export");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("建 export 目录失败");
        // 老文件清一下，最多留 5 份
        try {
            // Pruning runs before the new file is written and counts every entry in the folder:
            // with 9 old files the 4 oldest are deleted, leaving 5, and the new export makes 6.
            // Any error here is swallowed so pruning never blocks the export.
            File[] old = dir.listFiles();
            if (old != null && old.length > 8) {
                Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i < old.length - 5; i++) old[i].delete();
            }
        } catch (Throwable ignore) {}
        File out = new File(dir, name);
        FileOutputStream fos = new FileOutputStream(out);
        try { fos.write(json.getBytes(StandardCharsets.UTF_8)); fos.flush(); }
        finally { try { fos.close(); } catch (Throwable ignore) {} }
        return out;
    }

    /** 把已落盘的配置文件交给系统分享（原样传文件，不用 EXTRA_TEXT）。
     *  返回 true 已发起。 */
    public static boolean share(Context ctx, File file) {
        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for this app whose paths cover files/export; otherwise getUriForFile throws
            // and the method returns false.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/json");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // 文件名当 subject
            send.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 显式 ClipData，让接收方拿到读权限
            send.setClipData(new ClipData("config", new String[]{"application/json"},
                    new ClipData.Item(uri)));
            Intent chooser = Intent.createChooser(send, "导出分类配置");
            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (!(ctx instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(chooser);
            // true only means the chooser was launched, not that the user picked a target or
            // anything was sent.
            return true;
        } catch (Throwable e) {
            try { Crash.append(ctx, Thread.currentThread(), e); } catch (Throwable ignore2) {}
            return false;
        }
    }

    /** 把 JSON 内容写到下载目录。
     *  - Android 10+ 用 MediaStore 写到公共下载目录
     *  - Android 9 及以下 fallback 到 externalFilesDir/Download/
     *  成功返回给用户看的路径文本；失败返回 null。 */
    public static String saveToDownloads(Context ctx, String json, String name) {
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/盯叮当");
                // IS_PENDING=1 keeps the new entry hidden from other apps while the bytes are
                // written; the update below clears it to 0 once the stream is closed.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver cr = ctx.getContentResolver();
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new IOException("MediaStore insert 返回空");
                OutputStream os = cr.openOutputStream(uri);
                if (os == null) throw new IOException("openOutputStream 返回空");
                try { os.write(body); os.flush(); }
                catch (IOException e) { cr.delete(uri, null, null); throw e; }
                finally { try { os.close(); } catch (Throwable ignore) {} }
                // Clearing the values first makes the update change only IS_PENDING, not the name,
                // type or path again.
                v.clear();
                v.put(MediaStore.Downloads.IS_PENDING, 0);
                cr.update(uri, v, null, null);
                // On this branch the returned text is a readable location built from the relative
                // path, not a filesystem path; the branch below returns a real absolute path.
                return "下载/盯叮当/" + name;
            } else {
                File ext = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable; turning
                // that into an IOException routes it to the catch, which logs it and returns null.
                if (ext == null) throw new IOException("外部目录不可用");
                if (!ext.exists() && !ext.mkdirs()) throw new IOException("建下载目录失败");
                File out = new File(ext, name);
                FileOutputStream fos = new FileOutputStream(out);
                try { fos.write(body); fos.flush(); }
                finally { try { fos.close(); } catch (Throwable ignore) {} }
                return out.getAbsolutePath();
            }
        } catch (Throwable t) {
            try { Crash.append(ctx, Thread.currentThread(), t); } catch (Throwable ignore) {}
            return null;
        }
    }
}

/*
 * Recognises text in a local image using the configured provider. recognize checks that a key is
 * set and snapshots the configuration. A background thread named aivision then shrinks and encodes
 * the image (encodeJpeg), builds the body, sends it (post) and unwraps the reply. A structured
 * result is turned into text and anything else is used as raw text. HTTP failures are thrown as
 * HttpErr and rendered by AiVisionLogic.human; every other Throwable goes through netHuman. Each
 * outcome posts exactly one callback to the main looper.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AI 识图：用用户自己配好的服务商和 Key 识别图片里的文字。
 *
 * 同步 HTTP 在子线程跑，结果丢回主线程。
 */
public final class AiVision {

    private AiVision() {}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // 识图前把图压小：避免长图原始像素 OOM，也省流量。
    private static final int MAX_SIDE = 1280;
    /**
     * 900 × 1024 = 921600 bytes, a cap on the JPEG bytes before Base64, which grows them by about
     * a third.
     */
    private static final int MAX_BYTES = 900 * 1024; // 约 900KB

    public interface Cb {
        void onOk(String text);
        void onFail(String msg);
    }

    /**
     * 识别 {@code image} 里的字（Cb 回调在主线程）。渠道走 {@link AiConfig} 配好的那家。
     *
     * @param context 任意 context
     * @param image   本地图 Uri
     * @param cb      成功（识别出的文字）/ 失败（说明串，直接弹给用户）
     */
    public static void recognize(Context context, final Uri image, final Cb cb) {
        final Context app = context.getApplicationContext();
        if (!AiConfig.ready(app)) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    cb.onFail("还没配好 AI 识图：去「设置 → AI 识图」选服务商、填它自己的 Key。");
                }
            });
            return;
        }
        // 快照配置，子线程安全。
        final String protocol = AiConfig.protocol(app);
        final String activeProvider = AiConfig.provider(app);
        final String model = AiConfig.model(app);
        final String key = AiConfig.key(app);
        final String endpoint = AiConfig.endpoint(app);

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String b64 = encodeJpeg(app, image);
                    String today = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
                            .format(new Date());
                    String json = AiVisionLogic.buildBody(protocol, model, b64, today);
                    String body = post(endpoint, protocol, key, json);
                    String content = AiVisionLogic.parseReply(protocol, body);
                    // 能解析成结构化结果就转成文本，否则用原文。
                    AiVisionLogic.Result parsed = AiVisionLogic.parseStructured(content);
                    // Worked case: when parseStructured returns null, the trimmed raw content is
                    // used instead.
                    final String reply = parsed != null
                            ? AiVisionLogic.toParseText(parsed)
                            : content.trim();
                    // An empty reply is thrown as a plain Exception, so netHuman passes its
                    // message through to the user.
                    if (reply.isEmpty()) throw new Exception("模型没返回内容");
                    MAIN.post(new Runnable() { @Override public void run() { cb.onOk(reply); } });
                } catch (HttpErr e) {
                    final String m = AiVisionLogic.human(e.code, e.body,
                            AiVisionLogic.label(activeProvider), AiConfig.maskKey(key), endpoint,
                            model);
                    MAIN.post(new Runnable() { @Override public void run() { cb.onFail(m); } });
                } catch (Throwable e) {
                    final String m = netHuman(e);
                    MAIN.post(new Runnable() { @Override public void run() { cb.onFail(m); } });
                }
            }
        }, "aivision").start();
    }

    /** 读图→有界压缩→JPEG base64。失败抛，调用方转人话。 */
    private static String encodeJpeg(Context c, Uri uri) throws Exception {
        // 先只读边界，算采样率——别先把整张大图解码进内存。
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = c.getContentResolver().openInputStream(uri);
            if (is == null) throw new Exception("读不到这张图，换一张试试");
            BitmapFactory.decodeStream(is, null, o);
        } finally { close(is); is = null; }

        int longEdge = Math.max(o.outWidth, o.outHeight);
        int sample = 1;
        while (longEdge / sample > MAX_SIDE * 2) sample *= 2; // 先粗采样省内存

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        try {
            is = c.getContentResolver().openInputStream(uri);
            if (is == null) throw new Exception("读不到这张图，换一张试试");
            bmp = BitmapFactory.decodeStream(is, null, o2);
        } finally { close(is); is = null; }
        if (bmp == null) throw new Exception("这张图解码失败，换一张或裁剪一下");

        String b64;
        try {
            // 再精确缩到长边 ≤ MAX_SIDE。
            int w = bmp.getWidth(), h = bmp.getHeight();
            // Worked case: a 1500×1000 decode gives a scale of 1280/1500 ≈ 0.853 and a 1280×853
            // bitmap. Images already within MAX_SIDE keep a scale of 1 and are not copied.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(w, h));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(w * scale),
                        Math.round(h * scale), true);
                // The unscaled bitmap is released as soon as the scaled copy exists, so only one
                // stays in memory.
                bmp.recycle();
                bmp = scaled;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            int q = 85;
            // Quality goes 85, 70, 55, 40 and stops at 40, so the result may still exceed
            // MAX_BYTES.
            while (bos.size() > MAX_BYTES && q > 40) { // 再不够就再压
                bos.reset();
                q -= 15;
                bmp.compress(Bitmap.CompressFormat.JPEG, q, bos);
            }
            // NO_WRAP keeps line breaks out of the Base64 string that is embedded in the JSON.
            b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) {
            // The bitmap is released before the error is rethrown, so a failed compression does
            // not keep its pixels alive.
            try { bmp.recycle(); } catch (Throwable ig) {}
            throw e;
        }
        try { bmp.recycle(); } catch (Throwable ig) {}
        return b64;
    }

    private static void close(InputStream is) {
        if (is != null) try { is.close(); } catch (Throwable ig) {}
    }

    /** 非 200：带上响应体，方便人看（不含 Key——key 进的是请求头，不进这里）。 */
    public static class HttpErr extends Exception {
        public final int code;
        public final String body;
        public HttpErr(int code, String body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    /** 带鉴权头 POST body，返回响应体 String。 */
    private static String post(String endpoint, String protocol, String key,
                               String json) throws Exception {
        HttpURLConnection c = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            URL u = new URL(endpoint);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            // The read timeout is 45 s here, compared with 30 s for text proofreading.
            c.setReadTimeout(45000);
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The header is chosen by protocol: x-api-key plus a version header for anthropic, and
            // a Bearer Authorization header for anything else.
            if (AiVisionLogic.Q_ANTHROPIC.equals(protocol)) {
                c.setRequestProperty("x-api-key", key);
                c.setRequestProperty("anthropic-version", "2023-06-01");
            } else {
                c.setRequestProperty("Authorization", "Bearer " + key);
            }
            os = c.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.flush();
            os.close();
            os = null;

            int code = c.getResponseCode();
            is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            while (is != null) {
                int n = is.read(tmp);
                if (n <= 0) break;
                buf.write(tmp, 0, n);
            }
            String text = new String(buf.toByteArray(), "UTF-8");
            // This is thrown only after the whole body has been read, so HttpErr always carries
            // the response text.
            if (code != 200) throw new HttpErr(code, text);
            return text;
        } finally {
            if (os != null) try { os.close(); } catch (Throwable ig) {}
            if (is != null) try { is.close(); } catch (Throwable ig) {}
            if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
        }
    }

    /**
     * Maps the three recognised exception types to user-facing hints. Any other exception gives
     * its message, or its class name when the message is null or empty.
     */
    private static String netHuman(Throwable e) {
        if (e instanceof UnknownHostException) {
            return "域名解析失败 —— 检查手机网络，或看看接口地址是不是填错了";
        }
        if (e instanceof SocketTimeoutException) {
            return "等太久没回应 —— 网络不稳或模型较慢，稍后再试";
        }
        if (e instanceof FileNotFoundException) {
            return "找不到这张图 —— 重新选一次";
        }
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}

/*
 * Sends a block of text to the configured provider for Chinese proofreading and returns a
 * structured result. Input and configuration are checked on the caller's thread. Provider, key,
 * endpoint and model are then snapshotted, and a background thread named aitext sends the JSON
 * request, reads the body and unwraps it with AiVisionLogic.parseReply and parseStructured. Each
 * path, including early rejection, posts exactly one onOk or onFail to the main looper, so
 * callbacks never run synchronously inside check.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 整段文本的 AI 中文校对。
 *
 * 走子线程 HttpURLConnection，用 {@link AiConfig} 配好的服务商/模型/Key，结果丢回主线程。
 */
public final class AiText {

    private AiText() {}

    /**
     * Bound to the main looper, so Cb methods run on the UI thread even though the HTTP work does
     * not.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Cb {
        void onOk(AiVisionLogic.Result r);
        void onFail(String msg);
    }

    /**
     * 校对文本 {@code text}（Cb 回调在主线程）。渠道走 {@link AiConfig} 配好的那家。
     *
     * @param context 任意 context
     * @param text    要校对的文本
     * @param cb      成功（校对后的 Result）/ 失败（说明串，直接弹给用户）
     */
    public static void check(Context context, final String text, final Cb cb) {
        final Context app = context.getApplicationContext();
        if (text == null || text.trim().isEmpty()) {
            // Even this immediate failure is posted rather than called directly, so the caller
            // always receives the callback asynchronously.
            MAIN.post(new Runnable() { @Override public void run() { cb.onFail("没有文字"); } });
            return;
        }
        if (!AiConfig.ready(app)) {
            MAIN.post(new Runnable() { @Override public void run() { cb.onFail("没填 Key"); } });
            return;
        }
        // These are read before the thread starts, so a settings change during the request cannot
        // pair one provider's endpoint with another provider's key.
        final String activeProvider = AiConfig.provider(app);
        final String key = AiConfig.key(app);
        final String endpoint = AiConfig.endpoint(app);
        final String model = AiConfig.model(app);
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            OutputStream os = null;
            InputStream is = null;
            try {
                // Today's date is formatted for a Chinese locale on every call and passed into the
                // request body built by buildTextBody.
                String today = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date());
                String json = AiVisionLogic.buildTextBody(model, text, today);
                URL url = new URL(endpoint);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                // A connect timeout of 10 s and a read timeout of 30 s; a timeout is thrown and
                // reaches the catch, which reports its message.
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setDoOutput(true);
                c.setUseCaches(false);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Authorization", "Bearer " + key);
                os = c.getOutputStream();
                os.write(json.getBytes("UTF-8"));
                os.flush();
                // The output stream is closed before getResponseCode and then set to null, so the
                // finally block does not close it a second time.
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
                final String body = new String(buf.toByteArray(), "UTF-8");

                // Every code other than 200 is treated as a failure, including other 2xx codes.
                if (code != 200) {
                    MAIN.post(new Runnable() { @Override public void run() {
                        // Only the masked key goes into the message, together with the provider
                        // label, endpoint and model.
                        cb.onFail(AiVisionLogic.human(code, body, AiVisionLogic.label(activeProvider),
                                AiConfig.maskKey(key), endpoint, model));
                    }});
                    return;
                }
                // 校对复用识图的协议 unwrap，再喂结构化解析。
                // The protocol is fixed to openai here, matching AiConfig.protocol.
                String unwrapped = AiVisionLogic.parseReply(AiVisionLogic.Q_OPENAI, body);
                final AiVisionLogic.Result res = AiVisionLogic.parseStructured(unwrapped);
                if (res == null) {
                    // 模型没给出结构化结果：报错，不把原始回复交出去。
                    MAIN.post(new Runnable() { @Override public void run() {
                        cb.onFail("模型没给出结构化结果");
                    }});
                } else {
                    MAIN.post(new Runnable() { @Override public void run() { cb.onOk(res); } });
                }
            } catch (Throwable e) {
                // Exceptions with no message fall back to the class name, so onFail never receives
                // null.
                final String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                MAIN.post(new Runnable() { @Override public void run() { cb.onFail(m); } });
            } finally {
                // Runs on every path, including the early return after a non-200 response.
                if (os != null) try { os.close(); } catch (Throwable ig) {}
                if (is != null) try { is.close(); } catch (Throwable ig) {}
                if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
            }
        }}, "aitext").start();
    }
}

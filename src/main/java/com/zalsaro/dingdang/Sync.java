/*
 * Binds the device to a sync space and keeps its items in step with a PHP endpoint through
 * form-encoded POSTs that return JSON. register and join store the returned code and secret in the
 * "sync" preferences, and syncNow and autoPush read that secret back and send it as the space
 * parameter. syncNow pulls, merges by id, pushes the merged set and only then replaces local
 * storage, while autoPush only pushes local items. All network work runs on new threads, and
 * callbacks are posted to the main looper. The bind length cached by probeBindLen decides whether
 * fn and cy go into each pushed item.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步客户端 —— 通过 PHP 接口把本机事项与同步空间互推。
 *
 * <p>所有网络调用都在后台线程里执行；联网出错只回调失败（回调在主线程），
 * 自动推送的错误直接忽略。
 *
 * <ul>
 *   <li>{@link #register} 申请新空间，{@link #join} 凭同步码加入已有空间；
 *       两者都把返回的同步码 + 绑定密钥存到本机。</li>
 *   <li>{@link #syncNow} 拉取空间下所有事项，与本地逐条合并，推回合并后的全量，再写回本地。</li>
 *   <li>{@link #autoPush} 在后台推送本机全量事项。</li>
 * </ul>
 */
public final class Sync {

    // ═════════════════════ 服务端 ═════════════════════
    /** 同步接口地址。 */
    public static final String API = "https://ddd.example/ddd/dingdang.php";
    /** 申请空间时带上的调用令牌。 */
    public static final String TOKEN = "SYNC_TOKEN_PLACEHOLDER";

    private Sync() {}

    // ═════════════════════ 本地状态（SharedPreferences） ═════════════════════
    /** 同步码。 */
    private static final String K_CODE = "code";
    /** 绑定密钥（服务端核发，本机持有；随请求带上）。 */
    private static final String K_SECRET = "secret";
    /**
     * Auto-push switch. autoOn reads it with a default of true, so a fresh install pushes as soon
     * as a secret exists.
     */
    private static final String K_AUTO = "auto";
    private static final String K_LAST = "last";
    /**
     * 缓存服务端 {@code action=ping} 返回的 {@code bind} 字段长度（默认 11）。
     * ≥12 时推送附带 fn，≥13 时再附带 cy。
     */
    private static final String K_BIND_LEN = "bind_len";
    private static final String SP = "sync";

    /**
     * Handler on the main looper. Every callback is posted through it, so UI code can run inside
     * onOk, onDone or onFail.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 防止手动同步被连点并发。 */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public static boolean bound(Context c) { return sp(c).getString(K_SECRET, "").length() > 0; }
    public static String spaceCode(Context c) { return sp(c).getString(K_CODE, ""); }
    public static boolean autoOn(Context c) { return sp(c).getBoolean(K_AUTO, true); }
    public static void setAuto(Context c, boolean on) {
        sp(c).edit().putBoolean(K_AUTO, on).commit();
    }
    public static long lastSync(Context c) { return sp(c).getLong(K_LAST, 0); }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites both keys together. Both register and join pass through here, so a later bind
     * replaces the earlier space.
     */
    private static void remember(Context c, String code, String secret) {
        // 只存两个字段：同步码 + 绑定密钥。
        sp(c).edit().putString(K_CODE, code).putString(K_SECRET, secret).commit();
    }

    // ═════════════════════ 回调 ═════════════════════

    /** 绑定（申请 / 加入）结果回调。 */
    public interface Cb { void onOk(String code, String secret); void onFail(String reason); }

    /** 手动同步结果回调：拉到的事项数、合并后未完成且未删除的事项数。 */
    public interface SyncCb { void onDone(int pulled, int active); void onFail(String reason); }

    // ═════════════════════ 网络（永远在后台线程） ═════════════════════

    /** 把 {@link Throwable} 翻成一句人话（非技术用户看得懂）。 */
    private static String human(Throwable e) {
        // Network failures a user can act on get fixed messages. Anything else falls back to the
        // exception message, or to its simple class name when the message is null.
        if (e instanceof java.net.UnknownHostException) {
            return "域名解析失败 —— 检查手机网络，或稍后再试";
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return "连接超时 —— 网络不稳，稍后再试";
        }
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : m;
    }

    /** POST 一行 query（url-encoded），返回解析后的 JSON；失败抛异常由调用方 catch。 */
    private static JSONObject post(String query) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(System.getProperty("dingdang.sync", API));
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            // Allows 8 s to connect and 15 s per read. Either timeout surfaces as
            // SocketTimeoutException, which human turns into the timeout message.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(query.getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // A status of 400 and above is read from the error stream, which may be null, hence
            // the check below.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            if (is != null) {
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }
            String text = new String(bo.toByteArray(), "UTF-8");
            // The body is drained before this check, but any non-200 status throws with the code
            // and the body is dropped. A 200 reply with non-JSON text throws from the JSONObject
            // constructor.
            if (code != 200) throw new Exception("服务器返回 HTTP " + code);
            return new JSONObject(text);
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * An encoding failure yields an empty string, so the parameter is sent empty rather than
     * aborting the request.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable e) { return ""; }
    }

    /** 按缓存的 bind 长度判断服务端是否收 fn / cy 字段 —— 省去一次 ping。 */
    private static boolean serverTakesFn(Context c) {
        // Reads the cached bind length without going to the network. An uncached value counts as
        // 11, so neither optional field is sent until a probe stores more.
        return sp(c).getInt(K_BIND_LEN, 11) >= 12;
    }

    private static boolean serverTakesCycle(Context c) {
        return sp(c).getInt(K_BIND_LEN, 11) >= 13;
    }

    /** 探测服务端 bind 长度并缓存；ping 失败按 11 处理。 */
    private static int probeBindLen(Context c) {
        // Starts at 11 and is raised only from a non-empty bind string. For example, a
        // 12-character value enables fn but not cy. Any failure keeps 11.
        int len = 11;
        try {
            JSONObject j = post("action=ping");
            String s = j.optString("bind", "");
            if (s.length() > 0) len = s.length();
        } catch (Throwable ignore) {
        }
        // The result is cached even when it is the fallback 11, so a failed ping also turns fn and
        // cy off for later autoPush calls.
        try { sp(c).edit().putInt(K_BIND_LEN, len).commit(); } catch (Throwable ignore) {}
        return len;
    }

    /** 标题为空白或 "0" 时视为无效占位，合并时不采信。 */
    private static boolean badTitle(String t) {
        // A null title, a whitespace-only title and a title that trims to 0 all count as invalid.
        return t == null || t.trim().length() == 0 || "0".equals(t.trim());
    }

    /** 把一条 Item 序列化为同步 JSON。
     *  {@code withFn}=true 且 fn 非空时附 fn；{@code withCycle}=true 时附 cy。 */
    private static JSONObject itemToJson(Store.Item it, boolean withFn, boolean withCycle)
            throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", it.id);
        o.put("t", it.title == null ? "" : it.title);
        o.put("n", it.note == null ? "" : it.note);
        o.put("at", it.remindAt);
        o.put("d", it.done ? 1 : 0);
        o.put("e", it.eveOn ? 1 : 0);
        o.put("del", it.del ? 1 : 0);
        o.put("u", it.up);
        o.put("st", it.st == null ? "" : it.st);
        o.put("fl", it.flow == null ? "" : it.flow);
        // An empty fn is left out even when allowed. cy is always written when allowed, as an
        // empty string if it is null.
        if (withFn && it.fn != null && it.fn.length() > 0) o.put("fn", it.fn);
        if (withCycle) o.put("cy", it.cycle == null ? "" : it.cycle);
        return o;
    }

    /**
     * 申请一个同步空间：服务端返回 {@code code} + {@code secret}。
     * 成功后在<b>主线程</b>回调 {@link Cb#onOk(String, String)}；失败回调 {@link Cb#onFail}。
     */
    public static void register(final Context c, final Cb cb) {
        new Thread(() -> {
            try {
                JSONObject j = post("action=register&token=" + enc(TOKEN));
                // A reply without ok=true fails with the server's error text, or with a default
                // message, and that text becomes the onFail reason through human.
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "申请失败"));
                final String code = j.optString("code", "");
                final String secret = j.optString("secret", "");
                // Saved on the worker thread before the callback is posted, so onOk can rely on
                // bound() being true whenever the secret is non-empty.
                remember(c, code, secret);
                MAIN.post(() -> cb.onOk(code, secret));
            } catch (final Throwable t) {
                String reason = human(t);
                MAIN.post(() -> cb.onFail(reason));
            }
        }, "sync-reg").start();
    }

    /** 加入已有空间：提交 {@code code}，保存返回的同步码 + {@code secret}。回调同上。 */
    public static void join(final Context c, final String code, final Cb cb) {
        new Thread(() -> {
            try {
                JSONObject j = post("action=join&code=" + enc(code));
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "加入失败"));
                String code2 = j.optString("code", "");
                String secret = j.optString("secret", "");
                remember(c, code2, secret);
                MAIN.post(() -> cb.onOk(code2, secret));
            } catch (final Throwable t) {
                String reason = human(t);
                MAIN.post(() -> cb.onFail(reason));
            }
        }, "sync-join").start();
    }

    /**
     * 立刻同步：拉空间下所有事项 → 与本地逐条合并 → 把合并后全量<b>推回</b>服务端 →
     * 推送成功后 {@link Store#replaceAll} 写回本地。回调在主线程。
     */
    public static void syncNow(final Context c, final SyncCb cb) {
        // Only one manual sync runs at a time. A second tap fails at once and starts no thread,
        // and the running sync clears the flag in its finally block.
        if (!RUNNING.compareAndSet(false, true)) {
            MAIN.post(() -> cb.onFail("上一次同步还没结束，等几秒再点"));
            return;
        }
        new Thread(() -> {
            try {
                // The secret is read inside the thread, and it is what both pull and push send as
                // the space value.
                String secret = sp(c).getString(K_SECRET, "");
                if (secret.length() == 0) throw new Exception("还没有绑定同步空间");

                // ① 拉取空间下的事项。
                JSONObject j = post("action=pull&space=" + enc(secret));
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "拉取失败"));

                JSONArray arr = j.optJSONArray("items");
                Map<Long, Store.Item> server = new HashMap<>();
                int serverCount = 0;
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Store.Item it = new Store.Item();
                        // Missing numeric fields default to 0, but e defaults to 1, so an item
                        // without e keeps its evening reminder on.
                        it.id = o.optLong("id", 0);
                        it.title = o.optString("t", "");
                        it.note = o.optString("n", "");
                        it.remindAt = o.optLong("at", 0);
                        it.done = o.optInt("d", 0) == 1;
                        it.eveOn = o.optInt("e", 1) == 1;
                        it.del = o.optInt("del", 0) == 1;
                        it.up = o.optLong("u", 0);
                        it.st = o.optString("st", "");
                        it.flow = o.optString("fl", "");
                        it.fn = o.optString("fn", "");
                        it.cycle = o.optString("cy", "");
                        // Items with id 0, including those with no id at all, are dropped and not
                        // counted in pulled.
                        if (it.id == 0) continue;
                        server.put(it.id, it);
                        serverCount++;
                    }
                }
                // ② 本地全量取出，按 id 建表。
                List<Store.Item> all = Store.rawAll(c);
                // Local items keyed by id. This map becomes the merge result, and its entries are
                // replaced or patched in place below.
                Map<Long, Store.Item> byId = new HashMap<>();
                for (Store.Item it : all) byId.put(it.id, it);

                // ③ 逐条合并：无效标题的一方不采信；否则按 up 取较新者，
                //    较新者缺的 st/flow/fn/cycle 用另一方补上。
                for (Store.Item r : server.values()) {
                    // An id found only on the server is adopted as is. Ids found only locally stay
                    // untouched.
                    Store.Item l = byId.get(r.id);
                    if (l == null) { byId.put(r.id, r); continue; }
                    // When both titles are invalid, or both are valid, the decision falls to the
                    // up comparison below.
                    boolean lBad = badTitle(l.title), rBad = badTitle(r.title);
                    if (rBad && !lBad) continue;            // 服务端标题无效 ⇒ 留本地
                    if (!rBad && lBad) { byId.put(r.id, r); continue; }  // 本地标题无效 ⇒ 用服务端
                    // The server copy wins only when it is strictly newer, and on equal up the
                    // local copy stays. For example, r.up 200 against l.up 150 takes the server
                    // copy, with its empty fields filled from local.
                    if (r.up > l.up) {
                        // flow is filled from local only when st was also empty. A server copy
                        // that has st but no flow keeps its empty flow.
                        if (r.st == null || r.st.length() == 0) {
                            r.st   = l.st;
                            if (r.flow == null || r.flow.length() == 0) r.flow = l.flow;
                        }
                        if (r.fn == null || r.fn.length() == 0) r.fn = l.fn;
                        if (r.cycle == null || r.cycle.length() == 0) r.cycle = l.cycle;
                        byId.put(r.id, r);
                    } else if (l.st == null || l.st.length() == 0) {
                        // 本地较新但没有 st ⇒ 从服务端那份补回。
                        l.st   = r.st;
                        // This branch runs only when the local st is empty. A newer local copy
                        // with st set is kept with no fields filled from the server.
                        if (l.flow == null || l.flow.length() == 0) l.flow = r.flow;
                        if (l.fn == null || l.fn.length() == 0) l.fn = r.fn;
                        if (l.cycle == null || l.cycle.length() == 0) l.cycle = r.cycle;
                    }
                }

                // ④ 探测服务端收哪些可选字段，再推回合并后的全量。
                int bindLen = probeBindLen(c);
                // Uses the same thresholds as serverTakesFn and serverTakesCycle, but from a fresh
                // probe instead of the cache.
                boolean withFn = bindLen >= 12;
                boolean withCycle = bindLen >= 13;
                JSONArray pushArr = new JSONArray();
                for (Store.Item it : byId.values()) {
                    // An item that fails to serialise is left out of the push but is still written
                    // locally afterwards.
                    try { pushArr.put(itemToJson(it, withFn, withCycle)); }
                    catch (Throwable ignore) {} }
                StringBuilder q = new StringBuilder();
                q.append("action=push&space=").append(enc(secret))
                 .append("&data=").append(enc(new JSONObject().put("items", pushArr).toString()));
                JSONObject pr = post(q.toString());
                // A failed push throws before replaceAll, so local storage and the last-sync time
                // stay as they were.
                if (!pr.optBoolean("ok")) throw new Exception(pr.optString("error", "上传失败"));

                // ⑤ 推送成功后落本地并记录同步时间。
                // Items added or changed locally while the network calls ran (their up differs from
                // the snapshot) are kept over the merge result.
                Map<Long, Long> seen = new HashMap<>();
                for (Store.Item it : all) seen.put(it.id, it.up);
                for (Store.Item it : Store.rawAll(c))
                    if (!Long.valueOf(it.up).equals(seen.get(it.id))) byId.put(it.id, it);
                Store.replaceAll(c, new ArrayList<>(byId.values()));
                sp(c).edit().putLong(K_LAST, System.currentTimeMillis()).commit();
                // active counts merged items that are neither deleted nor done.
                int active = 0;
                for (Store.Item it : byId.values()) if (!it.del && !it.done) active++;
                final int fPulled = serverCount;
                final int fActive = active;
                MAIN.post(() -> cb.onDone(fPulled, fActive));
            } catch (final Throwable t) {
                final String reason = human(t);
                MAIN.post(() -> cb.onFail(reason));
            } finally {
                // Cleared on every outcome, so a thrown exception cannot lock out later syncs.
                RUNNING.set(false);
            }
        }, "sync-now").start();
    }

    /**
     * 自动推送本机全量事项。仅在已绑定且开启自动同步时执行；在后台线程里跑，失败静默忽略。
     */
    public static void autoPush(final Context c) {
        if (!bound(c) || !autoOn(c)) return;
        new Thread(() -> {
            try {
                String secret = sp(c).getString(K_SECRET, "");
                if (secret.length() == 0) return;
                List<Store.Item> all = Store.rawAll(c);
                // Uses the cached bind length, so a device that never ran syncNow sends neither fn
                // nor cy.
                boolean withFn = serverTakesFn(c);
                boolean withCycle = serverTakesCycle(c);
                JSONArray arr = new JSONArray();
                // Unlike in syncNow, one item that fails to serialise aborts the whole push, and
                // the silent catch hides that.
                for (Store.Item it : all) arr.put(itemToJson(it, withFn, withCycle));
                StringBuilder q = new StringBuilder();
                q.append("action=push&space=").append(enc(secret))
                 .append("&data=").append(enc(new JSONObject().put("items", arr).toString()));
                JSONObject pr = post(q.toString());
                // The last-sync time moves only when the reply has ok; a failure leaves no trace.
                if (pr.optBoolean("ok")) {
                    sp(c).edit().putLong(K_LAST, System.currentTimeMillis()).commit();
                }
            } catch (Throwable ignore) { /* 自动推送，失败也不打扰也不崩 */ }
        }, "sync-auto").start();
    }
}

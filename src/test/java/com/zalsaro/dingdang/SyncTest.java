package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** What the in-test server answers to pull, ping and push, and the last items pushed to it. */
    private String pulled = "[]", bind = "", pushReply = "{\"ok\":true}";
    private volatile JSONArray pushed;
    /** Runs while the server holds a push, as a user's change made during a sync. */
    private Runnable duringPush = () -> {};

    /** Outcome of one Sync call, filled on the main looper. */
    static class Got implements Sync.Cb, Sync.SyncCb {
        volatile String ok, fail;
        public void onOk(String code, String secret) { ok = code; }
        public void onDone(int pulled, int active) { ok = pulled + "/" + active; }
        public void onFail(String reason) { fail = reason; }
        Got await() { T.await(() -> ok != null || fail != null); return this; }
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("dingdang.sync");
    }

    private void serve(HttpServer h) {
        server = h;
        System.setProperty("dingdang.sync", "http://127.0.0.1:" + h.getAddress().getPort() + "/");
    }

    /** A server that answers pull with {@link #pulled}, ping with {@link #bind} and records pushes. */
    private void fake() throws Exception {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", x -> {
            Map<String, String> f = new HashMap<>();
            for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] p = kv.split("=", 2);
                f.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            String a = f.get("action"), out = pushReply;
            if (a.equals("pull")) out = "{\"ok\":true,\"items\":" + pulled + "}";
            if (a.equals("ping")) out = "{\"ok\":true,\"bind\":\"" + bind + "\"}";
            if (a.equals("push")) {
                duringPush.run();
                try { pushed = new JSONObject(f.get("data")).getJSONArray("items"); }
                catch (org.json.JSONException e) { throw new java.io.IOException(e); }
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
        });
        h.start();
        serve(h);
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("secret", "s1").commit();
    }

    private static Store.Item item(long id, String title, long up, String st, String fn, String cy) {
        Store.Item it = new Store.Item();
        it.id = id; it.title = title; it.up = up; it.st = st; it.fn = fn; it.cycle = cy;
        it.flow = st.isEmpty() ? "" : "work";
        it.remindAt = System.currentTimeMillis() + 86400000L * id;
        return it;
    }

    private static Store.Item find(List<Store.Item> all, long id) {
        for (Store.Item it : all) if (it.id == id) return it;
        return null;
    }

    private static JSONObject pushedItem(JSONArray a, long id) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i);
        return null;
    }

    @Test
    public void registerSyncThenJoinOnAFreshAppBringsTheItems() throws Exception {
        serve(stubs.SyncServer.start(0));
        assertNotNull(new Got() {{ Sync.register(app, this); }}.await().ok);
        String code = Sync.spaceCode(app);
        Store.upsert(app, item(1, "交周报", 0, "", "", ""));
        Store.upsert(app, item(2, "体检", 0, "", "", Store.CYCLE_W));
        assertEquals("0/2", new Got() {{ Sync.syncNow(app, this); }}.await().ok);

        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("同步码不存在", new Got() {{ Sync.join(app, "000000", this); }}.await().fail);
        assertFalse(Sync.bound(app));
        assertEquals(code, new Got() {{ Sync.join(app, code, this); }}.await().ok);
        assertEquals("2/2", new Got() {{ Sync.syncNow(app, this); }}.await().ok);
        List<Store.Item> got = Store.list(app);
        assertEquals("交周报", got.get(0).title);
        assertEquals(Store.CYCLE_W, got.get(1).cycle);
    }

    @Test
    public void mergeTakesNewerValidTitlesAndFillsEmptyFields() throws Exception {
        fake();
        bind = "sissiiiiissss";
        Store.replaceAll(app, new ArrayList<>(Arrays.asList(
                item(1, "本地旧", 100, "待办", "工作", Store.CYCLE_M),
                item(2, "本地新", 300, "", "", ""),
                item(3, "本地", 100, "", "", ""),
                item(4, " ", 900, "", "", ""),
                item(6, "只在本地", 100, "", "", ""))));
        pulled = "[{\"id\":1,\"t\":\"服务端新\",\"u\":200},"
                + "{\"id\":2,\"t\":\"服务端旧\",\"u\":200,\"st\":\"已交\",\"fl\":\"work\",\"fn\":\"工作\",\"cy\":\"y\"},"
                + "{\"id\":3,\"t\":\"0\",\"u\":900},{\"id\":4,\"t\":\"服务端\",\"u\":100},"
                + "{\"id\":5,\"t\":\"只在服务端\",\"u\":1},{\"t\":\"无 id\"}]";
        duringPush = () -> Store.upsert(app, item(7, "同步时新加", 0, "", "", ""));
        assertEquals("5/7", new Got() {{ Sync.syncNow(app, this); }}.await().ok);

        List<Store.Item> all = Store.rawAll(app);
        Store.Item one = find(all, 1), two = find(all, 2);
        assertEquals("服务端新", one.title);
        assertEquals("待办", one.st);
        assertEquals("work", one.flow);
        assertEquals("工作", one.fn);
        assertEquals(Store.CYCLE_M, one.cycle);
        assertEquals("本地新", two.title);
        assertEquals("已交", two.st);
        assertEquals("工作", two.fn);
        assertEquals("y", two.cycle);
        assertEquals("本地", find(all, 3).title);
        assertEquals("服务端", find(all, 4).title);
        assertEquals("只在服务端", find(all, 5).title);
        assertEquals("只在本地", find(all, 6).title);
        assertEquals("同步时新加", find(all, 7).title);
        assertEquals(6, pushed.length());
        assertEquals("m", pushedItem(pushed, 1).getString("cy"));
    }

    @Test
    public void bindLengthDecidesWhetherFnAndCycleAreSent() throws Exception {
        fake();
        Store.replaceAll(app, new ArrayList<>(Arrays.asList(item(1, "周会", 100, "待办", "工作", Store.CYCLE_W))));
        Sync.autoPush(app);
        T.await(() -> pushed != null);
        assertFalse(pushedItem(pushed, 1).has("fn"));
        assertFalse(pushedItem(pushed, 1).has("cy"));

        pushed = null;
        bind = "sissiiiiisss";
        assertEquals("0/1", new Got() {{ Sync.syncNow(app, this); }}.await().ok);
        assertEquals("工作", pushedItem(pushed, 1).getString("fn"));
        assertFalse(pushedItem(pushed, 1).has("cy"));
    }

    @Test
    public void failedPushLeavesLocalItemsAsTheyWere() throws Exception {
        fake();
        Store.replaceAll(app, new ArrayList<>(Arrays.asList(item(1, "本地", 100, "", "", ""))));
        pulled = "[{\"id\":1,\"t\":\"服务端\",\"u\":200},{\"id\":9,\"t\":\"新\",\"u\":200}]";
        pushReply = "{\"ok\":false,\"error\":\"空间已满\"}";
        assertEquals("空间已满", new Got() {{ Sync.syncNow(app, this); }}.await().fail);
        List<Store.Item> all = Store.rawAll(app);
        assertEquals(1, all.size());
        assertEquals("本地", all.get(0).title);
        assertEquals(0, Sync.lastSync(app));
    }
}

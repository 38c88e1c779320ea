/*
 * Drives MainActivity through Robolectric by pressing its buttons and answering its dialogs. Each
 * test then checks the resulting state in Store, Broadcast, StateSet, Sync, AiConfig or Crash,
 * along with toasts and started activities. The sync and AI tests start local stub servers and
 * point the app at them through the dingdang.sync and dingdang.ai system properties. Results that
 * arrive asynchronously are polled for with a timeout rather than read straight away.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** One test per job reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;

    /**
     * Runs after every test, even a failed one, so a leftover server or system property cannot
     * redirect the next test's activity.
     */
    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("dingdang.sync");
        System.clearProperty("dingdang.ai");
    }

    /**
     * Because setup() resumes the activity, its startup work, such as migrating broadcast tasks,
     * is done before any assertion.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Store.Item item(long id, String title, long at, boolean done) {
        Store.Item it = new Store.Item();
        it.id = id;
        it.title = title;
        it.remindAt = at;
        it.done = done;
        return it;
    }

    @Test
    public void startMigratesAndListsOpenBeforeDone() {
        long now = System.currentTimeMillis();
        // Seeds a done item, an open item a month out, and an old broadcast task for startup to
        // migrate.
        Store.upsert(RuntimeEnvironment.getApplication(), item(1, "已办", now - 1000, true));
        Store.upsert(RuntimeEnvironment.getApplication(), item(2, "后办", now + 30 * 86400000L, false));
        Broadcast.addTask(RuntimeEnvironment.getApplication(), "2020-01-01", "旧任务", 9, 0);
        MainActivity a = start();
        assertTrue(Broadcast.tasks(a).isEmpty());
        // The expected order is the migrated weekly task, then the later open item, then the done
        // item; the done item's time is the earliest, so done items must sort after open ones
        // whatever their time.
        String shown = ((TextView) a.list.getChildAt(0)).getText() + "|"
                + ((TextView) a.list.getChildAt(2)).getText() + "|"
                + ((TextView) a.list.getChildAt(4)).getText();
        assertTrue(shown, shown.matches("旧任务[^|]*每周\\|后办[^|]*\\|已办[^|]*已完成"));
    }

    @Test
    public void addFromTextAndRefuseEmptyOrUndated() {
        MainActivity a = start();
        T.press(a, "添加");
        // An empty box is refused with one toast; text with no date or time is refused with
        // another, and nothing is stored.
        assertEquals("先粘贴或输入文字", ShadowToast.getTextOfLatestToast());
        a.box.setText("随手记一下");
        T.press(a, "添加");
        assertEquals("没认出日期或时间", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.list(a).isEmpty());
        // The first line becomes the title and the second sets the time; the third cycle option is
        // expected to give m, and the afternoon 3 o'clock wording gives hour 15.
        a.box.setText("交体检表\n明天下午3点");
        T.press(a, "周期");
        T.pick(2);
        T.press(a, "添加");
        Store.Item it = Store.list(a).get(0);
        assertEquals("交体检表", it.title);
        assertEquals("m", it.cycle);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(it.remindAt);
        assertEquals(15, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void addFromPreset() {
        MainActivity a = start();
        a.box.setText("张三");
        // The name in the box combines with the first template into "category · name", and the
        // item takes its flow and start state from that template.
        T.press(a, "模板");
        T.pick(0);
        Store.Item it = Store.list(a).get(0);
        Template.Def d = Template.all().get(0);
        assertEquals(d.cat + " · 张三", it.title);
        assertEquals(d.flow, it.flow);
        assertEquals(d.start, it.st);
    }

    @Test
    public void workAnItem() {
        MainActivity a = start();
        a.box.setText("理赔");
        T.press(a, "模板");
        T.pick(0);
        long id = Store.list(a).get(0).id;
        List<StateSet.State> ss = StateSet.list(a, Store.get(a, id).flow);
        // Choosing the second state option moves the item to its flow's second state.
        T.press(a, "状态");
        T.pick(1);
        assertEquals(ss.get(1).name, Store.get(a, id).st);
        T.press(a, "完成");
        assertTrue(Store.get(a, id).done);
        T.press(a, "删除");
        assertTrue(Store.list(a).isEmpty());
    }

    @Test
    public void flowsAddRenameRemoveAndEditStates() {
        MainActivity a = start();
        // In the flow dialog, confirm then answer adds a flow at the end of the list; choosing it
        // then its third action replaces its states from "name days" lines; the first flow's first
        // action renames it and its second action hides it.
        T.press(a, "流程");
        T.confirm();
        T.answer("续保");
        List<String[]> fs = StateSet.visibleFlows(a);
        String[] added = fs.get(fs.size() - 1);
        assertEquals("续保", added[1]);
        T.press(a, "流程");
        T.pick(fs.size() - 1);
        T.pick(2);
        T.answer("报价 3\n签单 0");
        assertEquals(2, StateSet.list(a, added[0]).size());
        assertEquals(3, StateSet.days(a, added[0], "报价"));
        T.press(a, "流程");
        T.pick(0);
        T.pick(0);
        T.answer("理赔跟进");
        assertEquals("理赔跟进", StateSet.flowName(a, StateSet.FLOW_CLAIM));
        T.press(a, "流程");
        T.pick(0);
        T.pick(1);
        assertEquals(fs.size() - 1, StateSet.visibleFlows(a).size());
    }

    @Test
    public void listeningRecordsAndShowsBadgeAndAddsTask() {
        MainActivity a = start();
        // The first listening option records a listen today, opens BadgeActivity and updates the
        // status line; the fourth option turns the parsed box text into a broadcast task.
        T.press(a, "听读");
        T.pick(0);
        assertEquals(0, Broadcast.daysSince(a));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BadgeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.status.getText().toString().startsWith("听读：0 天前"));
        a.box.setText("听早课\n12月30日 10:00");
        T.press(a, "听读");
        T.pick(3);
        assertEquals("听早课", Broadcast.tasks(a).get(0).title);
        assertEquals(10, Broadcast.tasks(a).get(0).hour);
    }

    @Test
    public void badgeShowsExtrasAndClosesOnTap() {
        // The description and the day count are expected to appear together in one view, and
        // tapping the root's first child finishes the activity.
        BadgeActivity b = Robolectric.buildActivity(BadgeActivity.class, new Intent()
                .putExtra(BadgeActivity.EXTRA_NAME, "听读打卡")
                .putExtra(BadgeActivity.EXTRA_DESC, "坚持")
                .putExtra(BadgeActivity.EXTRA_DAYS, 3)).setup().get();
        assertNotNull(T.find(b.findViewById(android.R.id.content), "听读打卡"));
        assertNotNull(T.find(b.findViewById(android.R.id.content), "坚持\n已连续 3 天"));
        ((android.view.ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void syncRegisterThenAutoPushAfterChange() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = stubs.SyncServer.start(0);
        System.setProperty("dingdang.sync", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainActivity a = start();
        T.press(a, "同步");
        T.pick(0);
        // Registration finishes asynchronously, so the test polls until the sync-code toast
        // appears.
        T.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("同步码："));
        assertTrue(a.status.getText().toString().contains("同步码 " + Sync.spaceCode(a)));
        a.box.setText("交周报\n下午5点");
        // Adding an item after registration should trigger a push with no further action, seen as
        // lastSync becoming positive.
        T.press(a, "添加");
        T.await(() -> Sync.lastSync(a) > 0);
    }

    @Test
    public void aiKeyThenProofreadFillsTheBox() throws Exception {
        // The stub server is started with key k1, and the key is typed with spaces around it; the
        // second provider option is expected to be deepseek.
        server = stubs.AiServer.start(0, "k1");
        System.setProperty("dingdang.ai", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainActivity a = start();
        T.press(a, "AI 设置");
        T.pick(1);
        T.answer(" k1 ");
        assertEquals("deepseek", AiConfig.provider(a));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已填 Key"));
        a.box.setText("通知：家长会\n12月30日 下午2:30\n带上成绩单");
        T.press(a, "AI 校对");
        // The proofread text replaces the box contents; it is expected to turn the afternoon time
        // into 14:30 and drop the notice prefix from the first line.
        T.await(() -> a.box.getText().toString().contains("14:30"));
        assertTrue(a.box.getText().toString().startsWith("家长会\n"));
    }

    @Test
    public void exportSharesThroughChooser() throws Exception {
        T.forgetFileProviderPaths();
        MainActivity a = start();
        T.press(a, "导出");
        T.pick(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be a content URI, not a file URI.
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void crashIsLoggedAndCleared() {
        MainActivity a = start();
        // Calling the default handler directly stands in for an uncaught exception; start() is
        // expected to have installed a handler that writes it to the crash log.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("坏了"));
        assertTrue(Crash.read(a).contains("坏了"));
        // Confirming the crash-log dialog clears the log to an empty string.
        T.press(a, "崩溃日志");
        T.confirm();
        assertEquals("", Crash.read(a));
    }
}

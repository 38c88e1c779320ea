/*
 * Tests StateSet, which keeps named flows in shared preferences, each with an ordered list of
 * states and their day gaps. It covers the built-in flows and custom flows keyed u1, u2 and so on.
 * It also covers renaming that carries through to stored items, hiding, end-state lookup, and
 * reminder times computed from a gap. Finally it covers migrateV22, which rewrites older
 * preference data exactly once.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateSetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Renders flows as key=name pairs in display order, for comparison in a single string.
     */
    private static String keysAndNames(List<String[]> flows) {
        StringBuilder b = new StringBuilder();
        for (String[] f : flows) b.append(f[0]).append('=').append(f[1]).append(' ');
        return b.toString().trim();
    }

    @Test
    public void defaultFlowsAndStates() {
        assertEquals("claim=理赔 sale=咨询 group=雇团险 media=自媒体", keysAndNames(StateSet.visibleFlows(app)));
        assertEquals("待收资料", StateSet.list(app, StateSet.FLOW_CLAIM).get(0).name);
        assertTrue(StateSet.isEnd(app, StateSet.FLOW_CLAIM, "已结案"));
        assertFalse(StateSet.isEnd(app, StateSet.FLOW_CLAIM, "审核中"));
        // A known state returns its own gap; an unknown name is expected to give 2 and an empty
        // name 0.
        assertEquals(3, StateSet.days(app, StateSet.FLOW_CLAIM, "审核中"));
        assertEquals(2, StateSet.days(app, StateSet.FLOW_CLAIM, "不存在"));
        assertEquals(0, StateSet.days(app, StateSet.FLOW_CLAIM, ""));
        // A custom key has no states until ensureDefaultStates fills in a default set that ends in
        // its own end state.
        assertTrue(StateSet.list(app, "u9").isEmpty());
        StateSet.ensureDefaultStates(app, "u9");
        assertTrue(StateSet.isEnd(app, "u9", "已收尾"));

        // A gap of 0 gives 0; a gap of n gives the time n days from now at 9:30 with seconds and
        // milliseconds zeroed.
        assertEquals(0, StateSet.nextAt(0));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 3);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), StateSet.nextAt(3));
    }

    @Test
    public void addRenameAndRemoveFlows() {
        // Names are trimmed and keys are numbered in order; a blank name returns null and uses up
        // no number.
        assertEquals("u1", StateSet.addFlow(app, " 续保 "));
        assertEquals("u2", StateSet.addFlow(app, "年检"));
        assertNull(StateSet.addFlow(app, "  "));
        Store.Item it = new Store.Item();
        it.id = 1; it.title = "续保"; it.flow = "u1"; it.fn = "续保";
        Store.upsert(app, it);
        // Renaming a flow also rewrites fn on the items that belong to it.
        StateSet.renameFlow(app, "u1", "续保跟进");
        assertEquals("续保跟进", Store.get(app, 1).fn);
        StateSet.renameFlow(app, StateSet.FLOW_SALE, "客户咨询");
        // Removing a built-in flow only hides it, so flowName still returns its default name;
        // removing a custom flow drops it from the list.
        StateSet.removeFlow(app, StateSet.FLOW_CLAIM);
        StateSet.removeFlow(app, "u1");
        assertEquals("sale=客户咨询 group=雇团险 media=自媒体 u2=年检", keysAndNames(StateSet.visibleFlows(app)));
        assertEquals("理赔", StateSet.flowName(app, StateSet.FLOW_CLAIM));
        // After u1 is removed the next key is u3, so keys are never reused.
        assertEquals("u3", StateSet.addFlow(app, "新"));
        assertTrue(keysAndNames(StateSet.visibleFlows(app)).endsWith("u2=年检 u3=新"));
    }

    @Test
    public void migrateV22RekeysOldFlowsOnce() {
        // Seeds older data: a custom u1 that matches a built-in flow, a deleted-key list holding
        // train and u3, a sale state the migration is expected to rename, and end states with
        // non-zero gaps.
        app.getSharedPreferences("states", Context.MODE_PRIVATE).edit()
                .putString("flows", "[{\"k\":\"u1\",\"n\":\"团险\"},{\"k\":\"u3\",\"n\":\"其他\"}]")
                .putString("u1", "[{\"n\":\"对名单\",\"d\":1},{\"n\":\"完成\",\"d\":0}]")
                .putString("flows_del", "[\"train\",\"u3\"]")
                .putString("sale", "[{\"n\":\"季度后更进\",\"d\":90},{\"n\":\"讲解方案\",\"d\":5}]")
                .putString("claim", "[{\"n\":\"待收资料\",\"d\":2},{\"n\":\"已结案\",\"d\":4}]").commit();
        Store.Item it = new Store.Item();
        it.id = 1; it.title = "团单"; it.flow = "u1"; it.fn = "旧";
        Store.upsert(app, it);

        // Expected outcome: u1's name, states and items move to the built-in group key, the
        // deleted list keeps only u3, the sale state is renamed, and the gaps on the final states
        // are reset to 0.
        StateSet.migrateV22(app);
        assertEquals("团险", StateSet.flowName(app, StateSet.FLOW_GROUP));
        assertEquals("对名单", StateSet.list(app, StateSet.FLOW_GROUP).get(0).name);
        assertEquals(StateSet.FLOW_GROUP, Store.get(app, 1).flow);
        assertEquals("团险", Store.get(app, 1).fn);
        assertEquals(Arrays.asList("u3"), StateSet.exportDeletedFlowKeys(app));
        assertEquals("季度后跟进", StateSet.list(app, StateSet.FLOW_SALE).get(0).name);
        assertEquals(0, StateSet.days(app, StateSet.FLOW_SALE, "讲解方案"));
        assertEquals(0, StateSet.days(app, StateSet.FLOW_CLAIM, "已结案"));

        // A second run must leave a new u1 untouched, which shows the migration does not run
        // again.
        StateSet.addFlow(app, "再来");
        StateSet.migrateV22(app);
        assertEquals("再来", StateSet.flowName(app, "u1"));
    }
}

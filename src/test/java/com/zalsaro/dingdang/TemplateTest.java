package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buildTakesFlowStartStateAndAnIdAboveEveryStoredOne() {
        List<Template.Def> all = Template.all();
        assertEquals(12, all.size());
        Store.Item later = new Store.Item();
        later.id = System.currentTimeMillis() + 100000;
        later.title = "未来";
        Store.upsert(app, later);

        Template.Def audit = all.get(2);
        Store.Item it = Template.build(app, audit, " 张三 ");
        assertEquals(later.id + 1, it.id);
        assertEquals("理赔 · 张三", it.title);
        assertEquals(StateSet.FLOW_CLAIM, it.flow);
        assertEquals("审核中", it.st);
        assertEquals(StateSet.nextAt(3), it.remindAt);
        assertTrue(it.note.endsWith(" 审核中\n" + audit.note));
        assertEquals("审核中 · 默认 3 天后跟", Template.previewOf(app, audit));

        Template.Def plan = all.get(6);
        assertEquals("讲解方案 · 默认 0 天后跟", Template.previewOf(app, plan));
        it = Template.build(app, plan, "  ");
        assertEquals(StateSet.nextAt(2), it.remindAt);
        assertEquals("咨询", it.title);
    }
}

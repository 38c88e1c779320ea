package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savingArmsDeletingClears() {
        Store.Item it = new Store.Item();
        it.id = 5;
        it.title = "交材料";
        it.remindAt = System.currentTimeMillis() + 3 * 86400000L;
        it.eveOn = true;
        Store.upsert(app, it);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int withItem = am.getScheduledAlarms().size();
        assertEquals(3, withItem); // item, its evening, the listening check
        Store.delete(app, 5);
        assertEquals(1, am.getScheduledAlarms().size());
    }
}

/*
 * Routes alarm broadcasts to BroadcastAlarm: the check action calls fireCheck, and the task action
 * calls fireTask with the intent's title, or an empty string when it has none; null intents and
 * other actions are ignored.
 */
package com.zalsaro.dingdang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 接收听读提醒的闹钟广播 */
public class BcReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Context app = ctx.getApplicationContext();
        String a = intent == null ? null : intent.getAction();
        if (a == null) return;
        if ("com.zalsaro.dingdang.FIRE_BC_CHECK".equals(a)) {
            BroadcastAlarm.fireCheck(app);
        } else if ("com.zalsaro.dingdang.FIRE_BC_TASK".equals(a)) {
            String t = intent.getStringExtra("title");
            BroadcastAlarm.fireTask(app, t == null ? "" : t);
        }
    }
}

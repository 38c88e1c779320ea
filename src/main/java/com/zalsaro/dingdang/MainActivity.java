/*
 * The launcher screen, built in code: a text box with add, cycle, preset and AI buttons, a row
 * that opens flows, listening, sync, AI settings, export and the crash log, a status line, and the
 * list of Store items, each with done, state and delete. onCreate installs the crash handler,
 * runs the one-time migrations and re-arms the alarms; every change refreshes the list and, when
 * bound, auto-pushes.
 */
package com.zalsaro.dingdang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 主界面：文本框 + 事项列表。 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code of the image picker. onActivityResult handles only results carrying it.
     */
    static final int PICK = 1;

    /**
     * box holds the input text that add, presets, proofread and the listening task option read.
     */
    EditText box;
    /**
     * Container for the item rows, emptied and rebuilt by refresh.
     */
    LinearLayout list;
    TextView status;
    /**
     * Starts at 0 to match the initial button label. It is kept only in this field and used by
     * every later add.
     */
    int cycle; // Store.cycleKeys 下标

    /**
     * Callback of ask, given the raw text of the field when OK is pressed.
     */
    interface Text { void got(String s); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The handler outlives this activity, so it holds the application context rather than the
        // activity.
        final Context app = getApplicationContext();
        // The previous handler is chained so the platform's normal crash handling still runs. A
        // failure while writing the log is swallowed so it cannot stop that.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try { Crash.append(app, t, e); } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
        StateSet.migrateV22(this);
        Broadcast.migrateTasksToCycles(this);
        Alarms.rearm(this);
        if (Build.VERSION.SDK_INT >= 33) {
            // Notification permission is requested each time onCreate runs on API 33 and later.
            // The answer is not read here.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        box = new EditText(this);
        box.setHint("粘贴通知文字");
        root.addView(box);
        final Button cy = btn("周期：" + Store.cycleLabels()[0], null);
        // Picking a cycle updates both the field used by add and the button label.
        cy.setOnClickListener(v -> new AlertDialog.Builder(this).setItems(Store.cycleLabels(),
                (d, i) -> { cycle = i; cy.setText("周期：" + Store.cycleLabels()[i]); }).show());
        root.addView(row(btn("添加", v -> add()), cy, btn("模板", v -> presets()),
                btn("AI 校对", v -> proofread()), btn("识图", v -> startActivityForResult(
                        new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK))));
        root.addView(row(btn("流程", v -> flows()), btn("听读", v -> listening()),
                btn("同步", v -> sync()), btn("AI 设置", v -> aiSettings()),
                btn("导出", v -> export()), btn("崩溃日志", v -> crashLog())));
        status = new TextView(this);
        root.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // The whole column scrolls vertically, and each row created by row() scrolls horizontally.
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        refresh();
    }

    /**
     * Rebuilds everything from Store.list and Broadcast on each call, so it is safe to call after
     * any change.
     */
    void refresh() {
        list.removeAllViews();
        SimpleDateFormat f = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
        for (final Store.Item it : Store.list(this)) {
            TextView t = new TextView(this);
            t.setText(it.title + "\n" + f.format(it.remindAt)
                    + (it.st.isEmpty() ? "" : " · " + it.st)
                    + (it.cycle.isEmpty() ? "" : " · " + Store.cycleName(it.cycle))
                    + (it.done ? " · 已完成" : ""));
            list.addView(t);
            // Items with a cycle show 下一次, others show 完成 or 重开 depending on done. All three
            // labels call Store.toggleDone.
            list.addView(row(btn(it.cycle.isEmpty() ? (it.done ? "重开" : "完成") : "下一次", v -> {
                Store.toggleDone(this, it.id);
                changed();
            }), btn("状态", v -> states(it)), btn("删除", v -> {
                Store.delete(this, it.id);
                changed();
            })));
        }
        // A negative daysSince means no listen has been recorded.
        int d = Broadcast.daysSince(this);
        status.setText("听读：" + (d < 0 ? "还没听过" : d + " 天前")
                + (Broadcast.overdue(this) ? "，该听了" : "") + " · 间隔 " + Broadcast.gapDays(this)
                + " 天\n同步：" + (Sync.bound(this) ? "同步码 " + Sync.spaceCode(this) : "未绑定"));
    }

    /**
     * Used after edits that should reach the sync space. Edits that only matter locally, such as
     * the gap days, call refresh alone.
     */
    void changed() {
        refresh();
        Sync.autoPush(this);
    }

    /**
     * Hike parsing is tried first. The general parser runs only when it returns null, and each
     * field is then taken from whichever of h or r was produced.
     */
    void add() {
        String s = box.getText().toString();
        if (s.trim().isEmpty()) { say("先粘贴或输入文字"); return; }
        long now = System.currentTimeMillis();
        Store.Item it = new Store.Item();
        Parse.Hike h = Parse.parseHike(s, now);
        Parse.Result r = h == null ? Parse.parse(s, now) : null;
        // Text with neither a date nor a time is rejected before anything is stored.
        if (r != null && !r.hasDate && !r.hasTime) { say("没认出日期或时间"); return; }
        it.title = h != null ? h.title : r.title;
        if (it.title == null || it.title.isEmpty()) { say("没认出要盯的事"); return; }
        it.note = h != null ? h.note : r.note;
        it.remindAt = h != null ? h.remindAt : r.remindAt;
        // The id is the creation time in milliseconds.
        it.id = now;
        // Every item added here has the evening-before reminder on, so rearm also arms 20:00 the
        // day before.
        it.eveOn = true;
        it.cycle = Store.cycleKeys()[cycle];
        // The box is cleared only after a successful upsert, so rejected text stays for editing.
        Store.upsert(this, it);
        box.setText("");
        changed();
    }

    /**
     * Each label shows the template's name followed by its preview. Choosing one builds an item
     * from that template and the current box text.
     */
    void presets() {
        final List<Template.Def> all = Template.all();
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = all.get(i).name + "（" + Template.previewOf(this, all.get(i)) + "）";
        }
        new AlertDialog.Builder(this).setTitle("模板").setItems(names, (d, i) -> {
            Store.upsert(this, Template.build(this, all.get(i), box.getText().toString()));
            box.setText("");
            changed();
        }).show();
    }

    void states(final Store.Item it) {
        final List<StateSet.State> ss = StateSet.list(this, it.flow);
        // An empty state list means the item belongs to no flow.
        if (ss.isEmpty()) { say("这条不在流程里"); return; }
        String[] names = new String[ss.size()];
        for (int i = 0; i < names.length; i++) names[i] = ss.get(i).name;
        // The chosen state is passed to Store.changeState by its name.
        new AlertDialog.Builder(this).setTitle(StateSet.flowName(this, it.flow)).setItems(names,
                (d, i) -> { Store.changeState(this, it.id, names[i]); changed(); }).show();
    }

    void flows() {
        // Index 1 of each entry is shown as the name, and index 0 is passed to StateSet as the
        // flow key.
        final List<String[]> fs = StateSet.visibleFlows(this);
        String[] names = new String[fs.size()];
        for (int i = 0; i < names.length; i++) names[i] = fs.get(i)[1];
        new AlertDialog.Builder(this).setTitle("流程").setItems(names, (d, i) -> flow(fs.get(i)))
                .setPositiveButton("新建", (d, w) -> ask("流程名", "", s -> StateSet.addFlow(this, s)))
                .show();
    }

    void flow(final String[] f) {
        new AlertDialog.Builder(this).setTitle(f[1]).setItems(new String[]{"改名", "删除", "编辑状态"},
                (d, i) -> {
                    if (i == 0) {
                        ask("新名字", f[1], s -> { StateSet.renameFlow(this, f[0], s); changed(); });
                    } else if (i == 1) {
                        StateSet.removeFlow(this, f[0]);
                        changed();
                    } else {
                        // The states are shown one per line as name and days, the same format the
                        // edit below parses back.
                        StringBuilder sb = new StringBuilder();
                        for (StateSet.State s : StateSet.list(this, f[0])) {
                            sb.append(s.name).append(' ').append(s.days).append('\n');
                        }
                        ask("每行：状态 天数", sb.toString().trim(), s -> {
                            List<StateSet.State> l = new java.util.ArrayList<>();
                            for (String line : s.split("\n")) {
                                String[] p = line.trim().split("\\s+");
                                try {
                                    // A line without a number gets 0 days: "待缴费" becomes
                                    // State("待缴费", 0), and "已报名 3" becomes State("已报名", 3).
                                    l.add(new StateSet.State(p[0], p.length > 1 ? Integer.parseInt(p[1]) : 0));
                                } catch (NumberFormatException e) { say("天数要填数字：" + line); return; }
                            }
                            // A bad number returns from the callback before this line, so nothing
                            // is saved unless every line parsed.
                            StateSet.save(this, f[0], l);
                        });
                    }
                }).show();
    }

    void listening() {
        new AlertDialog.Builder(this).setTitle("听读").setItems(new String[]{"今天听了", "间隔天数",
                "任务提醒：" + (Broadcast.remindOn(this) ? "开" : "关"), "用文本框的时间和标题加任务"},
                (d, i) -> {
                    if (i == 0) {
                        // Records today as the last listen, then shows the badge with the current
                        // gap.
                        Broadcast.setLastListen(this, Broadcast.today());
                        startActivity(new Intent(this, BadgeActivity.class)
                                .putExtra(BadgeActivity.EXTRA_ICON, "🎧")
                                .putExtra(BadgeActivity.EXTRA_NAME, "听读打卡")
                                .putExtra(BadgeActivity.EXTRA_DESC,
                                        Broadcast.gapDays(this) + " 天内再听"));
                    } else if (i == 1) {
                        ask("间隔天数", "" + Broadcast.gapDays(this), s -> {
                            // On a non-number the gap is left unchanged. The toast shows and
                            // refresh still runs.
                            try { Broadcast.setGapDays(this, Integer.parseInt(s.trim())); }
                            catch (NumberFormatException e) { say("填数字"); }
                            refresh();
                        });
                    } else if (i == 2) {
                        Broadcast.setRemindOn(this, !Broadcast.remindOn(this));
                    } else {
                        Parse.Result r = Parse.parse(box.getText().toString(), System.currentTimeMillis());
                        // A date is required. The hour and minute come from remindAt even when the
                        // text had no time.
                        if (r == null || r.title == null || !r.hasDate) { say("文本框里要有日期和事"); return; }
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(r.remindAt);
                        Broadcast.addTask(this, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                                .format(r.remindAt), r.title, c.get(Calendar.HOUR_OF_DAY),
                                c.get(Calendar.MINUTE));
                        // Rearmed right away so the new task gets its alarm.
                        Alarms.rearm(this);
                        say("已加任务：" + r.title);
                    }
                    // Runs for every option, so the status line reflects the new listen date, gap
                    // or toggle.
                    refresh();
                }).show();
    }

    void sync() {
        // One callback serves both registering and joining. Both report the code and refresh the
        // status line.
        final Sync.Cb cb = new Sync.Cb() {
            @Override public void onOk(String code, String secret) { say("同步码：" + code); refresh(); }
            @Override public void onFail(String reason) { say(reason); }
        };
        new AlertDialog.Builder(this).setTitle("同步").setItems(new String[]{"申请同步空间",
                "用同步码加入", "立刻同步", "自动推送：" + (Sync.autoOn(this) ? "开" : "关")}, (d, i) -> {
            if (i == 0) Sync.register(this, cb);
            else if (i == 1) ask("同步码", "", s -> Sync.join(this, s.trim(), cb));
            else if (i == 2) Sync.syncNow(this, new Sync.SyncCb() {
                @Override public void onDone(int pulled, int active) {
                    say("拉到 " + pulled + " 条，未完成 " + active + " 条");
                    refresh();
                }
                @Override public void onFail(String reason) { say(reason); }
            });
            else Sync.setAuto(this, !Sync.autoOn(this));
        }).show();
    }

    void aiSettings() {
        final String[] ps = {AiVisionLogic.P_ARK, AiVisionLogic.P_DEEPSEEK};
        new AlertDialog.Builder(this).setTitle(AiConfig.summary(this)).setItems(new String[]{
                AiVisionLogic.label(ps[0]), AiVisionLogic.label(ps[1])}, (d, i) -> {
            // Choosing a provider sets its preset with the OpenAI protocol before the key is asked
            // for. Cancelling the key dialog keeps the new preset.
            AiConfig.setPreset(this, ps[i], AiVisionLogic.Q_OPENAI);
            ask("Key", "", s -> {
                // The endpoint the preset has just set is saved back together with the typed key.
                AiConfig.save(this, AiConfig.endpoint(this), s, AiVisionLogic.Q_OPENAI);
                say(AiConfig.summary(this));
            });
        }).show();
    }

    void proofread() {
        AiText.check(this, box.getText().toString(), new AiText.Cb() {
            // The box is replaced with parse-ready text, so add can then be used on it.
            @Override public void onOk(AiVisionLogic.Result r) { box.setText(AiVisionLogic.toParseText(r)); }
            @Override public void onFail(String msg) { say(msg); }
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, a cancelled pick and missing data are ignored.
        if (req != PICK || res != RESULT_OK || data == null) return;
        AiVision.recognize(this, data.getData(), new AiVision.Cb() {
            @Override public void onOk(String text) { box.setText(text); }
            @Override public void onFail(String msg) { say(msg); }
        });
    }

    void export() {
        String v = "";
        int code = 0;
        // If the package info cannot be read, the snapshot gets an empty version name and code 0.
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = p.versionName;
            code = p.versionCode;
        } catch (Exception ignored) {}
        final String json = ConfigSnapshot.buildJson(this, v, code);
        final String name = ConfigExport.fileName();
        new AlertDialog.Builder(this).setTitle("导出配置").setItems(new String[]{"分享", "存到下载"},
                (d, i) -> {
                    if (i == 0) {
                        try { ConfigExport.share(this, ConfigExport.writeCache(this, json, name)); }
                        catch (Exception e) { say("导出失败：" + e.getMessage()); }
                    } else {
                        // A null path means the save failed.
                        String p = ConfigExport.saveToDownloads(this, json, name);
                        say(p == null ? "保存失败" : "已存到 " + p);
                    }
                }).show();
    }

    void crashLog() {
        new AlertDialog.Builder(this).setTitle("崩溃日志").setMessage(Crash.read(this))
                .setPositiveButton("清空", (d, w) -> Crash.clear(this))
                .setNegativeButton("关闭", null).show();
    }

    /**
     * done is called only on OK, with the untrimmed text. Callers trim it themselves where needed.
     */
    void ask(String title, String value, final Text done) {
        final EditText e = new EditText(this);
        e.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(e)
                .setPositiveButton("好", (d, w) -> done.got(e.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    void say(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    Button btn(String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Lays the views out side by side in a horizontal scroller, so a row of many buttons scrolls
     * instead of being cut off.
     */
    View row(View... vs) {
        LinearLayout r = new LinearLayout(this);
        for (View v : vs) r.addView(v);
        HorizontalScrollView h = new HorizontalScrollView(this);
        h.addView(r);
        return h;
    }
}

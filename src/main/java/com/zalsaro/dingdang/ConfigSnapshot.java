/*
 * Builds a human-readable JSON snapshot of the local flow configuration for ConfigExport to save
 * or share. buildJson first indexes built-in and user flows by key, then walks the visible flows
 * and their states in order, then the hidden flow keys, then every home template. Each template's
 * start state is checked against state names gathered during the flow pass, so the flow loop must
 * run before the template loop. Problems found along the way go into one warnings array, and a
 * summary of counts closes the object. Any failure comes back as JSON with an error field instead
 * of being thrown.
 */
package com.zalsaro.dingdang;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类配置导出：把"流程列表 / 每条流程的状态与节奏 / 首页模板 / 已隐藏的流程"
 * 打平成一份可读 JSON。
 */
public final class ConfigSnapshot {
    public static final int SCHEMA = 1;

    private ConfigSnapshot() {}

    public static String buildJson(Context ctx, String versionName, int versionCode) {
        JSONObject root = new JSONObject();
        try {
            root.put("schema", SCHEMA);
            root.put("app", "盯叮当盯一盯");
            root.put("appVersionName", versionName == null ? "?" : versionName);
            root.put("appVersionCode", versionCode);
            root.put("exportedAt", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            root.put("purpose",
                    "本机流程分类 / 状态节奏 / 首页模板的完整快照。发给开发者，用于固化成下一版内置默认值。");

            // —— 索引：内置流 / 用户流 key → 名字，用来标 origin ——
            Map<String, String> builtin = new LinkedHashMap<String, String>();
            // Each flow entry is read as a [key, name] array. LinkedHashMap keeps first-seen
            // order, and a repeated key keeps the last name.
            for (String[] f : StateSet.allFlows()) builtin.put(f[0], f[1]);
            Map<String, String> user = new LinkedHashMap<String, String>();
            for (String[] f : StateSet.exportUserFlows(ctx)) user.put(f[0], f[1]);

            JSONArray warnings = new JSONArray();

            // —— flows：只列"当前可见"的流程 ——
            JSONArray flowsOut = new JSONArray();
            int totalStates = 0;
            // 顺手把每条流的状态名集合收起来，后面校验模板 start
            Map<String, Set<String>> flowStateNames = new LinkedHashMap<String, Set<String>>();
            List<String[]> visible = StateSet.visibleFlows(ctx);
            for (int i = 0; i < visible.size(); i++) {
                String key = visible.get(i)[0];
                String name = visible.get(i)[1];
                JSONObject f = new JSONObject();
                f.put("order", i + 1);            // 1-based
                f.put("key", key);
                f.put("name", name);
                // Origin is decided by key, then by name. A key missing from the built-in index is
                // "custom". A built-in key whose current name differs from its built-in name (e.g.
                // shown as "X" but built in as "Y") is "renamed". Otherwise it is "builtin".
                // builtinName stays empty for custom flows.
                String origin = !builtin.containsKey(key) ? "custom"
                        : (!name.equals(builtin.get(key)) ? "renamed" : "builtin");
                f.put("origin", origin);
                f.put("builtinName", builtin.containsKey(key) ? builtin.get(key) : "");

                List<StateSet.State> states = StateSet.list(ctx, key);
                JSONArray statesOut = new JSONArray();
                // Names go into a set, so duplicate state names in one flow collapse; this set is
                // what the template check later matches against.
                Set<String> names = new HashSet<String>();
                for (int j = 0; j < states.size(); j++) {
                    StateSet.State s = states.get(j);
                    JSONObject so = new JSONObject();
                    so.put("order", j + 1);
                    so.put("name", s.name);
                    so.put("days", s.days);      // 切到这一步后隔几天再提醒
                    // Only position marks the end state, so in a one-state flow the single state
                    // is both the first and the end.
                    if (j == states.size() - 1) so.put("end", true); // 最后一个 = 收尾节点
                    statesOut.put(so);
                    names.add(s.name);
                    totalStates++;
                }
                flowStateNames.put(key, names);
                f.put("states", statesOut);
                flowsOut.put(f);

                // An empty state list gives an empty states array plus a warning. Otherwise only
                // the last state's days is checked: a last state with days 3 yields a warning
                // quoting 3 days, because 0 is expected there.
                if (states.isEmpty()) {
                    warnings.put("流程「" + name + "」一个状态都没有，编辑页会没法用");
                } else if (states.get(states.size() - 1).days != 0) {
                    warnings.put("流程「" + name + "」的收尾状态「"
                            + states.get(states.size() - 1).name
                            + "」还带着 " + states.get(states.size() - 1).days
                            + " 天间隔（正常应为 0）");
                }
            }
            root.put("flows", flowsOut);

            // —— hiddenFlowKeys：已删除 / 隐藏的流程 ——
            JSONArray hidden = new JSONArray();
            for (String k : StateSet.exportDeletedFlowKeys(ctx)) {
                JSONObject h = new JSONObject();
                h.put("key", k);
                // A hidden key takes its name from the user-flow index when present, else from
                // StateSet.flowName(k); builtin records whether the key is also in the built-in
                // index.
                h.put("name", user.containsKey(k) ? user.get(k) : StateSet.flowName(k));
                h.put("builtin", builtin.containsKey(k));
                hidden.put(h);
            }
            root.put("hiddenFlowKeys", hidden);

            // —— templates：首页模板 ——
            JSONArray tplOut = new JSONArray();
            for (Template.Def t : Template.all()) {
                JSONObject to = new JSONObject();
                to.put("key", t.key);
                to.put("cat", t.cat);
                to.put("flow", t.flow);
                to.put("flowName", StateSet.flowName(ctx, t.flow));
                to.put("name", t.name);
                to.put("desc", t.desc);
                to.put("start", t.start);
                to.put("note", t.note);
                // 起点是否真的在当前流里——起点删了/改名后模板会静默按"2 天跟"，是配置漂移
                Set<String> names = flowStateNames.get(t.flow);
                // A template whose flow is not visible has no entry in flowStateNames, so names is
                // null; it counts as a missing start, the same as a start name absent from its
                // flow.
                boolean startOk = names != null && names.contains(t.start);
                to.put("startExists", startOk);
                tplOut.put(to);
                if (!startOk) {
                    warnings.put("模板「" + t.cat + " · " + t.name
                            + "」的起点「" + t.start + "」在流程「"
                            + StateSet.flowName(ctx, t.flow) + "」里已找不到（会静默按 2 天跟）");
                }
            }
            root.put("templates", tplOut);
            root.put("templateEditableInApp", false); // App 内不可编辑模板

            root.put("warnings", warnings);

            JSONArray notes = new JSONArray();
            notes.put("flows[].states 最后一个 = 收尾状态（按位置判定，不是按名字）；改顺序就等于换收尾");
            notes.put("states[].days = 切到这一步后隔几天再提醒；0 = 不再改提醒时间");
            notes.put("templateEditableInApp=false：首页模板当前 App 内不可编辑，要改直接在这份文件上标注发我");
            notes.put("origin=custom 的流程用的是本机临时 key（uN）；v0.22.0 起内置 4 条线已用稳定 key，新建流程仍用 uN");
            root.put("notes", notes);

            JSONObject s = new JSONObject();
            s.put("visibleFlows", visible.size());
            s.put("hiddenFlows", hidden.length());
            s.put("states", totalStates);
            s.put("templates", tplOut.length());
            s.put("warnings", warnings.length());
            root.put("summary", s);
            return root.toString(2);
        } catch (Throwable t) {
            // 导出失败也给调用方一个可读错误，而不是崩 app
            try {
                // root still holds every field put before the failure, so the error output carries
                // that partial content. If even that serialisation fails, a fixed minimal JSON
                // string is returned.
                root.put("error", String.valueOf(t));
                return root.toString(2);
            } catch (Throwable t2) { return "{\"error\":\"snapshot failed\"}"; }
        }
    }
}

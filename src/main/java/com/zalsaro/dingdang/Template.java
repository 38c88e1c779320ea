/*
 * Holds a fixed catalogue of reminder presets for four lines of work and turns a chosen preset
 * into an unsaved Store.Item. all returns the catalogue as Def records. build copies the preset's
 * flow and starting state into a new item, derives its reminder time from StateSet and picks an id
 * above every stored id. previewOf shows the same StateSet day count beside the list entry.
 */
package com.zalsaro.dingdang;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务模板 —— 理赔 / 咨询 / 雇团险 / 自媒体的现成提醒单。
 *
 * <p>模板本身是静态描述，真正成型走 {@link #build} 出一条普通 {@link Store.Item}，
 * 已经挂好 flow 和起始状态。
 */
public final class Template {

    private Template() {}

    /** 一条预设的模板定义。
     *  @param key   唯一键。
     *  @param cat   类别名，用作生成标题的前缀。
     *  @param flow  流程键（claim / sale / group / media）。
     *  @param name  展示名。
     *  @param desc  一句说明，告诉你这条是干嘛的。
     *  @param start 起始状态 st。
     *  @param note  初始备注。
     */
    public static class Def {
        public final String key;
        public final String cat;
        public final String flow;
        public final String name;
        public final String desc;
        public final String start;
        public final String note;
        Def(String k, String c, String f, String n, String d, String s, String nt) {
            key = k; cat = c; flow = f; name = n; desc = d; start = s; note = nt;
        }
    }

    /** 全量预设。 */
    public static List<Def> all() {
        // Builds a new list on every call, so callers may modify it. Entries are grouped category
        // by category.
        List<Def> l = new ArrayList<Def>();
        // —— 理赔 ——
        l.add(new Def("claim_new", "理赔", "claim", "刚受理",
                "报案已受理，资料刚开始收", "待收资料",
                "资料清单一次说全：身份证、银行卡、病历、发票原件 —— 缺一项就得让客户多跑一趟"));
        l.add(new Def("claim_doc", "理赔", "claim", "补件中",
                "客户还差材料，盯着补齐", "补件中",
                "补件通知有时效，超时容易被撤案；每项缺什么、去哪开，写清楚发文字，别只打电话"));
        l.add(new Def("claim_audit", "理赔", "claim", "审核中",
                "资料齐了，等审核结论", "审核中",
                "记下提交日期和受理号；到点没结论就问一次进度，结论出来当天写进备注"));
        // —— 咨询 ——
        l.add(new Def("sale_biz", "咨询", "sale", "业务咨询",
                "客户来问，先记下问了什么", "业务咨询",
                "把对方问的原话和当场答不上来的点记下来，别等下次聊全忘了"));
        l.add(new Def("sale_team", "咨询", "sale", "增员咨询",
                "有人来问加入，单独一条线跟", "增员咨询",
                "记下对方现在做什么、在意什么；约下次聊的时间，别只留个电话"));
        l.add(new Def("sale_w1", "咨询", "sale", "一周后跟进",
                "聊过一轮，一周后回访", "一周后跟进",
                "跟进前先把上次的记录看一遍；这次聊到哪一步，当场写进备注"));
        l.add(new Def("sale_plan", "咨询", "sale", "讲解方案",
                "方案已经讲完，收口", "讲解方案",
                "当天趁热记下客户关注点；发一份文字版摘要，方便他转给家里人"));
        // —— 雇团险 ——
        l.add(new Def("group_new", "雇团险", "group", "刚接手",
                "名单和方案还在对", "进行中",
                "把投保单位、人数、联系人一次记全；人员增减当天更新，别攒到月底"));
        l.add(new Def("group_pay", "雇团险", "group", "缴费中",
                "等缴费到账，别断在这", "缴费中",
                "记下应缴金额和缴费截止日；到账凭证留一份，回执单号写进备注"));
        l.add(new Def("group_receipt", "雇团险", "group", "已承保",
                "承保完成，等回执", "已承保",
                "保单和回执归档；把明年到期日写进标题，到时候再挂一条续保"));
        // —— 自媒体 ——
        l.add(new Def("media_repeat", "自媒体", "media", "重复任务",
                "每天/每周固定要做的", "重复任务",
                "固定动作写清频次和时点；做完这期把下一期的日子顺手记上"));
        l.add(new Def("media_once", "自媒体", "media", "单次任务",
                "一次性做完就收", "单次任务",
                "写清要产出什么、哪天算完；素材和成品存哪儿也记一句，别回头找不着"));
        return l;
    }

    /**
     * 从预设生成一条提醒（不落库，调用方自己保存）。
     * <p>标题 = {@code "类别 · 自定义名"}（自定义名空 ⇒ 只留类别），flow / st 挂好，
     * 提醒时间按 {@link StateSet#days} 推算；id 取当前时间，并保证大于本地已有的所有 id。
     */
    public static Store.Item build(Context ctx, Def d, String customTask) {
        if (d == null) return null;
        // The custom name is trimmed, and null or blank leaves the title as the bare category. For
        // example, category 理赔 with " X " gives "理赔 · X".
        String custom = customTask == null ? "" : customTask.trim();
        long id = System.currentTimeMillis();
        try {
            // Bumps the id past every stored one: a clock value of 1000 with a stored id of 1005
            // gives 1006. If reading the store fails, the clock value is kept.
            for (Store.Item it : Store.rawAll(ctx)) if (it.id >= id) id = it.id + 1;
        } catch (Throwable ignore) {}
        Store.Item it = new Store.Item();
        it.id = id;
        it.title = (custom.length() == 0) ? d.cat : (d.cat + " · " + custom);
        it.flow = d.flow;
        it.st = d.start;
        // 天数 ≤0 时按 2 天算。
        int days = StateSet.days(ctx, d.flow, d.start);
        long at = StateSet.nextAt(days <= 0 ? 2 : days);
        // nextAt 没给出有效时间 ⇒ 用 2 天后兜底。
        it.remindAt = (at <= 0) ? (System.currentTimeMillis() + 2L * 24 * 3600 * 1000L) : at;
        // The note is built by Store.withTrace from the preset note and the starting state.
        it.note = Store.withTrace(d.note, d.start);
        it.done = false;
        // New items start not done, with the evening reminder on.
        it.eveOn = true;
        return it;
    }

    /** 列表右侧的小预览：「起始态 · 默认 N 天后跟」。 */
    public static String previewOf(Context ctx, Def d) {
        if (d == null) return "";
        // Shows the raw day count, so 0 or less appears as is even though build would use 2.
        int days = StateSet.days(ctx, d.flow, d.start);
        return d.start + " · 默认 " + days + " 天后跟";
    }
}

/*
 * Turns free-form Chinese notice text into a reminder. parse looks for an explicit date, then a
 * clock time, and applies 明天/后天 offsets. It then moves a time already past forward, takes the
 * first meaningful line as the title and gathers the other non-empty lines into a note. parseHike
 * handles hiking notices built from labelled lines, puts the reminder thirty minutes before
 * departure and writes a note with fixed sections. Both methods share the compiled patterns and
 * parseInt, whose -1 result on bad digits fails their range checks.
 */
package com.zalsaro.dingdang;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把一段通知文本解析成标题 + 提醒时刻（+ 备注）。
 * 支持：明天/后天 + 时刻、N月N日 + 时刻、完整日期、上午/下午/晚上等时段词、
 * 「通知：...」类前缀、标题写在第二行等常见排版。
 */
public final class Parse {

    private Parse() {}

    /**
     * title stays null when no usable line is found; remindAt stays 0 when neither a date nor a
     * time was recognised.
     */
    public static class Result {
        public String title;        // 可能为 null（没识别到）
        public long remindAt;       // 计算到的提醒时刻(ms)
        public boolean hasDate;     // 是否显式写了日期
        public boolean hasTime;     // 是否显式写了时间
        public String note;         // 标题以外的其余行
    }

    // 2026年6月20日 / 2026年6月20号
    private static final Pattern P_DATE_FULL =
            Pattern.compile("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*[日号]");
    // 6月20日 / 6月20号
    private static final Pattern P_DATE_MD =
            Pattern.compile("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*[日号]");
    // 6-20 / 6/20 / 6.20（不带年）
    private static final Pattern P_DATE_NUM =
            Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})(?![\\d:])");
    // 时刻：可选时段词 + 小时 + [点时:：] + 分钟 [分]
    private static final Pattern P_TIME = Pattern.compile(
            "([上下]?午|凌晨|早上|早晨|晚上|夜里|中午)?\\s*(\\d{1,2})\\s*[点时:：]\\s*(半|[0-5]?\\d)?\\s*分?");

    // ===== 拉练/徒步场景 =====
    // 「关键词 : 值」行（兼容半角/全角冒号）
    private static final Pattern P_LBL_TIME = Pattern.compile("(?m)^\\s*时间\\s*[:：]\\s*(.+)$");
    /**
     * Each label pattern is anchored to a line start in multiline mode, so the 时间 pattern never
     * matches a 出发时间 line, because that line starts with 出发.
     */
    private static final Pattern P_LBL_DEPART = Pattern.compile("(?m)^\\s*出发时间\\s*[:：]\\s*(.+)$");
    private static final Pattern P_LBL_PLACE = Pattern.compile("(?m)^\\s*地点\\s*[:：]\\s*(.+)$");
    private static final Pattern P_LBL_FEE = Pattern.compile("(?m)^\\s*费用\\s*[:：]\\s*(.+)$");
    // 编号行：1.名字 / 2.名字
    private static final Pattern P_NUM_LINE = Pattern.compile("^\\s*\\d+\\s*[\\.、)）]\\s*\\S.*$");

    /**
     * Returns null for null or blank input. The calendar starts from now in the default time zone
     * and is then overwritten field by field.
     */
    public static Result parse(String input, long now) {
        if (input == null) return null;
        String text = input.replace("\r\n", "\n").trim();
        if (text.isEmpty()) return null;

        Result r = new Result();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Zeroing seconds means a time in the current minute counts as past at step 4: with now at
        // 10:00:30, "10点" gives 10:00:00 and is pushed to tomorrow.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // 1) 日期
        boolean dateExplicit = false;
        boolean fullYear = false;
        Matcher m;
        // The full-date form is tried first because the month-day pattern would also match the
        // "6月20日" inside "2026年6月20日" and drop the year.
        if ((m = P_DATE_FULL.matcher(text)).find()) {
            c.set(Calendar.YEAR, parseInt(m.group(1)));
            c.set(Calendar.MONTH, parseInt(m.group(2)) - 1);
            c.set(Calendar.DAY_OF_MONTH, parseInt(m.group(3)));
            dateExplicit = true;
            fullYear = true;
        } else if ((m = P_DATE_MD.matcher(text)).find()) {
            // No range check here: the default lenient Calendar rolls an out-of-range day or month
            // into the following month or year.
            c.set(Calendar.MONTH, parseInt(m.group(1)) - 1);
            c.set(Calendar.DAY_OF_MONTH, parseInt(m.group(2)));
            dateExplicit = true;
        } else if ((m = P_DATE_NUM.matcher(text)).find()) {
            int mm = parseInt(m.group(1));
            int dd = parseInt(m.group(2));
            // Only the bare numeric form is range-checked, so "13.5" is ignored rather than read
            // as a date.
            if (mm >= 1 && mm <= 12 && dd >= 1 && dd <= 31) {
                c.set(Calendar.MONTH, mm - 1);
                c.set(Calendar.DAY_OF_MONTH, dd);
                dateExplicit = true;
            }
        }
        r.hasDate = dateExplicit;

        // 2) 时刻
        boolean timeExplicit = false;
        // Only the first time-like match in the whole text is used. Example: "下午3点半" gives period
        // 下午, hour 3 → 15, and 半 → 30, so 15:30.
        m = P_TIME.matcher(text);
        if (m.find()) {
            String period = m.group(1);
            int hour = parseInt(m.group(2));
            // 下午, 晚上 and 夜里 add 12 only to hours below 12; 上午 contains 午 but no 下, so it is left
            // alone.
            if (period != null && (period.contains("下") || period.contains("晚") || period.contains("夜"))) {
                if (hour < 12) hour += 12;
            }
            // 中午1点、2点 are in the afternoon; 中午11点、12点 stay as written.
            if ("中午".equals(period) && hour < 11) hour += 12;
            // 凌晨12点 means midnight, so hour 12 becomes 0.
            if (period != null && period.contains("凌")) {
                if (hour == 12) hour = 0;
            }
            String minStr = m.group(3);
            int minute;
            if ("半".equals(minStr)) minute = 30;
            else if (minStr == null) minute = 0;
            else minute = parseInt(minStr);

            // The pattern allows hours up to 99, so "25:00" fails here and timeExplicit stays
            // false.
            if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                timeExplicit = true;
            }
        }
        r.hasTime = timeExplicit;
        if (!timeExplicit) {
            // With no usable time, the calendar defaults to 09:00, but remindAt is still set only
            // if a date was found.
            c.set(Calendar.HOUR_OF_DAY, 9);
            c.set(Calendar.MINUTE, 0);
        }

        // 3) 相对日期
        if (!dateExplicit) {
            // 后天 is checked before 明天. Relative words are ignored whenever an explicit date was
            // found.
            if (text.contains("后天")) c.add(Calendar.DAY_OF_MONTH, 2);
            else if (text.contains("明天")) c.add(Calendar.DAY_OF_MONTH, 1);
            // 「今天」或无日期词：保持当天
        }

        // 4) 落在过去则顺延
        if (c.getTimeInMillis() <= now) {
            // Only a time in the past moves one day, e.g. now 15:00 and "10点" gives tomorrow
            // 10:00. Only a month-day in the past moves one year. A full-year date stays as
            // written.
            if (!dateExplicit && timeExplicit) c.add(Calendar.DAY_OF_MONTH, 1);
            else if (dateExplicit && !fullYear) c.add(Calendar.YEAR, 1);
        }

        if (dateExplicit || timeExplicit) r.remindAt = c.getTimeInMillis();

        // 5) 标题：找第一行有意义的文本；处理「X通知：xxx」「标题写在第二行」
        String[] lines = text.split("\n");
        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            if (r.title == null) {
                // Strips Markdown '#' heading marks, then a category prefix with a colon, so
                // "会议通知：周会" becomes "周会".
                String t = line.replaceAll("^#+\\s*", "");
                t = t.replaceFirst("^(会议通知|活动通知|开会通知|通知|会议邀请|邀请函|提醒)\\s*[：:]\\s*", "").trim();
                // 纯类别词（标题写在第二行的情况）→ 跳过
                boolean genericOnly = t.matches("(重要通知|紧急通知|会议通知|活动通知|开会通知|会议邀请|邀请函|通知|提醒)");
                // A bare category word such as "重要通知" is dropped, neither title nor note, when
                // other lines exist, so the next line becomes the title; as the only line it is
                // kept. A line emptied by stripping is also dropped.
                if (!t.isEmpty() && !(genericOnly && countNonEmpty(lines) > 1)) {
                    // 较短且含日期/时间的行不当标题，进备注
                    if (t.length() < 20 && ((P_DATE_MD.matcher(t).find() || P_TIME.matcher(t).find()) && countNonEmpty(lines) > 1)) {
                        note(rest, line);
                        continue;
                    }
                    if (t.length() > 40) t = t.substring(0, 40);
                    // 以日期打头的标题：去掉日期（及紧跟的时间）前缀
                    if (t.matches("^\\d{1,4}\\s*(年|月|[-/.]).*")) {
                        int cut = 0;
                        Matcher d = P_DATE_FULL.matcher(t);
                        if (d.find() && d.start() == 0) cut = d.end();
                        if (cut == 0) {
                            d = P_DATE_MD.matcher(t);
                            if (d.find() && d.start() == 0) cut = d.end();
                        }
                        if (cut == 0) {
                            d = P_DATE_NUM.matcher(t);
                            if (d.find() && d.start() == 0) cut = d.end();
                        }
                        if (cut > 0) {
                            // 紧跟在日期后的时间也一并吃掉
                            d = P_TIME.matcher(t);
                            d.region(cut, t.length());
                            // A time starting within 6 characters after the date is removed too.
                            // Example: "6月20日 14:00 年度总结大会" cuts after "14:00 ", which leaves
                            // "年度总结大会".
                            if (d.find() && d.start() - cut <= 6) cut = d.end();
                            String t2 = t.substring(cut).replaceFirst("^[，,、：:。\\s（(]+", "").trim();
                            // The stripped text replaces the title only if at least 4 characters
                            // remain; otherwise the dated title is kept whole.
                            if (t2.length() >= 4) {
                                if (t2.length() > 40) t2 = t2.substring(0, 40);
                                t = t2;
                            }
                        }
                    }
                    r.title = t;
                }
            } else {
                // Every non-empty line after the title goes to the note, trimmed, after any dated
                // lines that were skipped earlier.
                note(rest, line);
            }
        }
        if (rest.length() > 0) r.note = rest.toString();
        return r;
    }

    /**
     * Joins note lines with '\n', with no leading separator.
     */
    private static void note(StringBuilder sb, String line) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(line);
    }

    private static int countNonEmpty(String[] lines) {
        int n = 0;
        for (String l : lines) if (l.trim().length() > 0) n++;
        return n;
    }

    // ===================== 拉练/徒步 解析 =====================

    public static class Hike {
        public String title;     // 「徒步 · 地点」
        public String note;      // 多段：活动参数 / 费用 / 接龙名单 / 行前告知 / 原通知其余行
        public long remindAt;    // 出发时间 - 30分钟
    }

    /**
     * Returns null unless the text mentions 地点 together with 徒步 or 接龙, has at least one 时间 or 出发时间
     * label line, and yields a date. Relative day words are not used here.
     */
    public static Hike parseHike(String input, long now) {
        if (input == null) return null;
        String text = input.replace("\r\n", "\n").trim();
        if (text.isEmpty()) return null;
        // 只处理像徒步通知的文本：地点 + (徒步|接龙)
        if (!(text.contains("地点") && (text.contains("徒步") || text.contains("接龙")))) return null;

        // 抽字段：「时间」或「出发时间」至少要有一个
        String vTime = group(P_LBL_TIME, text);
        String vDep = group(P_LBL_DEPART, text);
        String vPlace = group(P_LBL_PLACE, text);
        String vFee = group(P_LBL_FEE, text);
        if (vTime == null && vDep == null) return null;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // 日期：优先取「时间:」那行，退回全文
        boolean hasDate = false;
        // The date comes from the 时间 value when it holds any date form, otherwise from the first
        // date anywhere in the text.
        String datePart = vTime != null && (P_DATE_FULL.matcher(vTime).find() || P_DATE_MD.matcher(vTime).find()
                || P_DATE_NUM.matcher(vTime).find()) ? vTime : text;
        Matcher m;
        if ((m = P_DATE_FULL.matcher(datePart)).find()) {
            c.set(Calendar.YEAR, parseInt(m.group(1)));
            c.set(Calendar.MONTH, parseInt(m.group(2)) - 1);
            c.set(Calendar.DAY_OF_MONTH, parseInt(m.group(3)));
            hasDate = true;
        } else if ((m = P_DATE_MD.matcher(datePart)).find()) {
            c.set(Calendar.MONTH, parseInt(m.group(1)) - 1);
            c.set(Calendar.DAY_OF_MONTH, parseInt(m.group(2)));
            hasDate = true;
        } else if ((m = P_DATE_NUM.matcher(datePart)).find()) {
            int mm = parseInt(m.group(1)), dd = parseInt(m.group(2));
            if (mm >= 1 && mm <= 12 && dd >= 1 && dd <= 31) {
                c.set(Calendar.MONTH, mm - 1);
                c.set(Calendar.DAY_OF_MONTH, dd);
                hasDate = true;
            }
        }
        if (!hasDate) return null;

        // 时刻：出发时间 > 开始时间 > 07:30
        String timePart = vDep != null ? vDep : vTime;
        int hour = 7, minute = 30;
        if (timePart != null) {
            m = P_TIME.matcher(timePart);
            if (m.find()) {
                String period = m.group(1);
                int h = parseInt(m.group(2));
                if (period != null && (period.contains("下") || period.contains("晚") || period.contains("夜"))) {
                    if (h < 12) h += 12;
                }
                if ("中午".equals(period) && h < 11) h += 12;
                String minStr = m.group(3);
                int mi = "半".equals(minStr) ? 30 : (minStr == null ? 0 : parseInt(minStr));
                if (h >= 0 && h <= 23 && mi >= 0 && mi <= 59) { hour = h; minute = mi; }
            }
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // 已过去且没写年份 → 顺延到明年
        if (c.getTimeInMillis() <= now && !P_DATE_FULL.matcher(datePart).find()) {
            c.add(Calendar.YEAR, 1);
        }
        c.add(Calendar.MINUTE, -30); // 提醒提前半小时

        // 备注：拼规范模板
        StringBuilder note = new StringBuilder();
        // Missing labelled values show "见通知" in the parameter line.
        note.append("【活动参数】时间：").append(vTime != null ? vTime.trim() : "见通知")
                .append("｜地点：").append(vPlace != null ? vPlace.trim() : "见通知")
                .append("｜出发：").append(vDep != null ? vDep.trim() : "见通知");
        if (vFee != null) note.append("\n【费用】").append(vFee.trim());
        StringBuilder roster = new StringBuilder();
        StringBuilder origin = new StringBuilder();
        boolean inJielong = false;
        // Blank lines end a roster section. A line ending in 邀约接龙 starts one, and numbered lines
        // always join the roster, e.g. "1.张三" adds "张三", with entries joined by "、". Label lines
        // and '#' lines are dropped. Unnumbered lines inside a roster section join the roster, and
        // all other lines are kept as original text.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) { inJielong = false; continue; }
            if (line.matches(".*邀约接龙\\s*[:：]?")) { inJielong = true; continue; }
            // 编号接龙行（1.张三 / 2.李四），无论在不在「邀约接龙：」标题之后都当接龙，不进原通知
            if (P_NUM_LINE.matcher(line).matches()) {
                if (roster.length() > 0) roster.append("、");
                roster.append(line.replaceFirst("^\\s*\\d+\\s*[\\.、)）]\\s*", ""));
                inJielong = true;
                continue;
            }
            // 其他标签行 / # 标题行 → 不进正文
            if (P_LBL_TIME.matcher(line).find() || P_LBL_DEPART.matcher(line).find()
                    || P_LBL_PLACE.matcher(line).find() || P_LBL_FEE.matcher(line).find()) continue;
            if (line.startsWith("#")) continue;
            // 邀约接龙后续非编号行 → 当接龙人名补进
            if (inJielong) {
                if (roster.length() > 0) roster.append("、");
                roster.append(line);
                continue;
            }
            // 兜底：其他行原样进正文
            if (origin.length() > 0) origin.append('\n');
            origin.append(line);
        }
        note.append("\n【接龙名单】").append(roster.length() > 0 ? roster : "（待更新）");
        // 行前告知
        note.append("\n【行前告知】结伴而行 · 量力而行 · 不去危险地方 · 爱护环境 · 听从安排 · 安全自负");
        if (origin.length() > 0) note.append("\n——\n").append(origin);

        Hike h = new Hike();
        String placeTxt = vPlace == null ? "" : vPlace.trim();
        // Title falls back to "徒步 · 活动" when the place label is missing or blank.
        h.title = "徒步 · " + (placeTxt.isEmpty() ? "活动" : placeTxt);
        h.note = note.toString();
        h.remindAt = c.getTimeInMillis();
        return h;
    }

    /**
     * Returns group 1 of the first match, trimmed, or null when nothing matches.
     */
    private static String group(Pattern p, String text) {
        Matcher mm = p.matcher(text);
        return mm.find() ? mm.group(1).trim() : null;
    }

    /**
     * Any failure, including a null string, yields -1, which the callers' range checks then
     * reject.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return -1; }
    }
}

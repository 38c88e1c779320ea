/*
 * Keeps the AI settings in a private preferences file and exposes them as static getters and
 * setters. The provider is always reduced to ark or deepseek. Endpoint and model are looked up
 * from AiVisionLogic presets for that provider rather than read back from the stored fields. Keys
 * live in one slot per provider, and ark alone falls back to the legacy single-key field. Both
 * enabled and ready are true exactly when the current provider's cleaned key is non-empty. Writes
 * go through apply() and silently drop any Throwable.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AI 识图的配置：服务商、Key（按服务商分格存）、中文校对开关。
 *
 * 接口地址和模型都按服务商的预设取，协议固定 OpenAI 兼容。只认两家：ark（默认）和 deepseek。
 */
public final class AiConfig {

    private AiConfig() {}

    private static final String SP = "aivision";
    private static final String K_ENABLED  = "enabled";
    private static final String K_PROVIDER = "provider";

    /** 只写不读：{@link #protocol} 固定返回 openai。 */
    private static final String K_PROTOCOL = "protocol";
    private static final String K_MODEL    = "model";
    private static final String K_ENDPOINT = "endpoint";
    /** 老版本单 Key 字段：ark 没有自己那格时回退读它。 */
    private static final String K_KEY      = "api_key";
    /** 每服务商一格 Key。 */
    private static final String K_KEY_PREFIX = "key_";
    /** 中文校对开关（默认开） */
    private static final String K_TEXT_CHECK = "text_check";

    /**
     * 把用户填的字串整理成可用的 Key：去掉首尾空白、换行、制表符、不换行空格，
     * 以及包在两头的引号。只清格式，不验内容。
     *
     * @param raw 用户原始填写
     * @return 干净 Key（null 返空串）
     */
    public static String cleanKey(String raw) {
        // Returning an empty string rather than null lets key(), maskKey() and enabled() call
        // isEmpty() with no null check.
        if (raw == null) return "";
        // trim only clears the ends, but CR, LF, tab and the non-breaking space are removed
        // anywhere, including the middle; for example " \"ab\ncd\" " becomes "\"abcd\"".
        String k = raw.trim()
                .replace("\r", "").replace("\n", "")
                .replace("\t", "").replace("\u00A0", "");
        // Requiring two characters keeps a lone quote from being treated as a pair. Only a
        // matching pair is stripped, and only once: "'abc'" gives abc, while "\"abc'" is kept as
        // is.
        if (k.length() >= 2) {
            char a = k.charAt(0), b = k.charAt(k.length() - 1);
            if ((a == '"' && b == '"') || (a == '\'' && b == '\'')
                    || (a == '\u201C' && b == '\u201D')) {
                // The second trim removes spaces that sat inside the quotes, so "\" abc \"" ends
                // as abc.
                k = k.substring(1, k.length() - 1).trim();
            }
        }
        return k;
    }

    /**
     * Going through the application context means every caller reads and writes the same file,
     * whatever Context it passes.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 用哪家。除了 deepseek，其它值一律回退到 ark。 */
    public static String provider(Context c) {
        String p = sp(c).getString(K_PROVIDER, AiVisionLogic.P_ARK);
        // Any stored value other than deepseek, including an unknown or empty one, collapses to
        // ark.
        return AiVisionLogic.P_DEEPSEEK.equals(p) ? p : AiVisionLogic.P_ARK;
    }

    /** 当前服务商的接口地址（OpenAI 兼容路径）。 */
    public static String endpoint(Context c) {
        String p = provider(c);
        // The K_ENDPOINT value written by setPreset and save is never read here; the preset is
        // recomputed on each call.
        return System.getProperty("dingdang.ai",
                AiVisionLogic.presetEndpoint(p, AiVisionLogic.Q_OPENAI));
    }

    /** 当前服务商的模型。 */
    public static String model(Context c) {
        return AiVisionLogic.presetModel(provider(c));
    }

    /** 当前服务商的 Key（没有就空）。 */
    public static String key(Context c) {
        return key(c, provider(c));
    }

    /**
     * 取某家自己的 Key，没填返回空串。一家一格，互不串。<p>
     *
     * ark 那格没存过时回退读老单 Key 字段；deepseek 没有回退。读出的值用 {@link #cleanKey} 洗一遍再回传。
     */
    public static String key(Context c, String provider) {
        boolean deepseek = AiVisionLogic.P_DEEPSEEK.equals(provider); // 别家 → ark 格
        SharedPreferences p = sp(c);
        // The slot is chosen by the same rule as provider(): anything but "deepseek" reads
        // key_ark.
        String k = p.getString(K_KEY_PREFIX
                + (deepseek ? AiVisionLogic.P_DEEPSEEK : AiVisionLogic.P_ARK), null);
        // Null means the slot was never written. An empty string stored by save counts as written,
        // so it does not trigger the fallback.
        if (k == null) {
            // deepseek never inherits the legacy key and gets an empty string instead.
            k = !deepseek ? p.getString(K_KEY, "") : "";
        }
        return cleanKey(k);
    }

    /** 打码展示：头尾各 4 位 + 总字符数；8 位以内只露头尾各 1 位。 */
    public static String maskKey(String k) {
        String s = cleanKey(k);
        if (s.isEmpty()) return "（未填）";
        // Worked case: "abcde" gives "a***e". A one-character key shows that character twice.
        if (s.length() <= 8) return s.charAt(0) + "***" + s.charAt(s.length() - 1);
        // Worked case: a 12-character key "abcdefghijkl" gives "abcd…ijkl（12 字符）".
        return s.substring(0, 4) + "…" + s.substring(s.length() - 4) + "（"
                + s.length() + " 字符）";
    }

    /** 有 Key 就算开（不读 enabled 字段）。 */
    public static boolean enabled(Context c) {
        return !key(c).isEmpty();
    }

    /** 只写字段，{@link #enabled} 不读它。 */
    public static void setEnabled(Context c, boolean on) {
        try { sp(c).edit().putBoolean(K_ENABLED, on).apply(); } catch (Throwable ignored) {}
    }

    /** 可用 = 当前服务商的 Key 已填。 */
    public static boolean ready(Context c) {
        return !key(c).isEmpty();
    }

    /** 中文校对开关（默认开）。 */
    public static boolean textCheck(Context c) {
        // Defaults to true when the flag has never been written.
        return sp(c).getBoolean(K_TEXT_CHECK, true);
    }

    public static void setTextCheck(Context c, boolean on) {
        try { sp(c).edit().putBoolean(K_TEXT_CHECK, on).apply(); } catch (Throwable ignored) {}
    }

    /**
     * 切换服务商，并写入该家预设的模型和接口地址，不动 Key。
     * 协议固定写 openai，{@code protocol} 参数不用。
     */
    public static void setPreset(Context c, String provider, String protocol) {
        // Uses the same normalisation as provider(), so what is stored always reads back
        // unchanged.
        String m = AiVisionLogic.P_DEEPSEEK.equals(provider)
                ? AiVisionLogic.P_DEEPSEEK : AiVisionLogic.P_ARK;
        try {
            // All four fields go through one editor, so they are committed together.
            sp(c).edit()
                    .putString(K_PROVIDER, m)
                    .putString(K_PROTOCOL, AiVisionLogic.Q_OPENAI)
                    .putString(K_MODEL, AiVisionLogic.presetModel(m))
                    .putString(K_ENDPOINT, AiVisionLogic.presetEndpoint(m,
                            AiVisionLogic.Q_OPENAI))
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * 存配置：把洗净的 Key 写进该服务商那格，模型和接口地址按预设写。
     * {@code endpoint} / {@code protocol} 参数不用。
     */
    public static void save(Context c, String endpoint, String key, String protocol) {
        // Saves into whichever provider is stored now. Switching provider is done through
        // setPreset.
        save(c, endpoint, key, protocol, provider(c));
    }

    public static void save(Context c, String endpoint, String key, String protocol,
                            String provider) {
        String m = AiVisionLogic.P_DEEPSEEK.equals(provider)
                ? AiVisionLogic.P_DEEPSEEK : AiVisionLogic.P_ARK;
        try {
            String clean = cleanKey(key);
            // K_PROVIDER is not written here. The legacy K_KEY field is overwritten with this key
            // whichever provider it belongs to.
            sp(c).edit()
                    .putString(K_MODEL, AiVisionLogic.presetModel(m))
                    .putString(K_KEY_PREFIX + m, clean)
                    .putString(K_KEY, clean) // 老单 Key 字段跟着写
                    .putString(K_ENDPOINT, AiVisionLogic.presetEndpoint(m,
                            AiVisionLogic.Q_OPENAI))
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** 设置页小结。 */
    public static String summary(Context c) {
        // Reads the preferences several times. label comes from AiVisionLogic.
        return AiVisionLogic.label(provider(c))
                + " · " + maskKey(key(c))
                + (ready(c) ? " · 已填 Key" : " · 未填 Key");
    }

    /** 固定 OpenAI 兼容协议。 */
    public static String protocol(Context c) {
        // Ignores both the context and the stored protocol field.
        return AiVisionLogic.Q_OPENAI;
    }
}

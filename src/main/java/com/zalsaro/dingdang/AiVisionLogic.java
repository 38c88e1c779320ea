/*
 * Builds chat request bodies for two preset providers under two wire protocols, pulls the model's
 * reply text out of either response shape, turns that text into a title/date/time/note record, and
 * renders HTTP failures as readable messages. A caller picks a provider and protocol, takes the
 * URL and model from presetEndpoint and presetModel, and sends buildBody (image) or buildTextBody
 * (text). It then passes the raw response to parseReply, the returned text to parseStructured, and
 * the Result to toParseText when a single block of text is wanted. When the status is a failure,
 * the human overloads build the error message instead. Everything is static and holds no state;
 * the only shared data are the endpoint, model and prompt constants.
 */
package com.zalsaro.dingdang;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 识图逻辑：两家预设与协议、请求体构建、各协议响应解析、错误的人话翻译。
 *
 * 两个协议：
 *   - anthropic（Anthropic Messages）：图片放 content[].type:"image" 带 source(base64)。
 *   - openai（OpenAI chat）：图片放 content[].type:"image_url" 带 data:URL。
 *
 * 两家预设：火山方舟（Coding Plan 端点）与 DeepSeek。
 */
public final class AiVisionLogic {

    /**
     * Provider ids. label, presetEndpoint and presetModel test only for P_DEEPSEEK, so null or any
     * unknown value is treated as P_ARK.
     */
    public static final String P_ARK = "ark";        // 火山方舟
    public static final String P_DEEPSEEK = "deepseek";

    /**
     * Protocol ids. Every branch tests only for Q_ANTHROPIC, so null or any other value gets the
     * openai request and response shapes.
     */
    public static final String Q_ANTHROPIC = "anthropic";
    public static final String Q_OPENAI = "openai";

    /**
     * Each provider uses a different base path per protocol, and each full endpoint is that base
     * plus the protocol's fixed suffix.
     */
    private static final String ARK_O_BASE = "https://ark.cn-beijing.volces.com/api/coding/v3";
    private static final String ARK_A_BASE = "https://ark.cn-beijing.volces.com/api/coding";
    public static final String ARK_OPENAI = ARK_O_BASE + "/chat/completions";
    public static final String ARK_ANTHROPIC = ARK_A_BASE + "/v1/messages";
    public static final String ARK_MODEL = "ark-code-latest";

    private static final String DS_O_BASE = "https://api.deepseek.com";
    private static final String DS_A_BASE = "https://api.deepseek.com/anthropic";
    public static final String DS_OPENAI = DS_O_BASE + "/chat/completions";
    public static final String DS_ANTHROPIC = DS_A_BASE + "/v1/messages";
    public static final String DS_MODEL = "deepseek-flash";

    private AiVisionLogic() {}

    public static String label(String provider) {
        return P_DEEPSEEK.equals(provider) ? "DeepSeek" : "火山方舟";
    }

    public static String protocolLabel(String protocol) {
        return Q_ANTHROPIC.equals(protocol) ? "Anthropic" : "OpenAI";
    }

    /**
     * Example: (P_DEEPSEEK, null) returns DS_OPENAI, because a null protocol is not Q_ANTHROPIC.
     */
    public static String presetEndpoint(String provider, String protocol) {
        boolean ant = Q_ANTHROPIC.equals(protocol);
        if (P_DEEPSEEK.equals(provider)) {
            return ant ? DS_ANTHROPIC : DS_OPENAI;
        }
        return ant ? ARK_ANTHROPIC : ARK_OPENAI;
    }

    public static String presetModel(String provider) {
        return P_DEEPSEEK.equals(provider) ? DS_MODEL : ARK_MODEL;
    }

    /**
     * Exact string comparison, so a trailing slash or stray whitespace makes a URL count as
     * non-preset.
     */
    public static boolean isPresetEndpoint(String url) {
        return ARK_OPENAI.equals(url)
                || ARK_ANTHROPIC.equals(url)
                || DS_OPENAI.equals(url)
                || DS_ANTHROPIC.equals(url);
    }

    public static boolean isPresetModel(String model) {
        return ARK_MODEL.equals(model) || DS_MODEL.equals(model);
    }

    // ---------- 请求体 ----------

    public static String buildBody(String protocol, String model, String imageBase64, String today)
            throws Exception {
        // A null date is replaced with an empty string, so the relative-date rule in the prompt
        // gets no date to work from.
        String prompt = PROMPT.replace("{TODAY}", today == null ? "" : today);
        JSONObject body = new JSONObject();
        body.put("model", model == null ? "" : model);
        // Caps the reply at 1024 tokens, which is enough for the short JSON object the prompt asks
        // for.
        body.put("max_tokens", 1024);
        JSONObject msg = new JSONObject();
        msg.put("role", "user");
        JSONArray content = new JSONArray();
        // The anthropic shape puts the image block before the text and sends raw base64 with a
        // separate media type. The media type is always declared as JPEG, whatever the bytes are.
        if (Q_ANTHROPIC.equals(protocol)) {
            JSONObject src = new JSONObject();
            src.put("type", "base64");
            src.put("media_type", "image/jpeg");
            src.put("data", imageBase64);
            JSONObject img = new JSONObject();
            img.put("type", "image");
            img.put("source", src);
            content.put(img);
            JSONObject txt = new JSONObject();
            txt.put("type", "text");
            txt.put("text", prompt);
            content.put(txt);
        } else {
            // The openai shape puts the text first, then an image_url part whose url is a data URL
            // wrapping the same base64.
            JSONObject txt = new JSONObject();
            txt.put("type", "text");
            txt.put("text", prompt);
            content.put(txt);
            JSONObject img = new JSONObject();
            img.put("url", "data:image/jpeg;base64," + imageBase64);
            JSONObject imgWrap = new JSONObject();
            imgWrap.put("type", "image_url");
            imgWrap.put("image_url", img);
            content.put(imgWrap);
        }
        msg.put("content", content);
        JSONArray messages = new JSONArray();
        // Both shapes send exactly one user message, with no system message and no history.
        messages.put(msg);
        body.put("messages", messages);
        return body.toString();
    }

    /** 纯文本请求体：提示词后接分隔线与原文。 */
    public static String buildTextBody(String model, String text, String today) throws Exception {
        String prompt = TEXT_PROMPT.replace("{TODAY}", today == null ? "" : today);
        JSONObject body = new JSONObject();
        body.put("model", model == null ? "" : model);
        // Temperature 0 with a lower token cap. The content is a plain string rather than a parts
        // array, so the same body suits both protocols.
        body.put("max_tokens", 512);
        body.put("temperature", 0);
        JSONObject msg = new JSONObject();
        msg.put("role", "user");
        // The "---" line separates the instructions from the pasted text. Null text becomes empty,
        // so the model still gets the prompt.
        msg.put("content", prompt + "\n\n---\n" + (text == null ? "" : text));
        JSONArray messages = new JSONArray();
        messages.put(msg);
        body.put("messages", messages);
        return body.toString();
    }

    /**
     * {TODAY} is the placeholder that the body builders replace. The four keys requested here are
     * the ones parseStructured reads back.
     */
    public static final String PROMPT =
            "你是「盯叮当盯一盯」的识图助手。仔细看这张图（通知、聊天截图、单据、白板、海报都可能是），" +
            "把里面「需要记住、到点要提醒的一件事」提出来。\n" +
            "只返回一个 JSON 对象，不要 markdown 代码块、不要任何解释文字：\n" +
            "{\"title\":\"要盯的事，20 字以内\",\"date\":\"具体日期，写成 2026年12月1日；没写就留空\",\"time\":\"具体时刻，写成 09:30 这种 24 小时制；没写就留空\",\"note\":\"其余要记的内容，简洁；没有就留空\"}\n" +
            "规则：\n" +
            "1. 今天是 {TODAY}。图上写「下周三」「后天」「月底」这类相对说法，换算成具体日期；算不准就留空，别编。\n" +
            "2. title 只写事情本身，不要塞日期、时间、人名前缀；图上有多件事就挑最需要提醒的那件。\n" +
            "3. 图上没明说日期或时刻就留空字符串，不要自己补 9:00。\n" +
            "4. 只返回 JSON。";

    /** 文字版提示词：把“看图”那句换成“阅读下面的文字”。 */
    public static final String TEXT_PROMPT = PROMPT.replace(
            "仔细看这张图（通知、聊天截图、单据、白板、海报都可能是），",
            "阅读下面的通知 / 聊天 / 截图文字，");

    // ---------- 响应解析（按协议） ----------

    public static String parseReply(String protocol, String responseBody) throws Exception {
        // A null body throws here. A body that is not JSON throws from the JSONObject constructor
        // below.
        if (responseBody == null) {
            throw new Exception("服务商没返回内容");
        }
        JSONObject top = new JSONObject(responseBody);
        if (Q_ANTHROPIC.equals(protocol)) {
            // Concatenates every block whose type is text and skips all others. If no text block
            // is found, it throws rather than returning an empty string.
            JSONArray content = top.optJSONArray("content");
            if (content == null) {
                throw new Exception("返回里没有 content");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < content.length(); i++) {
                JSONObject block = content.optJSONObject(i);
                if (block != null && "text".equals(block.optString("type"))) {
                    sb.append(block.optString("text"));
                }
            }
            if (sb.length() == 0) {
                throw new Exception("返回里没有文本");
            }
            return sb.toString();
        }
        // Only the first choice is read; any others are ignored.
        JSONArray choices = top.optJSONArray("choices");
        if (choices == null || choices.length() == 0) {
            throw new Exception("返回里没有 choices");
        }
        JSONObject first = choices.optJSONObject(0);
        if (first == null) {
            throw new Exception("choices[0] 不是对象");
        }
        Object content;
        // Prefers the chat shape choices[0].message.content and falls back to choices[0].text when
        // there is no message object.
        if (first.optJSONObject("message") != null) {
            content = first.optJSONObject("message").opt("content");
        } else {
            content = first.opt("text");
        }
        if (content instanceof String) {
            return (String) content;
        }
        // Array content is joined from each part's text. Parts without text add nothing, so this
        // branch can return an empty string, unlike the anthropic branch.
        if (content instanceof JSONArray) {
            JSONArray arr = (JSONArray) content;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject part = arr.optJSONObject(i);
                if (part != null) {
                    sb.append(part.optString("text", ""));
                }
            }
            return sb.toString();
        }
        throw new Exception("看不懂返回的 content 格式");
    }

    /**
     * The fields hold trimmed strings. date and time are empty when the model left them blank.
     */
    public static class Result {
        public String title;
        public String date;
        public String time;
        public String note;
        /** true=从模型返回的 JSON 中解析出的结构化结果。 */
        public boolean structured;
    }

    /**
     * Returns null when the input is null, contains no braces, is not valid JSON, or has no title.
     * A non-null Result always has structured set to true.
     */
    public static Result parseStructured(String replyText) {
        if (replyText == null) {
            return null;
        }
        String s = replyText.trim();
        // 去掉模型可能套上的 ```json 围栏
        if (s.startsWith("```")) {
            // Drops the opening fence line, such as "```json". i is at least 3 whenever a newline
            // exists, so the check only skips a fence with no line break.
            int i = s.indexOf('\n');
            if (i > 0) {
                s = s.substring(i + 1);
            }
            int fenceEnd = s.lastIndexOf("```");
            if (fenceEnd >= 0) {
                s = s.substring(0, fenceEnd);
            }
            s = s.trim();
        }
        // Takes the span from the first '{' to the last '}', so prose around the object is
        // ignored. Example: "好的：{...}。" leaves just "{...}".
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(s.substring(start, end + 1));
            String title = o.optString("title", "").trim();
            if (title.isEmpty()) {
                return null;   // 没有标题 = 这图没识出要记的事
            }
            Result result = new Result();
            result.title = title;
            // Missing keys become empty strings rather than null, so callers can test isEmpty
            // directly.
            result.date = o.optString("date", "").trim();
            result.time = o.optString("time", "").trim();
            result.note = o.optString("note", "").trim();
            result.structured = true;
            return result;
        } catch (Throwable t) {
            return null;   // 非法 JSON
        }
    }

    /** 结构化结果拼成一段文本：标题、日期时间、备注各占一行（留空的行不输出）。 */
    public static String toParseText(Result result) {
        StringBuilder sb = new StringBuilder();
        // The title line is always written, even when empty. A null result would throw here.
        sb.append(result.title == null ? "" : result.title.trim()).append('\n');
        // Date and time are joined by a space and trimmed. For example, "2026年12月1日" with an empty
        // time gives "2026年12月1日", and when both are empty the line is left out.
        String when = ((result.date == null ? "" : result.date.trim()) + " "
                + (result.time == null ? "" : result.time.trim())).trim();
        if (!when.isEmpty()) {
            sb.append(when).append('\n');
        }
        if (result.note != null && !result.note.trim().isEmpty()) {
            sb.append(result.note.trim());
        }
        // The final trim removes the trailing newline left when there is no note.
        return sb.toString().trim();
    }

    // ---------- 错误翻译 ----------

    /** {@link #human(int, String)} + 这次请求用的配置（服务商/key/模型/地址）及 Key 类型提示。 */
    public static String human(int code, String body, String provider, String key,
                               String endpoint, String model) {
        // Adds the settings used for the request below the status message. Null or empty values
        // are shown as the （空） marker.
        StringBuilder sb = new StringBuilder(human(code, body));
        sb.append("\n\n—— 本次请求 ——\n服务商：").append(nullTo(provider))
                .append("\nKey：").append(nullTo(key))
                .append("\n模型：").append(nullTo(model))
                .append("\n地址：").append(nullTo(endpoint));
        // The hint is added only when keyTypeHint found a mismatch, which is when it returns a
        // non-empty string.
        String hint = keyTypeHint(provider, key);
        if (!hint.isEmpty()) {
            sb.append("\n\n").append(hint);
        }
        return sb.toString();
    }

    /** Key 前缀和服务商预期不符时给出纠错提示；否则返回空串。 */
    public static String keyTypeHint(String provider, String key) {
        // The provider is matched by substring against display labels such as those from label(),
        // not against the P_ constants. P_ARK and P_DEEPSEEK would never match here.
        String p = provider == null ? "" : provider;
        String k = key == null ? "" : key.trim();
        if (p.contains("火山") && k.startsWith("sk-")) {
            return "⚠️ Key 类型不对：火山方舟要 ark- 开头的「Coding Plan 专属 Key」，你这把是 sk- 开头（普通方舟 Key），端点不认。去火山控制台 Coding Plan 密钥页重新复制。";
        }
        if (p.contains("DeepSeek") && k.startsWith("ark-")) {
            return "⚠️ Key 类型不对：DeepSeek 要 sk- 开头的 Key，你这把是 ark- 开头（火山方舟 Key）。换 DeepSeek 的 Key。";
        }
        return "";
    }

    private static String nullTo(String s) {
        return s == null || s.isEmpty() ? "（空）" : s;
    }

    /**
     * Maps the status to a cause. 401 and 403 share one message, and every code of 500 or above
     * shares another. Any other code, including 2xx or 0, gets the generic message that quotes the
     * number.
     */
    public static String human(int code, String body) {
        String tail = clip(body);
        String cause;
        if (code == 401 || code == 403) {
            cause = "API Key 不对或没权限";
        } else if (code == 404) {
            cause = "接口地址不对 —— 去设置页核对「接口地址」";
        } else if (code == 400) {
            cause = "请求被拒，多半是模型不支持图片 / 模型名不对";
        } else if (code == 429) {
            cause = "调用太频繁或额度用完";
        } else if (code >= 500) {
            cause = "服务商暂时不可用";
        } else {
            cause = "服务商返回 HTTP " + code;
        }
        // Example: 429 with body "{\"error\":1}" gives "调用太频繁或额度用完（HTTP 429）" followed by a blank
        // line and the body. An empty clipped body adds nothing after the status.
        return cause + "（HTTP " + code + "）" + (tail.isEmpty() ? "" : "\n\n" + tail);
    }

    private static String clip(String body) {
        if (body == null) {
            return "";
        }
        // Carriage returns become spaces but line feeds are kept. Text longer than 300 characters
        // is cut to its first 300 plus "…".
        String s = body.replace('\r', ' ').trim();
        if (s.length() > 300) {
            s = s.substring(0, 300) + "…";
        }
        return s;
    }
}

/*
 * Runs the AI text and image calls end to end against a local HTTP stub, and the pure reply
 * helpers of AiVisionLogic directly. Before each test the stub is started on a free port, and the
 * dingdang.ai system property points the calls at it. The stub accepts only the key
 * "sk-test-key-0001". Callbacks land in a Got, whose await blocks until ok or fail is set. Each
 * test starts from fresh preferences, so the first calls see no key configured.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Outcome of one AI call, filled on the main looper. */
    static class Got implements AiText.Cb, AiVision.Cb {
        /**
         * volatile so that the polling in await sees values written by the callback.
         */
        volatile String ok, fail;
        public void onOk(AiVisionLogic.Result r) { ok = AiVisionLogic.toParseText(r); }
        public void onOk(String text) { ok = text; }
        public void onFail(String msg) { fail = msg; }
        Got await() { T.await(() -> ok != null || fail != null); return this; }
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, which is then read back for the URL.
        server = stubs.AiServer.start(0, "sk-test-key-0001");
        System.setProperty("dingdang.ai", "http://127.0.0.1:" + server.getAddress().getPort() + "/chat/completions");
    }

    @After
    public void stop() {
        server.stop(0);
        // Cleared so the stub address does not reach other test classes.
        System.clearProperty("dingdang.ai");
    }

    @Test
    public void proofreadNeedsTextAndKeyThenFillsFromTheNotice() {
        String notice = "通知：\n体检预约\n12月28日 上午9:30\n带身份证";
        // Empty text is rejected before the missing key is reported.
        assertEquals("没有文字", new Got() {{ AiText.check(app, "  ", this); }}.await().fail);
        assertEquals("没填 Key", new Got() {{ AiText.check(app, notice, this); }}.await().fail);

        AiConfig.setPreset(app, "deepseek", "openai");
        AiConfig.save(app, "", "wrong-key-123", "openai");
        String denied = new Got() {{ AiText.check(app, notice, this); }}.await().fail;
        assertTrue(denied, denied.startsWith("API Key 不对或没权限（HTTP 401）"));
        // The message carries the masked key, the first and last four characters and the length,
        // so a wrong paste can be recognised.
        assertTrue(denied.contains("Key：wron…-123（13 字符）"));

        AiConfig.save(app, "", "sk-test-key-0001", "openai");
        String got = new Got() {{ AiText.check(app, notice, this); }}.await().ok;
        // The year is only matched as four digits because the notice gives none.
        assertTrue(got, got.matches("体检预约\n\\d{4}年12月28日 09:30\n带身份证"));
    }

    @Test
    public void recognisesThePictureOfANotice() throws Exception {
        File img = new File(app.getFilesDir(), "notice.png");
        // The test resource is copied into the files directory so it can be passed as a file Uri.
        try (InputStream in = getClass().getResourceAsStream("/notice.png")) {
            Files.copy(in, img.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = Uri.fromFile(img);
        // With no key saved yet, recognition fails before any request is made.
        assertTrue(new Got() {{ AiVision.recognize(app, uri, this); }}.await().fail.startsWith("还没配好 AI 识图"));
        AiConfig.save(app, "", "sk-test-key-0001", "openai");
        String got = new Got() {{ AiVision.recognize(app, uri, this); }}.await().ok;
        assertTrue(got, got.matches("体检预约\n\\d{4}年12月28日 09:30"));
        // A file that does not exist gets its own message instead of a generic failure.
        assertEquals("找不到这张图 —— 重新选一次",
                new Got() {{ AiVision.recognize(app, Uri.fromFile(new File(img + ".gone")), this); }}.await().fail);
    }

    @Test
    public void parseReplyReadsBothProtocols() throws Exception {
        // For OpenAI, the content may be a string, or an array whose text parts are joined while
        // parts without text are skipped. The older choices[].text form is also read. For
        // Anthropic, only text blocks are joined.
        assertEquals("{}", AiVisionLogic.parseReply("openai", "{\"choices\":[{\"message\":{\"content\":\"{}\"}}]}"));
        assertEquals("ab", AiVisionLogic.parseReply("openai",
                "{\"choices\":[{\"message\":{\"content\":[{\"text\":\"a\"},{\"type\":\"x\"},{\"text\":\"b\"}]}}]}"));
        assertEquals("old", AiVisionLogic.parseReply("openai", "{\"choices\":[{\"text\":\"old\"}]}"));
        assertEquals("ab", AiVisionLogic.parseReply("anthropic",
                "{\"content\":[{\"type\":\"text\",\"text\":\"a\"},{\"type\":\"tool_use\"},{\"type\":\"text\",\"text\":\"b\"}]}"));
        // Each of these inputs must throw. fail raises an AssertionError, which is not an
        // Exception, so the catch cannot hide a missing throw.
        for (String[] bad : new String[][] {{"openai", "{\"choices\":[]}"}, {"openai", "not json"},
                {"anthropic", "{\"content\":[{\"type\":\"image\"}]}"}, {"anthropic", "{}"}, {"openai", null}}) {
            try {
                AiVisionLogic.parseReply(bad[0], bad[1]);
                fail(bad[0] + " " + bad[1]);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void parseStructuredStripsFencesAndJunk() {
        // A Markdown code fence is removed, the title is trimmed, a missing date becomes "", and
        // the result is marked structured.
        AiVisionLogic.Result r = AiVisionLogic.parseStructured(
                "```json\n{\"title\":\" 交周报 \",\"time\":\"18:00\"}\n```");
        assertEquals("交周报", r.title);
        assertEquals("", r.date);
        assertEquals("18:00", r.time);
        assertTrue(r.structured);
        // Prose before and after the JSON object is ignored.
        assertEquals("家长会", AiVisionLogic.parseStructured("好的：{\"title\":\"家长会\"}。").title);
        // toParseText joins the non-blank fields with newlines. The blank note is dropped.
        assertEquals("家长会\n周五", AiVisionLogic.toParseText(
                AiVisionLogic.parseStructured("{\"title\":\"家长会\",\"date\":\"周五\",\"note\":\" \"}")));
        // An empty title gives null even when other fields are filled. So do broken JSON, plain
        // prose and null.
        assertNull(AiVisionLogic.parseStructured("{\"title\":\"\",\"note\":\"x\"}"));
        assertNull(AiVisionLogic.parseStructured("{title: 交周报"));
        assertNull(AiVisionLogic.parseStructured("没有要记的事"));
        assertNull(AiVisionLogic.parseStructured(null));
    }

    @Test
    public void humanNamesTheCauseOfEachStatus() {
        // Each status maps to a reason, with the status appended in brackets. A body is trimmed
        // and added after a blank line.
        assertEquals("API Key 不对或没权限（HTTP 403）", AiVisionLogic.human(403, null));
        assertEquals("调用太频繁或额度用完（HTTP 429）\n\n{\"error\":1}", AiVisionLogic.human(429, " {\"error\":1}\r"));
        // A long body is cut to 300 characters followed by an ellipsis.
        assertTrue(AiVisionLogic.human(503, "x".repeat(400)).endsWith("x".repeat(300) + "…"));
        assertTrue(AiVisionLogic.human(503, "").startsWith("服务商暂时不可用"));
        assertEquals("服务商返回 HTTP 302（HTTP 302）", AiVisionLogic.human(302, ""));
        // The long form also names the provider, the masked key, the endpoint and the model. An
        // empty endpoint is shown as （空）.
        String full = AiVisionLogic.human(401, "", AiVisionLogic.label("ark"), "sk-abc", "", "m");
        assertTrue(full.contains("地址：（空）"));
        assertTrue(full, full.endsWith("重新复制。"));
    }
}

/*
 * Checks AiConfig's key handling under Robolectric. One test covers how cleanKey trims whitespace,
 * quotes and newlines and how maskKey hides a key by its length. The other covers how keys are
 * stored per provider, with the legacy api_key read only for ark. Each test starts from fresh
 * preferences, so the second can seed the legacy key directly.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cleanKeyAndMaskKeyFormatOnly() {
        // A matching pair of straight or curly quotes is stripped together with whitespace and
        // inner newlines. An unmatched quote, or a lone one, is kept.
        assertEquals("abcd", AiConfig.cleanKey(" \"ab\ncd\" "));
        assertEquals("abc", AiConfig.cleanKey("\u201C abc \u201D"));
        assertEquals("\"abc'", AiConfig.cleanKey("\"abc'"));
        assertEquals("\"", AiConfig.cleanKey("\""));
        assertEquals("", AiConfig.cleanKey(null));
        assertEquals("（未填）", AiConfig.maskKey(" \t"));
        // Five characters keep only the first and last. Twelve keep four at each end and show the
        // length.
        assertEquals("a***e", AiConfig.maskKey("abcde"));
        assertEquals("abcd…ijkl（12 字符）", AiConfig.maskKey("abcdefghijkl"));
    }

    @Test
    public void oneKeySlotPerProviderAndTheLegacyKeyForArkAlone() {
        // The legacy key under "aivision"/"api_key" is read for ark, trimmed, and not shared with
        // the deepseek slot.
        app.getSharedPreferences("aivision", Context.MODE_PRIVATE).edit().putString("api_key", " old ").commit();
        assertEquals("old", AiConfig.key(app));
        assertEquals("", AiConfig.key(app, "deepseek"));
        AiConfig.setPreset(app, "deepseek", "anthropic");
        assertFalse(AiConfig.ready(app));
        AiConfig.save(app, "", "sk-ds", "anthropic");
        assertEquals("sk-ds", AiConfig.key(app));
        assertEquals("sk-ds", AiConfig.key(app, "ark"));
        // The summary that follows shows an unrecognised preset under the ark label, with a slot
        // separate from deepseek.
        AiConfig.setPreset(app, "other", "openai");
        AiConfig.save(app, "", "ark-1", "openai");
        assertEquals("火山方舟 · a***1 · 已填 Key", AiConfig.summary(app));
        assertEquals("sk-ds", AiConfig.key(app, "deepseek"));
        // Saving a blank key clears the slot but keeps the protocol.
        AiConfig.save(app, "", " ", "openai");
        assertEquals("", AiConfig.key(app));
        assertEquals("openai", AiConfig.protocol(app));
    }
}

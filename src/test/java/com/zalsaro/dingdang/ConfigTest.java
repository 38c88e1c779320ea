/*
 * Checks the configuration export path. ConfigSnapshot.buildJson reads flows, states and templates
 * from StateSet and emits a summary, per-flow detail and drift warnings. ConfigExport then writes
 * that JSON to a cache file, prunes old exports, and shares the file through a chooser using a
 * FileProvider URI; it can also save a copy to the downloads folder. A failure while sharing is
 * expected to be logged through Crash.
 */
package com.zalsaro.dingdang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void snapshotWarnsAboutDriftAndSumsUp() throws Exception {
        // With default settings the summary counts 4 visible flows, no hidden ones, 16 states, 12
        // templates and no warnings.
        JSONObject s = new JSONObject(ConfigSnapshot.buildJson(app, "1.0", 3)).getJSONObject("summary");
        assertEquals("{\"visibleFlows\":4,\"hiddenFlows\":0,\"states\":16,\"templates\":12,\"warnings\":0}", s.toString());

        // Renames one built-in flow, hides another, cuts claim down to two states whose end state
        // still has a 5-day gap, and adds an empty custom flow; the counts and warnings below
        // follow from these four changes.
        StateSet.renameFlow(app, StateSet.FLOW_SALE, "客户");
        StateSet.removeFlow(app, StateSet.FLOW_MEDIA);
        StateSet.save(app, StateSet.FLOW_CLAIM, Arrays.asList(new StateSet.State("待收资料", 2), new StateSet.State("已结案", 5)));
        StateSet.addFlow(app, "空流程");
        // A null version name shows up as "?" in the snapshot.
        JSONObject j = new JSONObject(ConfigSnapshot.buildJson(app, null, 3));
        assertEquals("?", j.getString("appVersionName"));
        // Visible flows stay at 4 because one is hidden and one is added.
        assertEquals("{\"visibleFlows\":4,\"hiddenFlows\":1,\"states\":12,\"templates\":12,\"warnings\":6}",
                j.getJSONObject("summary").toString());
        assertEquals("renamed", j.getJSONArray("flows").getJSONObject(1).getString("origin"));
        assertEquals("custom", j.getJSONArray("flows").getJSONObject(3).getString("origin"));
        // In the first flow, which is claim, the second state is flagged as an end state.
        assertTrue(j.getJSONArray("flows").getJSONObject(0).getJSONArray("states").getJSONObject(1).getBoolean("end"));
        assertEquals("{\"key\":\"media\",\"name\":\"自媒体\",\"builtin\":true}",
                j.getJSONArray("hiddenFlowKeys").getJSONObject(0).toString());
        assertEquals("流程「理赔」的收尾状态「已结案」还带着 5 天间隔（正常应为 0）", j.getJSONArray("warnings").getString(0));
        assertEquals("流程「空流程」一个状态都没有，编辑页会没法用", j.getJSONArray("warnings").getString(1));
        // The second template's start state is reported as missing after the claim flow's states
        // were replaced.
        assertFalse(j.getJSONArray("templates").getJSONObject(1).getBoolean("startExists"));
    }

    @Test
    public void exportWritesSharesAndSavesToDownloads() throws Exception {
        // Nine older files plus the one about to be written make ten, and six are expected to
        // remain, so the four oldest, old0 to old3, are removed.
        File dir = new File(app.getFilesDir(), "export");
        dir.mkdirs();
        for (int i = 0; i < 9; i++) {
            File old = new File(dir, "old" + i);
            Files.write(old.toPath(), new byte[1]);
            // Modification times rise with i, so old0 is the oldest and the pruning order is
            // fixed.
            old.setLastModified(1000000L * (i + 1));
        }
        File f = ConfigExport.writeCache(app, "{\"a\":\"流程\"}", "c.json");
        assertEquals("{\"a\":\"流程\"}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertEquals(6, dir.list().length);
        assertFalse(new File(dir, "old3").exists());

        T.forgetFileProviderPaths();
        assertTrue(ConfigExport.share(app, f));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from an application context,
        // so the chooser must carry it.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalsaro.dingdang.fileprovider", uri.getAuthority());
        assertEquals("application/json", send.getType());
        // Sharing a file from the cache directory is expected to return false, and the
        // IllegalArgumentException it raises must end up in the crash log.
        assertFalse(ConfigExport.share(app, new File(app.getCacheDir(), "x.json")));
        assertTrue(Crash.read(app).contains("IllegalArgumentException"));

        // saveToDownloads returns a display path for the user, not a filesystem path.
        assertEquals("下载/盯叮当/c.json", ConfigExport.saveToDownloads(app, "{}", "c.json"));
    }
}

/*
 * UI tests of MainActivity under Robolectric. The status area reads the engine's diagnostics line
 * from system settings. Switches write the config the moment they are clicked. The slider, preset
 * labels and typed-value dialog only stage a factor, which the save button then writes. Each test
 * builds a fresh activity with open() and drives it through Views by visible text.
 */
package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View open() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Idling the main looper runs work the activity posted, so the screen shows its settled
        // state before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * Writes a diagnostics line in the engine's format: two players, one of them primary, duck on
     * with factor 30, stamped with the given package and time.
     */
    private void diag(String pkg, long ts) {
        Settings.System.putString(app.getContentResolver(), Bridge.SETTINGS_DIAG,
                "v3.3.0;pkg=" + pkg + ";enabled=true;state=DUCKED;duck=on:1:30;play=a,b;pri=b;ts=" + ts);
    }

    @Test
    public void statusFollowsEngineDiagnostics() {
        diag(Bridge.PKG, System.currentTimeMillis());
        String shown = Views.shown(open());
        assertTrue(shown, shown.contains("已生效"));
        assertTrue(shown, shown.contains("播放中 2 · 已压低 1"));
        assertTrue(shown, shown.contains("正在压低 1 个应用（后台音量 ×30%）"));
    }

    @Test
    public void staleOrForeignDiagnosticsShowNotLoaded() {
        diag(Bridge.PKG, System.currentTimeMillis() - 20_000);
        assertTrue(Views.shown(open()).contains("模块未加载"));
        diag("io.github.example.hypervolume", System.currentTimeMillis());
        assertTrue(Views.shown(open()).contains("模块未加载"));
    }

    @Test
    public void switchesSaveAtOnce() {
        diag(Bridge.PKG, System.currentTimeMillis());
        View root = open();
        // In tree order, switch 0 is the master enable, switch 1 is duck enable and switch 2 is
        // zero-voice, as the fields each click changes show.
        Views.all(root, Switch.class).get(0).performClick();
        assertFalse(ConfigStore.load(app).enabled);
        assertTrue(Views.shown(root).contains("总开关关闭"));
        Views.all(root, Switch.class).get(0).performClick();
        assertTrue(ConfigStore.load(app).enabled);
        Views.all(root, Switch.class).get(2).performClick();
        assertTrue(ConfigStore.load(app).duck.zeroVoice);
        Views.all(root, Switch.class).get(1).performClick();
        assertFalse(ConfigStore.load(app).duck.enabled);
        assertTrue(Views.shown(root).contains("压低已关闭"));
    }

    @Test
    public void sliderAndPresetStageUntilSaved() {
        View root = open();
        SeekBar bar = Views.all(root, SeekBar.class).get(0);
        // Calls the listener directly as if the user had dragged to progress 45. The stored factor
        // stays 30 until save, which then stores 50.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45, true);
        assertEquals(30, ConfigStore.load(app).duck.factor);
        Views.tap(root, "保存修改");
        assertEquals(50, ConfigStore.load(app).duck.factor);
        // One save leaves nonce at 1 in this fresh store.
        assertEquals(1, ConfigStore.load(app).nonce);
        assertEquals("已保存并立即生效", ShadowToast.getTextOfLatestToast());
        // With nothing staged after saving, the save button's label is no longer shown.
        assertFalse(Views.shown(root).contains("保存修改"));

        Views.tap(root, "80%");
        Views.tap(root, "保存修改");
        assertEquals(80, ConfigStore.load(app).duck.factor);
    }

    @Test
    public void typedFactorIsCheckedBeforeStaging() {
        View root = open();
        // A number above 80 and a non-number are each refused with a toast, and neither stages a
        // change.
        String[][] cases = {{"90", "范围是 5%–80%"}, {"x", "请输入 5–80 的数字"}};
        for (String[] c : cases) {
            // Tapping the current factor label opens the dialog with the number field.
            Views.tap(root, "30%");
            Views.all(Views.dialog(), EditText.class).get(0).setText(c[0]);
            Views.tap(Views.dialog(), "确定");
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(Views.shown(root).contains("保存修改"));
        }
        Views.tap(root, "30%");
        Views.all(Views.dialog(), EditText.class).get(0).setText("15");
        Views.tap(Views.dialog(), "确定");
        Views.tap(root, "保存修改");
        assertEquals(15, ConfigStore.load(app).duck.factor);
    }
}

package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
    private MainActivity main;

    private View about() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        Views.tap(root, "关于");
        return root;
    }

    @Test
    public void showsDeviceAndModule() {
        String shown = Views.shown(about());
        assertTrue(shown, shown.contains("3.3.0"));
        assertTrue(shown, shown.contains((Build.MANUFACTURER + " " + Build.MODEL).trim()));
        assertTrue(shown, shown.contains(Build.VERSION.RELEASE));
        assertTrue(shown, !shown.contains("后台播放压低"));
    }

    @Test
    public void diagnosticsShowAndExport() throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Bridge.SETTINGS_DIAG, "v3.3.0;pkg=" + Bridge.PKG + ";state=IDLE");
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Bridge.SETTINGS_LOG, "12-24 10:00:00.000 state=IDLE");
        Views.tap(about(), "运行诊断");
        String text = Views.shown(Views.dialog());
        assertTrue(text, text.contains("state=IDLE"));
        assertTrue(text, text.contains("最近状态记录"));
        assertTrue(text, text.contains("\"factor\":30"));

        Views.tap(Views.dialog(), "导出日志");
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri file = Uri.parse("content://docs/diag.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(file, written);
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(written.toString(StandardCharsets.UTF_8).contains("state=IDLE"));
        assertEquals("日志已导出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpDialogsOpen() {
        View root = about();
        Views.tap(root, "使用说明");
        assertTrue(Views.shown(Views.dialog()).contains("只有一个应用发声时不压低。"));
        Views.tap(root, "检查 LSPosed 作用域");
        assertTrue(Views.shown(Views.dialog()).contains("概览页显示「已生效」。"));
    }

    @Test
    public void dialogOpenedFromAButtonStaysOpen() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiDialog.menu(a, "菜单", new String[] {"选项"}, i -> UiDialog.confirm(a, "确认", "继续？", "继续",
                () -> UiDialog.view(a, "输入", new TextView(a), "确定", () -> UiDialog.info(a, "完成", "好"))));
        for (String button : new String[] {"选项", "继续", "确定", "知道了"}) {
            Dialog before = ShadowDialog.getLatestDialog();
            Views.tap(Views.dialog(), button);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog after = ShadowDialog.getLatestDialog();
            assertFalse(button, before.isShowing());
            assertEquals(button, !button.equals("知道了"), after != before && after.isShowing());
        }
    }
}

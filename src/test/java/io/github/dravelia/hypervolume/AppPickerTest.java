package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void pickedAppsBecomeOnlyApps() throws Exception {
        install("com.example.video");
        install("com.example.music");
        install("com.example.notes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.tap(main.getWindow().getDecorView(), "压低范围");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(AppPickerActivity.class, pick).setup().get();
        View root = picker.getWindow().getDecorView();
        ListView list = Views.all(root, ListView.class).get(0);
        assertEquals(3, list.getAdapter().getCount());

        Views.all(root, EditText.class).get(0).setText(" MUSIC ");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Views.all(root, EditText.class).get(0).setText("");
        list.performItemClick(null, 2, 2); // com.example.video, in label order
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1); // notes ticked and unticked
        Views.tap(root, "保存");

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> only = ConfigStore.load(app).onlyApps;
        assertEquals(2, only.size());
        assertTrue(only.containsAll(List.of("com.example.music", "com.example.video")));
        assertTrue(Views.shown(main.getWindow().getDecorView()).contains("2 个应用"));
    }

    @Test
    public void cancelledPickKeepsTheList() {
        Config cfg = Config.defaults();
        cfg.onlyApps.add("com.example.music");
        ConfigStore.save(app, cfg);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.tap(main.getWindow().getDecorView(), "压低范围");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(List.of("com.example.music"), pick.getStringArrayListExtra(AppPickerActivity.EXTRA_SELECTED));
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("com.example.music"), ConfigStore.load(app).onlyApps);
    }
}

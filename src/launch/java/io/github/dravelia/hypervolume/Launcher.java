/*
 * Start for the settings app. Robolectric is its host here: this opens MainActivity from the
 * launcher intent, as a user would, and prints the texts the screen shows, in order.
 * Argument: home (default), about (taps the "关于" tab) or apps (taps "压低范围", which opens
 * AppPickerActivity); further arguments are package names of apps installed on the device.
 */
package io.github.dravelia.hypervolume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] a) {
        // The test below runs in Robolectric's sandbox, under its own copy of this class.
        System.setProperty("launcher.args", a.length > 0 ? String.join(" ", a) : "home");
        Result r = new JUnitCore().run(Launcher.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        String[] args = System.getProperty("launcher.args", "home").split(" ");
        for (String pkg : Arrays.asList(args).subList(1, args.length)) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(Bridge.PKG);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (args[0].equals("about")) tap(screen.getWindow().getDecorView(), "关于");
        if (args[0].equals("apps")) {
            tap(screen.getWindow().getDecorView(), "压低范围");
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(AppPickerActivity.class, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        print(screen.getWindow().getDecorView());
    }

    private static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) return p.performClick();
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

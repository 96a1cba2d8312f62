/*
 * Helpers that let the UI tests reach views by what the screen shows. A depth-first walk of the
 * view tree gathers views of one type. Text matching finds a label, and a tap climbs from that
 * label to the first ancestor that listens for clicks.
 */
package io.github.dravelia.hypervolume;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds and taps views the way a user reads and touches the screen. */
final class Views {
    private Views() { }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The view itself is added before its children, so results come in pre-order. Tests index
        // into that order, as in Switch 0, 1, 2.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    static TextView text(View root, String text) {
        // contentEquals compares characters against any CharSequence, so styled text still
        // matches. The first match in tree order wins, and null means none.
        for (TextView t : all(root, TextView.class)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    static void tap(View root, String text) {
        // Labels often sit inside a clickable row, so the loop climbs parents until one has a
        // click listener. A label that is missing or has no clickable ancestor fails with
        // AssertionError.
        for (View p = text(root, text); p != null; p = (View) p.getParent()) {
            if (p.hasOnClickListeners()) { p.performClick(); return; }
        }
        throw new AssertionError("nothing to tap: " + text);
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Every text the screen shows, joined by newlines. */
    static String shown(View root) {
        StringBuilder sb = new StringBuilder();
        // isShown leaves out views that are hidden themselves or sit under a hidden ancestor.
        for (TextView t : all(root, TextView.class)) if (t.isShown()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }
}

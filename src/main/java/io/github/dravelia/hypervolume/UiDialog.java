/*
 * Builds centered, dimmed modal dialogs from a titled card holding message text, a list of
 * tappable options, or a caller-supplied view. Every builder follows the same order: card, then
 * present, then record the dialog in the static pending field, then show, then size. Every button
 * handler starts with pendingDismiss, which closes whatever dialog pending currently holds, before
 * any callback runs. Only one dialog is tracked at a time, so opening another replaces the
 * reference.
 */
package io.github.dravelia.hypervolume;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Themed modal dialogs: info / confirm / option menu / embedded-view content. */
public final class UiDialog {
    /**
     * Holds the dialog most recently opened by show, menu or view. Button handlers close it
     * through pendingDismiss. present also clears it when the dialog closes some other way.
     */
    private static Dialog pending;

    private UiDialog() {}

    public static void info(Context ctx, String title, String message) {
        show(ctx, title, message, "知道了", null, null);
    }

    /**
     * Adds a negative button with a fixed label that only dismisses, unlike info, which has a
     * single button and no callback.
     */
    public static void confirm(Context ctx, String title, String message, String positive, Runnable onOk) {
        show(ctx, title, message, positive, onOk, "取消");
    }

    /**
     * A null negative gives a single full-width button. A null positive falls back to the same
     * default label info uses.
     */
    public static void show(Context ctx, String title, CharSequence message,
                            String positive, Runnable onOk, String negative) {
        LinearLayout box = card(ctx, title);
        TextView body = Ui.text(ctx, message, 13, Ui.DIM, false);
        body.setLineSpacing(Ui.dp(ctx, 3), 1f);
        // Cap the body height at 40% of the screen or 340dp, whichever is smaller;
        // longer text scrolls.
        int maxBody = Math.min(ctx.getResources().getDisplayMetrics().heightPixels * 40 / 100,
                Ui.dp(ctx, 340));
        // Replaces the parent's height spec with AT_MOST maxBody, so the scroller wraps short text
        // but stops growing at the cap.
        ScrollView sv = new ScrollView(ctx) {
            @Override protected void onMeasure(int w, int h) {
                super.onMeasure(w, android.view.View.MeasureSpec.makeMeasureSpec(
                        maxBody, android.view.View.MeasureSpec.AT_MOST));
            }
        };
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(body);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(ctx, 14); lp.bottomMargin = Ui.dp(ctx, 18);
        box.addView(sv, lp);

        LinearLayout buttons = Ui.row(ctx);
        if (negative != null) {
            TextView no = Ui.bigButton(ctx, negative, false);
            no.setOnClickListener(v -> pendingDismiss());
            // Zero width with weight 1 makes the two buttons split the row evenly.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1f);
            nlp.rightMargin = Ui.dp(ctx, 10);
            buttons.addView(no, nlp);
        }
        TextView yes = Ui.bigButton(ctx, positive == null ? "知道了" : positive, true);
        // pendingDismiss runs before onOk, while pending still refers to this dialog, so a dialog
        // that onOk opens stays open.
        yes.setOnClickListener(v -> {
            pendingDismiss();
            if (onOk != null) onOk.run();
        });
        buttons.addView(yes, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(buttons);
        Dialog d = present(ctx, box);
        pending = d;
        d.show();
        size(ctx, d);
    }

    public static void menu(Context ctx, String title, String[] labels, IntConsumer onSelect) {
        LinearLayout box = card(ctx, title);
        for (int i = 0; i < labels.length; i++) {
            TextView item = Ui.text(ctx, labels[i], 15, Ui.TEXT, false);
            item.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 16), Ui.dp(ctx, 6), Ui.dp(ctx, 16));
            item.setBackground(Ui.ripple(Ui.ACCENT, Ui.roundRect(Ui.SURFACE_2, Ui.dp(ctx, 14),
                    Ui.STROKE, Ui.dp(ctx, 1))));
            // Copies i into an effectively final local so each lambda reports its own index.
            int idx = i;
            item.setOnClickListener(v -> {
                pendingDismiss();
                if (onSelect != null) onSelect.accept(idx);
            });
            box.addView(item);
        }
        // There is no action row here, so tapping an item is the only button path that closes this
        // dialog.
        Dialog d = present(ctx, box);
        pending = d;
        d.show();
        size(ctx, d);
    }

    /** Dialog wrapping a caller-supplied view, using the same shell/actions. */
    public static void view(Context ctx, String title, android.view.View content,
                            String positive, Runnable onOk) {
        LinearLayout box = card(ctx, title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(ctx, 12); lp.bottomMargin = Ui.dp(ctx, 18);
        box.addView(content, lp);
        LinearLayout buttons = Ui.row(ctx);
        TextView no = Ui.bigButton(ctx, "取消", false);
        no.setOnClickListener(v -> pendingDismiss());
        buttons.addView(no, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView yes = Ui.bigButton(ctx, positive, true);
        yes.setOnClickListener(v -> {
            pendingDismiss();
            if (onOk != null) onOk.run();
        });
        buttons.addView(yes, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(buttons);
        Dialog d = present(ctx, box);
        pending = d;
        d.show();
        size(ctx, d);
    }

    private static void pendingDismiss() {
        // pending is cleared before dismiss, so a second call, or the dismiss listener firing,
        // finds nothing left to close.
        Dialog d = pending; pending = null;
        if (d != null && d.isShowing()) d.dismiss();
    }

    private static LinearLayout card(Context ctx, String title) {
        LinearLayout box = Ui.card(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.text(ctx, title == null ? "" : title, 18, Ui.TEXT, true));
        return box;
    }

    private static Dialog present(Context ctx, LinearLayout box) {
        Dialog d = new Dialog(ctx);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(box);
        // Clears the reference on any dismissal, including back press, so a stale dialog is not
        // kept; a dialog opened since then keeps its reference.
        d.setOnDismissListener(x -> { if (pending == d) pending = null; });
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the card's own rounded background define the
            // visible shape.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
            w.setGravity(Gravity.CENTER);
        }
        return d;
    }

    private static void size(Context ctx, Dialog d) {
        Window w = d.getWindow();
        if (w == null) return;
        // Example: a 1080px-wide screen at density 3 gives max = 1080 - 132 = 948. Since 420dp is
        // 1260px, the dialog width is 948px.
        int max = ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(ctx, 44);
        w.setLayout(Math.min(max, Ui.dp(ctx, 420)), -2);
    }
}

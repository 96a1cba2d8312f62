/*
 * Lets the user tick any number of installed, launchable, non-system apps and hands the ticked
 * package names back to the caller as a string list extra. onCreate seeds the checked set from the
 * incoming extra, builds the view tree, and then fills the list. The search box and list taps both
 * change the shared fields and then call notifyDataSetChanged, so the adapter redraws from
 * filtered. The back arrow only calls finish, so a result is set only when the save button is
 * pressed.
 */
package io.github.dravelia.hypervolume;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 应用多选页:按搜索过滤已安装的启动型应用,打勾后回传包名集合。
 */
public class AppPickerActivity extends Activity {

    /**
     * The same key carries the preselected list coming in and the chosen list going back, so a
     * caller can pass the previous result straight back in.
     */
    public static final String EXTRA_SELECTED = "selected";

    /**
     * Holds every app found by loadApps, sorted by label. The search filter copies from this list
     * and never changes it.
     */
    private final List<Item> all = new ArrayList<>();
    /**
     * Holds the rows currently shown. Adapter positions and the item-click handler both index this
     * list, so every change to it must be followed by notifyDataSetChanged.
     */
    private final List<Item> filtered = new ArrayList<>();
    /**
     * Ticked package names, keyed by package so ticks survive filtering. A preselected package
     * that is not in the list stays in the set and is returned on save, because nothing removes
     * it.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Caches icons per package so rebinding a row does not query the PackageManager again. Failed
     * loads are not cached, so they are retried on the next bind.
     */
    private final Map<String, Drawable> iconCache = new HashMap<>();
    private Adapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        Ui.syncTheme(this);

        ArrayList<String> pre = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        // A missing extra leaves checked empty, and duplicate names collapse into one entry in the
        // set.
        if (pre != null) checked.addAll(pre);

        // buildUi must run before loadApps, because loadApps calls notifyDataSetChanged on the
        // adapter that buildUi creates.
        setContentView(buildUi());
        Ui.applySystemBars(this);
        loadApps();
    }

    /**
     * Builds a full-screen frame holding a column with a top bar, a search field and the list. It
     * also assigns adapter, so it must run before anything that notifies the adapter.
     */
    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout page = Ui.column(this);
        // This top and bottom padding is replaced once window insets arrive. The inset listener
        // below adds the status bar height at the top and the navigation bar height at the bottom.
        page.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), 0);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        // 顶部:返回 + 标题 + 保存
        LinearLayout top = Ui.row(this);
        top.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, Ui.TEXT, 24);
        LinearLayout.LayoutParams backp = new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32));
        backp.rightMargin = Ui.dp(this, 6);
        top.addView(back, backp);
        back.setOnClickListener(v -> finish());
        // Zero width with weight 1 lets the title take the leftover row width, which pushes the
        // save button to the right edge.
        top.addView(Ui.text(this, "选择应用", 20, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView save = Ui.text(this, "保存", 13, Ui.ACCENT, true);
        save.setGravity(Gravity.CENTER);
        save.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        save.setBackground(Ui.roundRect(Ui.alpha(Ui.ACCENT, 20), Ui.dp(this, 16), 0, 0));
        top.addView(save);
        save.setOnClickListener(v -> save());
        page.addView(top);

        // 搜索框
        EditText search = new EditText(this);
        search.setHint("搜索应用");
        search.setHintTextColor(Ui.FAINT);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setBackground(Ui.roundRect(Ui.SURFACE, Ui.dp(this, 14), Ui.STROKE, Ui.dp(this, 1)));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        page.addView(search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Rebuilds filtered from all on every edit, using a case-insensitive substring match
            // on either the label or the package name. For example, typing " NOTES " becomes
            // "notes" and matches package com.example.notes. Iterating over all keeps the results
            // in label order, and an empty query restores every row.
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim().toLowerCase(Locale.ROOT);
                filtered.clear();
                for (Item it : all) {
                    if (q.isEmpty()
                            || it.label.toLowerCase(Locale.ROOT).contains(q)
                            || it.pkg.toLowerCase(Locale.ROOT).contains(q)) {
                        filtered.add(it);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setCacheColorHint(0);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Toggles the package at the tapped position in filtered, so the tap reaches the right app
        // even while a search has narrowed the list.
        list.setOnItemClickListener((p, v, pos, id) -> {
            Item it = filtered.get(pos);
            if (checked.contains(it.pkg)) checked.remove(it.pkg); else checked.add(it.pkg);
            adapter.notifyDataSetChanged();
        });
        // Zero height with weight 1 makes the list fill the space left below the top bar and the
        // search field.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        lp.topMargin = Ui.dp(this, 10);
        page.addView(list, lp);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top0 = insets.getInsets(WindowInsets.Type.statusBars()).top;
            int bot = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            page.setPadding(Ui.dp(this, 20), Ui.dp(this, 12) + top0, Ui.dp(this, 20), bot);
            // The insets are returned unchanged, not consumed, so other views still receive them.
            return insets;
        });
        return root;
    }

    /** 枚举带启动入口的已安装应用(排除自身、系统应用)。 */
    private void loadApps() {
        // The lists are replaced only after the whole loop succeeds. Any failure during
        // enumeration leaves all and filtered as they were and only shows a toast.
        try {
            PackageManager pm = getPackageManager();
            List<Item> found = new ArrayList<>();
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                // 非系统应用,且有启动入口(Intent 可解析)
                boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (system || ai.packageName.equals(getPackageName())) continue;
                // Packages without a launch intent are skipped, so only apps with a launcher entry
                // appear.
                if (pm.getLaunchIntentForPackage(ai.packageName) == null) continue;
                found.add(new Item(pm.getApplicationLabel(ai).toString(), ai.packageName));
            }
            // The sort ignores case, so "beta" comes after "Alpha" instead of every uppercase
            // label sorting first.
            Collections.sort(found, (a, b) -> a.label.compareToIgnoreCase(b.label));
            all.clear();
            all.addAll(found);
            filtered.clear();
            // Resetting filtered to all ignores any text already typed in the search box. The
            // filter is reapplied only on the next edit.
            filtered.addAll(all);
            adapter.notifyDataSetChanged();
        } catch (Throwable t) {
            Ui.toast(this, "读取应用列表失败");
        }
    }

    /**
     * Copies the set into a new ArrayList because the extra needs one. The order follows HashSet
     * iteration and is not sorted.
     */
    private void save() {
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_SELECTED, new ArrayList<>(checked));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * One row's display label and package name. The package name is the key used in checked and
     * iconCache.
     */
    private static final class Item {
        final String label;
        final String pkg;
        Item(String label, String pkg) { this.label = label; this.pkg = pkg; }
    }

    /**
     * Binds rows from filtered and reuses recycled row views, whose child views are kept in a tag
     * array.
     */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return filtered.size(); }
        @Override public Object getItem(int i) { return filtered.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView name, pkg;
            ImageView icon;
            CheckBox box;
            // A new row gets an icon, a two-line text column and a checkbox. Its child views are
            // stored in the tag so that recycled rows can be rebound without searching the view
            // tree.
            if (convertView == null) {
                row = Ui.row(AppPickerActivity.this);
                row.setPadding(Ui.dp(AppPickerActivity.this, 6), Ui.dp(AppPickerActivity.this, 10),
                        Ui.dp(AppPickerActivity.this, 6), Ui.dp(AppPickerActivity.this, 10));
                icon = new ImageView(AppPickerActivity.this);
                row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(AppPickerActivity.this, 38), Ui.dp(AppPickerActivity.this, 38)));
                icon.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(AppPickerActivity.this, 38), Ui.dp(AppPickerActivity.this, 38)));
                ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = Ui.dp(AppPickerActivity.this, 12);
                LinearLayout col = Ui.column(AppPickerActivity.this);
                name = Ui.text(AppPickerActivity.this, "", 15, Ui.TEXT, false);
                pkg = Ui.text(AppPickerActivity.this, "", 11, Ui.FAINT, false);
                col.addView(name); col.addView(pkg);
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
                box = new CheckBox(AppPickerActivity.this);
                // The checkbox is not clickable, so taps fall through to the row's item-click
                // listener, which is the only place checked changes.
                box.setClickable(false);
                box.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
                row.addView(box);
                // The tag order (box, name, pkg, icon) must match the unpacking in the else
                // branch.
                row.setTag(new Object[]{box, name, pkg, icon});
            } else {
                row = (LinearLayout) convertView;
                Object[] tag = (Object[]) row.getTag();
                box = (CheckBox) tag[0]; name = (TextView) tag[1]; pkg = (TextView) tag[2]; icon = (ImageView) tag[3];
            }
            Item it = filtered.get(pos);
            name.setText(it.label);
            pkg.setText(it.pkg);
            // The checked state is set on every bind, because a recycled row still shows the
            // previous app's state.
            box.setChecked(checked.contains(it.pkg));

            Drawable d = iconCache.get(it.pkg);
            if (d == null) {
                // If the icon lookup fails, for example because the package is gone since loading,
                // d stays null and nothing is cached.
                try { d = getPackageManager().getApplicationIcon(it.pkg); } catch (Throwable ignored) { d = null; }
                if (d != null) iconCache.put(it.pkg, d);
            }
            // Setting a null drawable clears a recycled row's old icon instead of leaving the
            // previous app's icon visible.
            icon.setImageDrawable(d);
            return row;
        }
    }
}

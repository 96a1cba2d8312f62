/*
 * Builds and drives this app's settings screen in code: a home page with module status and
 * controls for lowering background playback, and an about page with device info and help dialogs,
 * switched by a floating two-item bar. Each control edits the Config loaded from ConfigStore,
 * saves it and calls render(), which reloads the config, parses a diagnostics string from
 * Settings.System and repaints every status view. Duck-factor changes are staged in pendingFactor
 * and written only by the save button. App selection and log export leave through
 * startActivityForResult and come back in onActivityResult.
 */
package io.github.dravelia.hypervolume;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MainActivity extends Activity {
  /**
   * Indexes into pages, navItems, pageTitles and pageIcons, so the four arrays must stay in the
   * same order.
   */
  private static final int PAGE_HOME = 0, PAGE_ABOUT = 1;
  /**
   * Request codes that onActivityResult uses to tell an app-picker result from a log-export
   * result.
   */
  private static final int REQ_APPS = 7, REQ_EXPORT_DIAG = 8;

  private final String[] pageTitles = {"主页", "关于"};
  private final int[] pageIcons = {R.drawable.ic_home, R.drawable.ic_info};
  private final View[] pages = new View[2];
  private final LinearLayout[] navItems = new LinearLayout[2];
  private FrameLayout content;

  private Switch masterSwitch, duckSwitch, zeroVoiceSwitch;

  private TextView duckStatus;

  // Live homepage summary (refreshed from config + diagnostics in render()).
  private LinearLayout heroCard;

  private Ui.StatusBadge badge;
  private TextView heroStatus, statLine;
  private TextView homeForeground, rangeValue, factorValue, factorPendingHint;
  private SeekBar factorBar;
  private Config cfg;
  private ScrollView aboutScroll;
  private TextView aboutState;
  private final TextView[] presetChips = new TextView[3]; // tagged with their % value
  /**
   * Starts at -1 so the first tick() call is never skipped as a repeat.
   */
  private int lastHapticStep = -1;
  private TextView saveFactor;
  /**
   * Staged duck factor in percent; null means the slider matches the saved config and the save
   * button stays hidden.
   */
  private Integer pendingFactor;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Installed before the UI is built, so a throw from buildUi() can be handed to CrashLog.record
    // below.
    CrashLog.install(this);
    Ui.syncTheme(this);
    // If building the view tree throws, the catch replaces it with one text view showing only the
    // exception's class name.
    try {
      setContentView(buildUi());
    } catch (Throwable t) {
      // Never leave a blank/white window: log it and show a readable message.
      CrashLog.record(this, t);
      TextView fallback =
          Ui.text(
              this,
              "界面加载失败：" + t.getClass().getSimpleName(),
              14,
              Ui.TEXT,
              false);
      fallback.setPadding(Ui.dp(this, 24), Ui.dp(this, 60), Ui.dp(this, 24), 0);
      setContentView(fallback);
    }
    // Runs on both the normal and the fallback path, after the content view is set.
    Ui.applySystemBars(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-reading on every resume picks up config or diagnostics that changed while another
    // activity was in front, such as the app picker.
    render();
  }

  // ---------- chrome ----------

  private View buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Ui.BG);

    content = new FrameLayout(this);
    root.addView(content, new FrameLayout.LayoutParams(-1, -1));

    // Both pages are built up front and kept in the tree; switching only toggles visibility, so
    // each page keeps its scroll position and views.
    pages[PAGE_HOME] = createHome();
    pages[PAGE_ABOUT] = createAbout();
    for (View page : pages) {
      page.setVisibility(View.GONE);
      content.addView(page);
    }

    // nav is a field so the insets listener below can reach its layout params after buildUi()
    // returns.
    nav = Ui.row(this);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    nav.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
    nav.setBackground(
        Ui.roundRect(Ui.alpha(Ui.SURFACE, 0xF2), Ui.dp(this, 28), Ui.alpha(Ui.STROKE, 0xDD), Ui.dp(this, 1)));
    nav.setElevation(Ui.dp(this, 16));
    for (int i = 0; i < 2; i++) {
      navItems[i] = buildNavItem(i);
      nav.addView(navItems[i], new LinearLayout.LayoutParams(0, -1, 1));
    }
    // The bar floats over the pages at the bottom centre; the page bodies from page() have large
    // bottom padding so their last rows can scroll clear of it.
    FrameLayout.LayoutParams navLp =
        new FrameLayout.LayoutParams(Ui.dp(this, 184), Ui.dp(this, 56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    navLp.bottomMargin = Ui.dp(this, 10);
    root.addView(nav, navLp);

    // Edge-to-edge: pad the home page by the status-bar height; only the home page (the first
    // one) gets the inset.
    final int navBase = Ui.dp(this, 10);
    // WindowInsets.Type requires API 30 or later; every inset pass re-applies the status-bar
    // padding and the navigation-bar margin.
    root.setOnApplyWindowInsetsListener(
        (v, insets) -> {
          android.graphics.Insets bars =
              insets.getInsets(android.view.WindowInsets.Type.statusBars());
          // Set only when the value differs, since setPadding inside an insets callback would
          // otherwise request a layout on every pass.
          if (pages[PAGE_HOME] != null && pages[PAGE_HOME].getPaddingTop() != bars.top) {
            pages[PAGE_HOME].setPadding(0, bars.top, 0, 0);
          }
          // Lift the floating nav above the navigation bar.
          android.graphics.Insets nb =
              insets.getInsets(android.view.WindowInsets.Type.navigationBars());
          // The margin is changed in place on the existing params, so requestLayout() is needed
          // for it to take effect; the equality check keeps this from looping.
          FrameLayout.LayoutParams pLp = (FrameLayout.LayoutParams) nav.getLayoutParams();
          if (pLp.bottomMargin != navBase + nb.bottom) {
            pLp.bottomMargin = navBase + nb.bottom;
            nav.requestLayout();
          }
          return insets;
        });

    // Must run after both pages and both nav items exist, because switchPage reads every entry of
    // pages and navItems.
    switchPage(PAGE_HOME);
    return root;
  }

  private LinearLayout buildNavItem(final int page) {
    LinearLayout item = Ui.column(this);
    item.setGravity(Gravity.CENTER);
    item.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
    ImageView iv = Ui.icon(this, pageIcons[page], Ui.DIM, 20f);
    item.addView(iv);
    TextView tv = Ui.text(this, pageTitles[page], 10f, Ui.DIM, true);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
    tlp.topMargin = Ui.dp(this, 2);
    item.addView(tv, tlp);
    // switchPage recolours the icon and label through this tag, so element 0 must stay the
    // ImageView and element 1 the TextView.
    item.setTag(new Object[] {iv, tv});
    item.setOnClickListener(v -> switchPage(page));
    return item;
  }

  /**
   * Returns the ScrollView but stores its inner column in the tag; pageBody() reads it back, so
   * callers add rows to the column, not the scroll view.
   */
  private ScrollView page() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout inner = Ui.column(this);
    int pad = Ui.dp(this, 22);
    inner.setPadding(pad, Ui.dp(this, 26), pad, Ui.dp(this, 112));
    scroll.addView(inner, new FrameLayout.LayoutParams(-1, -2));
    scroll.setTag(inner);
    return scroll;
  }

  private LinearLayout pageBody(ScrollView scroll) {
    return (LinearLayout) scroll.getTag();
  }

  // ---------- Homepage: hero status + quick controls ----------

  private View createHome() {
    ScrollView scroll = page();
    LinearLayout body = pageBody(scroll);

    body.addView(Ui.pageTitle(this, "主页"));
    TextView sub = Ui.text(this, "HyperVolume", 19, Ui.TEXT, true);
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
    slp.topMargin = Ui.dp(this, 2);
    body.addView(sub, slp);
    Ui.gap(this, body, 20);

    // Status hero: tinted by state, includes the live summary line.
    heroCard = Ui.tintCard(this, Ui.GOOD);
    LinearLayout hrow = Ui.row(this);
    LinearLayout htxt = Ui.column(this);
    htxt.addView(Ui.text(this, "模块状态", 13, Ui.DIM, false));
    // Placeholder until the first render() replaces the text and colour.
    heroStatus = Ui.text(this, "检测中", 26, Ui.GOOD, true);
    LinearLayout.LayoutParams hslp = new LinearLayout.LayoutParams(-2, -2);
    hslp.topMargin = Ui.dp(this, 2);
    htxt.addView(heroStatus, hslp);
    TextView chip = Ui.text(this, "libxposed 102", 11, Ui.GOOD, true);
    chip.setPadding(Ui.dp(this, 9), Ui.dp(this, 3), Ui.dp(this, 9), Ui.dp(this, 3));
    chip.setBackground(Ui.roundRect(Ui.alpha(Ui.GOOD, 0x26), Ui.dp(this, 20), 0, 0));
    LinearLayout.LayoutParams cln = new LinearLayout.LayoutParams(-2, -2);
    cln.topMargin = Ui.dp(this, 8);
    htxt.addView(chip, cln);
    hrow.addView(htxt, new LinearLayout.LayoutParams(0, -2, 1));
    // Keeps the badge returned by Ui.statusBadge so render() can call setState on it.
    hrow.addView(badge = Ui.statusBadge(this, 86));
    heroCard.addView(hrow);
    // Placeholder counts; render() rewrites this with the parsed play and duck values.
    statLine = Ui.text(this, "播放中 0 · 已压低 0", 16, Ui.TEXT, false);
    LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(-2, -2);
    slp2.topMargin = Ui.dp(this, 14);
    heroCard.addView(statLine, slp2);
    // Master switch: off makes the engine stand still and the hero read "总开关关闭".
    LinearLayout masterRow = Ui.row(this);
    masterRow.setPadding(0, Ui.dp(this, 12), 0, 0);
    masterRow.addView(Ui.text(this, "总开关", 15, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1));
    masterSwitch =
        Ui.switchView(
            this,
            true,
            (b, isOn) -> {
              // Same guard as the other switches; saves cfg.enabled at once.
              if (rendering || cfg == null) return;
              cfg.enabled = isOn;
              ConfigStore.save(this, cfg);
              render();
            });
    masterRow.addView(masterSwitch);
    heroCard.addView(masterRow);
    Ui.addCard(body, heroCard);

    addDuckControls(body);

    return scroll;
  }

  // ---------- About: gradient hero + module info + links ----------

  private View createAbout() {
    // The about page is a FrameLayout around its own ScrollView instead of using page(), so the
    // hero can be full-width and untouched by the page padding.
    FrameLayout page = new FrameLayout(this);
    page.setBackgroundColor(Ui.BG);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0);
    // Kept as a field; nothing in this code reads it after assignment.
    aboutScroll = scroll;
    LinearLayout inner = Ui.column(this);
    scroll.addView(inner, new FrameLayout.LayoutParams(-1, -2));

    // Hero: gradient banner + centered icon/name that scroll away.
    final int heroH = Ui.dp(this, 520);
    FrameLayout hero = new FrameLayout(this);
    hero.addView(new HeroGradientView(this), new FrameLayout.LayoutParams(-1, -1));
    LinearLayout heroContent = Ui.column(this);
    heroContent.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView appLogo = new ImageView(this);
    appLogo.setImageResource(R.drawable.ic_launcher);
    heroContent.addView(appLogo, new LinearLayout.LayoutParams(Ui.dp(this, 118), Ui.dp(this, 118)));
    TextView title = Ui.text(this, "HyperVolume", 34, Ui.TEXT, true);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
    tlp.topMargin = Ui.dp(this, 16);
    heroContent.addView(title, tlp);
    TextView ver = Ui.text(this, "3.3.0 · Release", 13, Ui.DIM, false);
    ver.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams verlp = new LinearLayout.LayoutParams(-2, -2);
    verlp.topMargin = Ui.dp(this, 5);
    heroContent.addView(ver, verlp);
    hero.addView(heroContent, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    // The hero's height is fixed at heroH, the same value the scroll listener divides by, so fade
    // progress is measured against it.
    inner.addView(hero, new LinearLayout.LayoutParams(-1, heroH));

    // Below-fold content.
    LinearLayout body = Ui.column(this);
    int pad = Ui.dp(this, 22);
    body.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 112));

    body.addView(Ui.sectionLabel(this, "模块信息"));
    LinearLayout mod = Ui.card(this);
    mod.addView(Ui.infoRow(this, "模块 API", "libxposed 102"));
    mod.addView(Ui.infoRow(this, "设备机型", deviceName()));
    mod.addView(Ui.infoRow(this, "Android 版本", Build.VERSION.RELEASE));
    LinearLayout stateRow = Ui.infoRow(this, "模块状态", "未连接");
    // Holds the row's second child, cast to TextView, so render() can write the status label into
    // it; the row layout must keep the value view at index 1.
    aboutState = (TextView) stateRow.getChildAt(1);
    mod.addView(stateRow);
    Ui.addCard(body, mod);

    body.addView(Ui.sectionLabel(this, "支持"));
    LinearLayout sup = Ui.card(this);
    // Each link runs a method reference on click; the diagnostics one also stages text for export.
    sup.addView(link("运行诊断", "播放列表、压低状态与错误", this::showDiagnostics));
    sup.addView(link("使用说明", "规则与安装步骤", this::showHelp));
    sup.addView(link("检查 LSPosed 作用域", "确认模块只在系统框架生效", this::showScopeHelp));
    Ui.addCard(body, sup);

    inner.addView(body, new LinearLayout.LayoutParams(-1, -2));

    // Parallax-out hero as content scrolls.
    scroll.setOnScrollChangeListener(
        (v, sx, sy, osx, osy) -> {
          // k is scroll progress through the hero, clamped to 1; with sy at half of heroH, k is
          // 0.5.
          float k = Math.min(1f, (float) sy / heroH);
          // Moving content down by 28% of the scroll makes it drift up at 72% of scroll speed, a
          // parallax against the banner.
          heroContent.setTranslationY(sy * 0.28f);
          // Alpha is 1 - 1.2k floored at 0, so at k = 0.5 it is 0.4 and the content is fully gone
          // once sy reaches heroH / 1.2.
          heroContent.setAlpha(Math.max(0f, 1f - k * 1.2f));
        });

    page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    return page;
  }

  // ---------- sections ----------

  private LinearLayout nav;

  /**
   * Builds the card for lowering background playback; every listener here either saves immediately
   * (switches, app range) or stages into pendingFactor (slider, presets, typed value).
   */
  private void addDuckControls(LinearLayout body) {
    LinearLayout duck = Ui.card(this);
    LinearLayout duckHead = Ui.row(this);
    LinearLayout duckTxt = Ui.column(this);
    duckTxt.addView(Ui.text(this, "后台播放压低", 16, Ui.TEXT, true));
    duckTxt.addView(Ui.text(this, "其他应用发声时压低正在播放的后台应用", 12, Ui.DIM, false));
    duckHead.addView(duckTxt, new LinearLayout.LayoutParams(0, -2, 1));
    duckSwitch =
        Ui.switchView(
            this,
            true,
            (b, isOn) -> {
              // The rendering guard matters because render() calls setChecked, which fires this
              // listener; without it each render would save again and recurse into render().
              if (rendering || cfg == null) return;
              cfg.duck.enabled = isOn;
              ConfigStore.save(this, cfg);
              render();
            });
    duckHead.addView(duckSwitch);
    duck.addView(duckHead);

    // Separate toggle: silence other media during voice calls / voice broadcasts.
    LinearLayout zeroRow = Ui.row(this);
    zeroRow.setPadding(0, Ui.dp(this, 12), 0, 0);
    LinearLayout zeroTxt = Ui.column(this);
    zeroTxt.addView(Ui.text(this, "微信语音/播报时后台静音", 15, Ui.TEXT, false));
    zeroTxt.addView(Ui.text(this, "微信通话、语音播报时其他媒体降到 0", 12, Ui.DIM, false));
    zeroRow.addView(zeroTxt, new LinearLayout.LayoutParams(0, -2, 1));
    zeroVoiceSwitch =
        Ui.switchView(
            this,
            false,
            (b, isOn) -> {
              // Same guard as the other switch; this writes cfg.duck.zeroVoice and saves at once,
              // with no staging.
              if (rendering || cfg == null) return;
              cfg.duck.zeroVoice = isOn;
              ConfigStore.save(this, cfg);
              render();
            });
    zeroRow.addView(zeroVoiceSwitch);
    duck.addView(zeroRow);
    // Slider + presets.
    Ui.gap(this, duck, 14);
    LinearLayout head = Ui.row(this);
    head.addView(Ui.text(this, "后台音量压低至", 15, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1));
    factorValue = Ui.text(this, "30%", 16, Ui.ACCENT, true);
    factorValue.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
    factorValue.setBackground(Ui.roundRect(Ui.alpha(Ui.ACCENT, 0x14), Ui.dp(this, 10), 0, 0));
    factorValue.setOnClickListener(v -> showFactorInput()); // tap to type an exact value
    head.addView(factorValue);
    duck.addView(head);
    // Slider progress is the factor minus 5, so progress 25 is 30% and render() clamps progress to
    // 0..75, a 5%..80% factor.
    factorBar =
        Ui.seekBar(
            this,
            80 - 5,
            30 - 5,
            Ui.ACCENT,
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Runs for programmatic setProgress too; render() and setFactor then write the
                // label again themselves.
                factorValue.setText((p + 5) + "%");
                // Only user drags stage a change, so setProgress from render() or setFactor never
                // marks the factor dirty or triggers a haptic tick here.
                if (fromUser) {
                  // Example: progress 45 stages 50, shows the save button and highlights the 50%
                  // preset chip.
                  pendingFactor = p + 5;
                  updatePendingUi();
                  styleChips(pendingFactor);
                  tick(s, p);
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar s) {}

              @Override
              public void onStopTrackingTouch(SeekBar s) {}
            });
    duck.addView(factorBar);
    // Factor changes are staged; "保存修改" commits them.
    factorPendingHint = Ui.text(this, "修改后需点「保存」才会生效", 11, Ui.WARN, false);
    factorPendingHint.setVisibility(View.GONE);
    LinearLayout.LayoutParams fhlp = new LinearLayout.LayoutParams(-1, -2);
    fhlp.topMargin = Ui.dp(this, 4);
    duck.addView(factorPendingHint, fhlp);

    // Hidden until updatePendingUi sees a staged factor; it shows alongside factorPendingHint.
    saveFactor = Ui.text(this, "保存修改", 14, 0xFFFFFFFF, true);
    saveFactor.setGravity(Gravity.CENTER);
    saveFactor.setBackground(
        Ui.ripple(
            0xFFFFFFFF, Ui.roundRect(Ui.ACCENT, Ui.dp(this, 14), 0, 0)));
    LinearLayout.LayoutParams savelp =
        new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
    savelp.topMargin = Ui.dp(this, 10);
    saveFactor.setVisibility(View.GONE);
    // Only this click writes the staged factor; leaving the screen keeps pendingFactor in memory
    // but saves nothing.
    saveFactor.setOnClickListener(v -> savePendingFactor());
    duck.addView(saveFactor, savelp);

    LinearLayout chips = Ui.row(this);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
    clp.topMargin = Ui.dp(this, 10);
    // Presets lie inside the 5..80 range that setFactor clamps to, so they pass through unchanged.
    int[] presets = {20, 50, 80};
    for (int i = 0; i < presets.length; i++) {
      final int v = presets[i];
      TextView chip = Ui.presetChip(this, v + "%", false);
      // styleChips compares this Integer tag to the factor, so a chip is highlighted only on an
      // exact match; 30% highlights none.
      chip.setTag(Integer.valueOf(v));
      // Presets stage like the slider instead of saving.
      chip.setOnClickListener(x -> setFactor(v));
      presetChips[i] = chip;
      LinearLayout.LayoutParams wl = weight();
      // Spacing goes between chips only, so the first chip has no left margin.
      wl.leftMargin = i == 0 ? 0 : Ui.dp(this, 8);
      chips.addView(chip, wl);
    }
    duck.addView(chips, clp);

    // Range
    LinearLayout range = Ui.row(this);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
    rlp.topMargin = Ui.dp(this, 14);
    range.addView(Ui.text(this, "压低范围", 15, Ui.TEXT, false), weight());
    rangeValue = Ui.text(this, "全部应用", 14, Ui.DIM, false);
    range.addView(rangeValue);
    range.addView(Ui.icon(this, R.drawable.ic_chevron, Ui.FAINT, 16));
    // Opens the app picker; the result is handled under REQ_APPS in onActivityResult.
    range.setOnClickListener(x -> pickApps());
    duck.addView(range, rlp);

    // Starts empty; render() fills it from the diagnostics counts.
    duckStatus = Ui.text(this, "", 12, Ui.DIM, false);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
    dlp.topMargin = Ui.dp(this, 8);
    duck.addView(duckStatus, dlp);
    Ui.addCard(body, duck);
  }

  // ---------- small builders ----------

  private View link(String title, String subtitle, final Runnable action) {
    // A tappable two-line row with a chevron; action runs on the UI thread from the click.
    LinearLayout row = Ui.row(this);
    row.setPadding(Ui.dp(this, 4), Ui.dp(this, 13), Ui.dp(this, 4), Ui.dp(this, 13));
    LinearLayout txt = Ui.column(this);
    txt.addView(Ui.text(this, title, 15, Ui.TEXT, true));
    txt.addView(Ui.text(this, subtitle, 12, Ui.DIM, false));
    row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(Ui.icon(this, R.drawable.ic_chevron, Ui.FAINT, 16));
    row.setOnClickListener(v -> action.run());
    return row;
  }

  /**
   * Equal-share width for rows: zero width plus weight 1 splits leftover space among weighted
   * children.
   */
  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, -2, 1);
  }

  /**
   * Loops over every page so exactly one is visible and only its nav item gets the accent colour
   * and background.
   */
  private void switchPage(int pageIndex) {
    for (int i = 0; i < pages.length; i++) {
      pages[i].setVisibility(i == pageIndex ? View.VISIBLE : View.GONE);
      Object[] tags = (Object[]) navItems[i].getTag();
      ImageView iv = (ImageView) tags[0];
      TextView tv = (TextView) tags[1];
      boolean active = i == pageIndex;
      iv.setColorFilter(active ? Ui.ACCENT : Ui.DIM);
      tv.setTextColor(active ? Ui.ACCENT : Ui.DIM);
      // The inactive item gets a null background, dropping any earlier highlight.
      navItems[i].setBackground(active ? Ui.ripple(Ui.ACCENT, Ui.roundRect(Ui.alpha(Ui.ACCENT, 0x16), Ui.dp(this, 24), 0, 0)) : null);
    }
  }

  // ---------- state ----------

  private boolean rendering;

  /**
   * Safe to call repeatedly and from listeners; every view is null-checked because buildUi() may
   * have thrown partway, leaving later fields unset.
   */
  private void render() {
    // content is assigned first in buildUi(), so null here means the UI was never built at all.
    if (content == null) return;
    // Set for the whole body so switch listeners fired by setChecked below return without saving.
    rendering = true;
    // Replaces cfg with a fresh load each time, so edits made through cfg must be saved before
    // render() or they are lost.
    cfg = ConfigStore.load(this);
    if (masterSwitch != null) masterSwitch.setChecked(cfg.enabled);
    if (duckSwitch != null) duckSwitch.setChecked(cfg.duck.enabled);
    if (zeroVoiceSwitch != null) zeroVoiceSwitch.setChecked(cfg.duck.zeroVoice);
    if (factorBar != null) {
      // A staged value wins over the saved one, so resuming the screen does not discard an unsaved
      // slider change.
      int f = pendingFactor != null ? pendingFactor : cfg.duck.factor;
      // Example: f = 30 gives progress 25; f = 3 would clamp to progress 0.
      factorBar.setProgress(Math.max(0, Math.min(75, f - 5)));
      // Written after setProgress so the label shows f itself rather than the progress + 5 text
      // the seek listener just wrote.
      factorValue.setText(f + "%");
      styleChips(f);
      updatePendingUi();
    }

    // Diagnostics snapshot (ts, pkg, priority, playing, ducked).
    String diag = readDiag();
    // Missing or malformed ts parses to 0, which makes the snapshot count as stale.
    long ts = parseLong(extract(diag, "ts="), 0L);
    String diagPkg = extract(diag, "pkg=");
    // Only honored when the snapshot is both fresh and from our own package.
    boolean fresh = ts > 0 && System.currentTimeMillis() - ts < 15_000;
    // hooked requires a snapshot newer than 15 seconds whose pkg field is this module's package,
    // as Engine writes it; a missing pkg gives null and fails the test.
    boolean hooked = fresh && Bridge.PKG.equals(diagPkg);
    // play= holds a comma-separated list or "-"; count() turns it into the number of players.
    int playing = count(extract(diag, "play="));
    int duckedCount = 0;
    String duck = extract(diag, "duck=");
    // Only a value starting with "on:" carries a count; any other duck value leaves duckedCount at
    // 0.
    if (duck != null && duck.startsWith("on:")) {
      String[] p = duck.split(":");
      // Example: "on:2" splits to ["on","2"] and gives 2; a bare "on:" splits to ["on"] and falls
      // back to "0".
      duckedCount = parseInt(p.length > 1 ? p[1] : "0", 0);
    }
    // The pri= value is read but only shown if homeForeground exists.
    String priority = extract(diag, "pri=");

    // Hero status + live summary line + tint, all driven by the same diagnostics.
    int tone = Ui.GOOD;
    String label = "已生效";
    boolean on = true;
    // Checks run in order, so a module that is not loaded shows that label even if the switches
    // are also off; only when all three pass does the hero stay green.
    if (!hooked) {
      tone = Ui.WARN;
      label = "模块未加载";
      on = false;
    } else if (!cfg.enabled) {
      tone = Ui.WARN;
      label = "总开关关闭";
      on = false;
    } else if (!cfg.duck.enabled) {
      tone = Ui.WARN;
      label = "压低已关闭";
      on = false;
    }
    if (heroStatus != null) {
      heroStatus.setText(label);
      heroStatus.setTextColor(tone);
    }
    if (heroCard != null)
      heroCard.setBackground(Ui.roundRect(Ui.alpha(tone, Ui.NIGHT ? 0x24 : 0x1A), Ui.dp(this, 26), 0, 0));
    if (badge != null) badge.setState(tone, on);
    if (statLine != null) statLine.setText("播放中 " + playing + " · 已压低 " + duckedCount);

    if (homeForeground != null)
      homeForeground.setText(priority == null || priority.equals("-") ? "—" : priority);
    // An empty onlyApps list is shown as all apps, so empty means no restriction rather than none.
    if (rangeValue != null)
      rangeValue.setText(cfg.onlyApps.isEmpty() ? "全部应用" : cfg.onlyApps.size() + " 个应用");
    if (duckStatus != null) {
      String line;
      // First matching branch wins: disabled, then an active duck count, then one player, then two
      // or more, else none.
      if (!cfg.duck.enabled) line = "压低已关闭";
      else if (duckedCount > 0)
        line = "正在压低 " + duckedCount + " 个应用（后台音量 ×" + cfg.duck.factor + "%）";
      else if (playing == 1) line = "只有 1 个应用在播放，不压低";
      else if (playing >= 2) line = "检测到 " + playing + " 个播放器，等待新应用接管";
      else line = "当前没有播放器";
      // The message uses the saved cfg.duck.factor, not a staged value.
      duckStatus.setText(line);
    }
    if (aboutState != null) aboutState.setText(label);
    // Cleared last so listeners stay suppressed until every setChecked above has run.
    rendering = false;
  }

  /**
   * Does nothing before the first render() has loaded cfg.
   */
  private void pickApps() {
    if (cfg == null) return;
    Intent intent = new Intent(this, AppPickerActivity.class);
    // Passes a copy of the current list under "selected", the same key the result is read back
    // from.
    intent.putStringArrayListExtra("selected", new ArrayList<String>(cfg.onlyApps));
    startActivityForResult(intent, REQ_APPS);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Export results return early here and never fall through to the app-list handling below.
    if (requestCode == REQ_EXPORT_DIAG) {
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        // try-with-resources closes the stream; any failure, including openOutputStream throwing,
        // ends in the failure toast.
        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
          // A null stream or no staged text writes nothing and shows no toast at all.
          if (out != null && pendingDiagnostics != null) {
            out.write(pendingDiagnostics.getBytes(StandardCharsets.UTF_8));
            out.flush();
            Ui.toast(this, "日志已导出");
          }
        } catch (Throwable error) {
          Ui.toast(this, "导出失败：" + error.getClass().getSimpleName());
        }
      }
      return;
    }
    // Cancelled picks and unknown request codes leave the config untouched.
    if (requestCode != REQ_APPS || resultCode != RESULT_OK || data == null) return;
    ArrayList<String> selected = data.getStringArrayListExtra("selected");
    if (cfg == null) return;
    // The selection replaces the old list; a null extra therefore clears it, which render() shows
    // as all apps.
    cfg.onlyApps.clear();
    if (selected != null) cfg.onlyApps.addAll(selected);
    ConfigStore.save(this, cfg);
    render();
  }

  // ---------- settings actions ----------

  /** Haptic "tick" for discrete/scrub controls, gated by the system haptic-feedback setting. */
  private void tick(View v, int step) {
    // Skips a repeat of the same step, so dragging within one slider position fires once; steps
    // from the slider (progress) and from setFactor (percent) share this one field.
    if (step == lastHapticStep) return;
    lastHapticStep = step;
    // lastHapticStep is updated even when haptics are off, so turning them on later does not
    // replay the current step.
    if (!hapticsEnabled()) return;
    v.performHapticFeedback(HapticFeedbackConstants.SEGMENT_TICK);
  }

  /**
   * Reads the system haptic setting, defaulting to enabled when the key is absent.
   */
  private boolean hapticsEnabled() {
    try {
      return android.provider.Settings.System.getInt(
              getContentResolver(), "haptic_feedback_enabled", 1)
          == 1;
    } catch (Throwable ignored) {
      // An unreadable setting counts as enabled rather than silencing ticks.
      return true;
    }
  }

  /** Stage a factor change (preset / typed). Not saved until 「保存修改」. */
  private void setFactor(int value) {
    if (cfg == null) return;
    // Clamps to 5..80; e.g. 100 becomes 80 and sets progress 75, matching the slider's range.
    value = Math.max(5, Math.min(80, value));
    pendingFactor = value;
    // fromUser is false for this call, so the seek listener does not stage or tick again.
    if (factorBar != null) factorBar.setProgress(value - 5);
    if (factorValue != null) factorValue.setText(value + "%");
    styleChips(value);
    updatePendingUi();
    // Falls back to the window's decor view if the label was never built.
    tick(factorValue != null ? factorValue : getWindow().getDecorView(), value);
  }

  /**
   * Visibility of the save button and hint is derived only from whether pendingFactor is set.
   */
  private void updatePendingUi() {
    boolean dirty = pendingFactor != null;
    if (saveFactor != null) saveFactor.setVisibility(dirty ? View.VISIBLE : View.GONE);
    if (factorPendingHint != null)
      factorPendingHint.setVisibility(dirty ? View.VISIBLE : View.GONE);
  }

  /** Commit the staged factor: save and bump the config nonce. */
  private void savePendingFactor() {
    // Needs both a loaded config and a staged value; a second tap after saving does nothing.
    if (cfg == null || pendingFactor == null) return;
    cfg.duck.factor = pendingFactor;
    // The nonce changes on every commit, so the saved config differs even when the factor is saved
    // at its old value.
    cfg.nonce++;
    ConfigStore.save(this, cfg);
    // Cleared after the save so the button hides and the next render() shows the saved value;
    // render() is not called here.
    pendingFactor = null;
    updatePendingUi();
    Ui.toast(this, "已保存并立即生效");
    tick(factorValue != null ? factorValue : getWindow().getDecorView(), cfg.duck.factor);
  }

  /**
   * Restyles all three chips; the one whose tag equals factor gets accent fill and white text, the
   * rest the plain style.
   */
  private void styleChips(int factor) {
    for (TextView chip : presetChips) {
      // Skips slots not yet filled during construction, since the slider listener can call this
      // before every chip exists.
      if (chip == null || !(chip.getTag() instanceof Integer)) continue;
      boolean sel = ((Integer) chip.getTag()).intValue() == factor;
      chip.setTextColor(sel ? 0xFFFFFFFF : Ui.TEXT);
      chip.setBackground(
          Ui.ripple(
              sel ? 0xFFFFFFFF : Ui.ACCENT,
              Ui.roundRect(
                  sel ? Ui.ACCENT : Ui.SURFACE_2, Ui.dp(this, 12), 0, 0)));
    }
  }

  /** Tap the duck percentage to type an exact value (5–80). */
  private void showFactorInput() {
    // Pre-fills the staged value if there is one, else the saved factor.
    if (cfg == null) return;
    final EditText input = new EditText(this);
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    input.setText(String.valueOf(pendingFactor != null ? pendingFactor : cfg.duck.factor));
    // Places the cursor after the pre-filled number so typing appends or backspace edits from the
    // end.
    input.setSelection(input.getText().length());
    input.setTextColor(Ui.TEXT);
    input.setTextSize(18);
    input.setGravity(Gravity.CENTER);
    input.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
    input.setBackground(
        Ui.roundRect(Ui.SURFACE_2, Ui.dp(this, 12), Ui.STROKE, Ui.dp(this, 1)));
    UiDialog.view(
        this,
        "后台音量压低至",
        input,
        "确定",
        () -> {
          int value;
          try {
            // Empty or non-numeric input throws and shows the hint toast instead of applying
            // anything.
            value = Integer.parseInt(input.getText().toString().trim());
          } catch (Throwable t) {
            Ui.toast(this, "请输入 5–80 的数字");
            return;
          }
          // Out-of-range input is rejected with a message rather than clamped, unlike setFactor.
          if (value < 5 || value > 80) {
            Ui.toast(this, "范围是 5%–80%");
            return;
          }
          setFactor(value);
        });
  }

  /** Marketing name if present; otherwise a known model mapping or 制造商 + 型号. */
  private String deviceName() {
    // Tries three property keys in order and takes the first non-empty one.
    String marketing = prop("ro.product.marketname");
    if (marketing == null || marketing.isEmpty())
      marketing = prop("ro.product.odm.marketname");
    if (marketing == null || marketing.isEmpty())
      marketing = prop("ro.product.vendor.marketname");
    // A found name has the two brand words replaced by their Chinese forms before it is returned.
    if (marketing != null && !marketing.isEmpty())
      return marketing.replace("Xiaomi", "小米").replace("Redmi", "红米");
    // Falls back to a fixed lookup on Build.MODEL when no property name exists.
    String model = Build.MODEL == null ? "" : Build.MODEL;
    // Model number → localized marketing name.
    switch (model) {
      case "25098PN5AC": return "小米 17 Pro";
      case "25098PN5C": return "小米 17";
      default: break;
    }
    // Last resort joins manufacturer and model; trim() drops the space when the manufacturer is
    // empty.
    String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    return (brand + " " + model).trim();
  }

  /**
   * Reads a system property through reflection on android.os.SystemProperties.get(String).
   */
  private static String prop(String key) {
    try {
      Class<?> sp = Class.forName("android.os.SystemProperties");
      Object r = sp.getMethod("get", String.class).invoke(null, key);
      // Any reflection failure, or a null result, comes back as an empty string.
      return r == null ? "" : r.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Text last built by showDiagnostics, kept so the export result handler can write it after the
   * file picker returns.
   */
  private String pendingDiagnostics;

  /**
   * Assembles version, device, raw diagnostics, config JSON, recent log and last crash into one
   * text, shows it and stages it for export.
   */
  private void showDiagnostics() {
    StringBuilder out = new StringBuilder();
    out.append("版本：").append("3.3.0").append('\n');
    out.append("设备：").append(deviceName()).append('\n');
    out.append("Android：").append(Build.VERSION.RELEASE).append('\n');
    out.append("诊断：").append(readDiag()).append('\n');
    out.append("配置：").append(ConfigStore.load(this).toJson());
    String logText = readLog();
    if (!logText.isEmpty()) {
      out.append("\n\n最近状态记录：\n");
      // Keeps only the last 9000 characters of the log, the newest entries if it is appended in
      // order.
      out.append(logText.length() > 9000 ? logText.substring(logText.length() - 9000) : logText);
    }
    String crash = CrashLog.last(this);
    if (!crash.isEmpty()) {
      out.append("\n\n上次崩溃：\n");
      // Keeps only the first 800 characters of the crash text.
      out.append(crash.length() > 800 ? crash.substring(0, 800) : crash);
    }
    // Staged before the dialog opens so the export button always writes exactly what is shown.
    pendingDiagnostics = out.toString();
    UiDialog.show(this, "运行诊断", out.toString(), "导出日志", this::exportDiagnostics, "关闭");
  }

  /**
   * Asks the system document picker for a new text file; the chosen URI comes back under
   * REQ_EXPORT_DIAG.
   */
  private void exportDiagnostics() {
    if (pendingDiagnostics == null) return;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/plain");
    // The suggested name includes the current time in milliseconds so repeated exports do not
    // collide.
    intent.putExtra(
        Intent.EXTRA_TITLE, "multivol-diag-" + System.currentTimeMillis() + ".txt");
    startActivityForResult(intent, REQ_EXPORT_DIAG);
  }

  /**
   * Builds a numbered list starting at first, each item ending in a newline.
   */
  private CharSequence numbered(String[] items, int first) {
    SpannableStringBuilder out = new SpannableStringBuilder();
    for (int i = 0; i < items.length; i++) {
      int start = out.length();
      // Example: first = 1 and two items give "1、…\n2、…\n".
      out.append(String.valueOf(first + i)).append("、").append(items[i]).append('\n');
      // LeadingMarginSpan.Standard(0, x) leaves the first line flush and indents wrapped lines by
      // x, a hanging indent under the number.
      out.setSpan(
          new LeadingMarginSpan.Standard(0, Ui.dp(this, 20)),
          start,
          out.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return out;
  }

  /**
   * Builds a rules section, a note on the percentage meaning and install steps into one spanned
   * message; no button has an action.
   */
  private void showHelp() {
    SpannableStringBuilder msg = new SpannableStringBuilder();
    msg.append("规则\n");
    msg.append(
        numbered(
            new String[] {
              "同时有多个应用在发声时，最后开始播放的那个应用保持正常音量，其他正在播放的应用被压低。",
              "只有一个应用发声时不压低。",
              "新应用开始播放后约 1.2 秒接管“前台”位置；把前台应用划到桌面不影响判断，只要它还在发声就继续正常播放。",
              "通话中不压低。",
            },
            1));
    msg.append("\n关于百分比\n");
    msg.append(
        "「后台音量压低至 X%」是后台播放器相对当前音量的增益：50% 表示把后台声音压到原来的一半，不是把系统媒体音量调成 50%。");
    msg.append("\n\n安装\n");
    msg.append(
        numbered(
            new String[] {
              "安装 APK。",
              "LSPosed 启用模块，作用域勾「系统框架」和「Android 系统」。",
              "首次重启一次；之后更新 APK 会自动热重载。",
            },
            1));
    UiDialog.show(this, "使用说明", msg, "知道了", null, null);
  }

  /**
   * Shows a numbered checklist plus a closing line, with a dismiss button only.
   */
  private void showScopeHelp() {
    SpannableStringBuilder msg = new SpannableStringBuilder();
    msg.append(
        numbered(
            new String[] {
              "LSPosed → 模块 → 启用「HyperVolume」。",
              "点进模块，作用域勾「系统框架」和「Android 系统」。",
              "首次修改后重启一次。",
              "概览页显示「已生效」。",
            },
            1));
    msg.append("\n仍无效：LSPosed → 日志，搜索 HyperVolume。");
    UiDialog.show(this, "检查 LSPosed 作用域", msg, "知道了", null, null);
  }

  /**
   * Reads the status log string other code writes to Settings.System.
   */
  private String readLog() {
    String raw;
    try {
      // A missing key returns null and any read failure returns "", so callers never get null.
      raw = Settings.System.getString(getContentResolver(), Bridge.SETTINGS_LOG);
    } catch (Throwable ignored) {
      return "";
    }
    return raw == null ? "" : raw;
  }

  /**
   * The diagnostics string parsed by render() and shown raw in the diagnostics dialog.
   */
  private String readDiag() {
    String raw;
    try {
      raw = Settings.System.getString(getContentResolver(), Bridge.SETTINGS_DIAG);
    } catch (Throwable ignored) {
      return "";
    }
    return raw == null ? "" : raw;
  }

  // ---------- tiny parsers ----------

  private static String extract(String diag, String key) {
    // Returns null when there is no input or the key is absent, which the parsers below treat as
    // their default.
    if (diag == null) return null;
    int i = diag.indexOf(key);
    if (i < 0) return null;
    int start = i + key.length();
    // The value runs from just after the key up to the next ';', or to the end of the string.
    int end = diag.indexOf(';', start);
    // Example: "ts=5;play=a,b" with key "play=" gives "a,b"; the first match anywhere in the
    // string is used.
    return end < 0 ? diag.substring(start) : diag.substring(start, end);
  }

  /**
   * Counts comma-separated entries in a list field.
   */
  private static int count(String csv) {
    // Null, empty and "-" all mean no entries.
    if (csv == null || csv.isEmpty() || csv.equals("-")) return 0;
    // Entries are commas plus one, so "a,b,c" gives 3; empty entries such as "a,,b" still count.
    int n = 1;
    for (int i = 0; i < csv.length(); i++) if (csv.charAt(i) == ',') n++;
    return n;
  }

  /**
   * Parses a trimmed integer, returning def on any failure.
   */
  private static int parseInt(String s, int def) {
    try {
      // A null s throws on trim() and is caught, so null input also yields def.
      return Integer.parseInt(s.trim());
    } catch (Throwable t) {
      return def;
    }
  }

  /**
   * Same as parseInt for long values; render() uses it for the millisecond timestamp.
   */
  private static long parseLong(String s, long def) {
    try {
      return Long.parseLong(s.trim());
    } catch (Throwable t) {
      return def;
    }
  }
}

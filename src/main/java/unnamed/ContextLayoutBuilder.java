/*
 * Builds the reader screen as plain Android views when invoked with a Context, and returns the
 * root DrawerLayout. The drawer's first child is a FrameLayout that stacks, from bottom to top,
 * the page view, a loading label, a hidden top toolbar and a hidden bottom settings panel. Its
 * second child is a table-of-contents column that slides in from the end edge. Each view that
 * other code must reach later is published into one of the MutableState holders passed to the
 * constructor, and the click listeners receive those same holders. Initial colors, font size and
 * page mode come from the current values of the setting holders.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.compose.foundation.layout.BoxScope;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.compose.runtime.MutableState;

import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;

/**
 * Keeps every argument by reference, so the holders are the same MutableState objects the caller
 * passed. Every setValue made while building is visible to the caller and to all listeners that
 * receive the holders.
 */
public final class ContextLayoutBuilder implements ContextCallback {
    public final BoxScope androidViewScope;
    public final boolean favorited;
    /**
     * Receives the root DrawerLayout at the start of invoke.
     */
    public final MutableState contentRefHolder;
    public final MutableState backgroundColorHolder;
    public final MutableState pageModeHolder;
    public final MutableState fontSizeHolder;
    public final MutableState lineSpacingHolder;
    public final ComposableAction backAction;
    public final List chapterList;
    public final int startChapter;
    public final MutableState pageWidthPxHolder;
    public final MutableState pageHeightPxHolder;
    public final MutableState pageMarginPxHolder;
    /**
     * Only forwarded to PageChangeListener; this class never reads or writes it.
     */
    public final MutableState pageScrollAdapterHolder;
    /**
     * Filled with the top toolbar; the bottom settings panel goes into settingsRefHolder instead.
     */
    public final MutableState panelRefHolder;
    public final MutableState settingsRefHolder;
    public final MutableState pageViewRefHolder;
    public final MutableState loadingViewRefHolder;
    public final ContextCallback onListen;
    public final Map chapterTexts;
    public final MutableState addToShelfTextHolder;
    public final ContextCallback onAddToShelf;
    public final MutableState addToShelfRefHolder;
    /**
     * Filled with the rounded track that holds the slider and icon, not the outer brightness row.
     */
    public final MutableState brightnessRowRefHolder;
    public final MutableState brightnessHolder;
    /**
     * Filled with the A-/A+ row; fontSection later reads the row back from here.
     */
    public final MutableState fontSizeRefHolder;
    public final MutableState lineSpacingRefHolder;
    public final MutableState colorSectionRefHolder;
    /**
     * Kept apart from the Context that invoke receives; the swatch and tab listeners and both
     * selection helpers get this one.
     */
    public final Context hostContext;
    public final MutableState pageTurnSectionRefHolder;

    /**
     * Only stores references; nothing is built until invoke runs, and each later invoke builds a
     * fresh tree and overwrites every ref holder.
     */
    public ContextLayoutBuilder(BoxScope androidViewScope, boolean favorited, MutableState contentRef,
            MutableState backgroundColor, MutableState pageMode, MutableState fontSize, MutableState lineSpacing,
            ComposableAction backAction, List chapterList, int startChapter, MutableState pageWidthPx,
            MutableState pageHeightPx, MutableState pageMarginPx, MutableState pageScrollAdapter,
            MutableState panelRef, MutableState settingsRef, MutableState pageViewRef,
            MutableState loadingViewRef, ContextCallback onListen, Map chapterTexts,
            MutableState addToShelfText, ContextCallback onAddToShelf, MutableState addToShelfRef,
            MutableState brightnessRowRef, MutableState brightness, MutableState fontSizeRef,
            MutableState lineSpacingRef, MutableState colorSectionRef, Context hostContext,
            MutableState pageTurnSectionRef) {
        this.androidViewScope = androidViewScope;
        this.favorited = favorited;
        this.contentRefHolder = contentRef;
        this.backgroundColorHolder = backgroundColor;
        this.pageModeHolder = pageMode;
        this.fontSizeHolder = fontSize;
        this.lineSpacingHolder = lineSpacing;
        this.backAction = backAction;
        this.chapterList = chapterList;
        this.startChapter = startChapter;
        this.pageWidthPxHolder = pageWidthPx;
        this.pageHeightPxHolder = pageHeightPx;
        this.pageMarginPxHolder = pageMarginPx;
        this.pageScrollAdapterHolder = pageScrollAdapter;
        this.panelRefHolder = panelRef;
        this.settingsRefHolder = settingsRef;
        this.pageViewRefHolder = pageViewRef;
        this.loadingViewRefHolder = loadingViewRef;
        this.onListen = onListen;
        this.chapterTexts = chapterTexts;
        this.addToShelfTextHolder = addToShelfText;
        this.onAddToShelf = onAddToShelf;
        this.addToShelfRefHolder = addToShelfRef;
        this.brightnessRowRefHolder = brightnessRowRef;
        this.brightnessHolder = brightness;
        this.fontSizeRefHolder = fontSizeRef;
        this.lineSpacingRefHolder = lineSpacingRef;
        this.colorSectionRefHolder = colorSectionRef;
        this.hostContext = hostContext;
        this.pageTurnSectionRefHolder = pageTurnSectionRef;
    }

    /**
     * Casts its argument to Context, so anything else throws ClassCastException before any view is
     * made. Builds the tree top-down, publishing views into the holders as it goes, and returns
     * the DrawerLayout.
     */
    @Override
    public final Object invoke(Object p1) {
       Context paramContext = (Context) p1;
       // density scales the corner radii directly and is passed to every LayoutHelper.dp call.
       DisplayMetrics dm = paramContext.getResources().getDisplayMetrics();
       float density = dm.density;

       DrawerLayout drawer = new DrawerLayout(paramContext);

       drawer.setLayoutParams(new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
       drawer.setFitsSystemWindows(false);

       // Published first, so the holder already points at the drawer when TocClickListener
       // receives it further down.
       this.contentRefHolder.setValue(drawer);

       int statusBar;
       // getIdentifier returns 0 when the platform defines no such dimension, so the status bar
       // height then falls back to 24 dp.
       int statusId = paramContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
       if (statusId > 0) statusBar = paramContext.getResources().getDimensionPixelSize(statusId);
       else statusBar = LayoutHelper.dp(density, 24);

       // A missing navigation bar dimension leaves 0 instead, so the settings panel then gets only
       // its own 12 dp bottom margin.
       int navigationBar = 0;
       int navId = paramContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
       if (navId > 0) navigationBar = paramContext.getResources().getDimensionPixelSize(navId);

       FrameLayout pageScroll = new FrameLayout(paramContext);
       // -1 is MATCH_PARENT; with no gravity in its DrawerLayout params, this child is the
       // drawer's main content rather than a sliding drawer.
       pageScroll.setLayoutParams(new DrawerLayout.LayoutParams(-1, FrameLayout.LayoutParams.MATCH_PARENT));
       pageScroll.setBackgroundColor(LayoutHelper.backgroundColor(this.backgroundColorHolder));
       pageScroll.setFitsSystemWindows(false);
       pageScroll.setPadding(0, 0, 0, 0);

       ReaderPageView pageView = new ReaderPageView(paramContext);
       pageView.setLayoutParams(new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
       // Clickable and focusable so the page view itself takes taps and key focus.
       pageView.setClickable(true);
       pageView.setFocusable(true);
       pageView.setFocusableInTouchMode(true);
       pageView.setFitsSystemWindows(false);
       // The setting holders must already hold Numbers, because this method reads
       // backgroundColorHolder, fontSizeHolder and pageModeHolder through Number casts further
       // down.
       LayoutHelper.bindReader(this.pageModeHolder, this.backgroundColorHolder, this.fontSizeHolder, this.lineSpacingHolder, pageView);
       // This quit button and the toolbar's back button share backAction and differ only in
       // BackClickListener's first argument: 1 here and 17 there.
       pageView.setHeaderQuitBtnOnClickListener(new BackClickListener(1, this.backAction));
       // The chapter list, start chapter and page size holders are only forwarded here; this
       // method writes none of them.
       PageChangeListener pageListener = new PageChangeListener(pageView, this.chapterList, this.startChapter, this.pageWidthPxHolder, this.pageHeightPxHolder, this.pageMarginPxHolder, this.pageScrollAdapterHolder);
       pageView.setOnPageChangeListener(pageListener);
       // At this point panelRefHolder and settingsRefHolder still hold whatever they held before
       // invoke; the toolbar and the settings panel are put into them further down.
       ClickRegionListener clickListener = new ClickRegionListener(pageView, this.panelRefHolder, this.settingsRefHolder, 1);
       pageView.setOnClickRegionListener(clickListener);
       // Added first, so the loading label, toolbar and settings panel added later all draw above
       // the page.
       pageScroll.addView(pageView);
       // The font size, line spacing, swatch, tab and listen listeners all reach the page view
       // through this holder.
       this.pageViewRefHolder.setValue(pageView);

       // A centered loading label over the page; it is published so other code can reach it after
       // the build.
       TextView tvwLoading = new TextView(paramContext);
       FrameLayout.LayoutParams loadLp = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
       loadLp.gravity = Gravity.CENTER;
       tvwLoading.setLayoutParams(loadLp);
       tvwLoading.setText("加载中...");
       tvwLoading.setTextSize(14f);
       tvwLoading.setTextColor(0x80333333);
       pageScroll.addView(tvwLoading);
       this.loadingViewRefHolder.setValue(tvwLoading);

       LinearLayout hLayout = new LinearLayout(paramContext);
       // The toolbar is 56 dp plus the status bar height. Its top padding of statusBar keeps the
       // buttons below the status bar while the background extends behind it.
       FrameLayout.LayoutParams hLp = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, statusBar + LayoutHelper.dp(density, 56));
       hLp.gravity = Gravity.TOP;
       hLayout.setLayoutParams(hLp);
       android.graphics.drawable.GradientDrawable bgShape = new GradientDrawable();
       bgShape.setColor(((Number) this.backgroundColorHolder.getValue()).intValue());
       hLayout.setBackground(bgShape);
       hLayout.setGravity(Gravity.CENTER_VERTICAL);
       hLayout.setOrientation(LinearLayout.HORIZONTAL);
       hLayout.setPadding(0, statusBar, 0, 0);
       // GONE at start, so it takes no space until something makes it visible through
       // panelRefHolder.
       hLayout.setVisibility(View.GONE);

       TextView tvwBack = LayoutHelper.createToolbarButton(paramContext, this.backgroundColorHolder, density, "返回",
           new BackClickListener(17, this.backAction));
       hLayout.addView(tvwBack);

       // Width 0 with weight 1 takes all leftover width, pushing the listen, shelf and contents
       // buttons to the end while back stays at the start.
       View vwSpacer = new View(paramContext);
       vwSpacer.setLayoutParams(new LinearLayout.LayoutParams(
           0, 1, 1f));
       hLayout.addView(vwSpacer);

       // pageViewRefHolder is already filled here; addToShelfTextHolder is never written in this
       // method.
       TextView tvwListen = LayoutHelper.createToolbarButton(paramContext, this.backgroundColorHolder, density, "听书",
           new ListenClickListener(this.chapterList, this.androidViewScope, this.onListen, this.chapterTexts, this.addToShelfTextHolder, this.pageViewRefHolder));
       hLayout.addView(tvwListen);
       // The label is chosen once from favorited. The view is published at the next step so the
       // label can be changed after construction.
       TextView tvwShelf = LayoutHelper.createToolbarButton(paramContext, this.backgroundColorHolder, density,
           this.favorited ? "已收藏" : "加书架",
           new FavoriteClickListener(this.onAddToShelf, this.addToShelfTextHolder, 9));
       hLayout.addView(tvwShelf);
       this.addToShelfRefHolder.setValue(tvwShelf);
       // contentRefHolder has held the drawer since the start of invoke, so this listener gets the
       // root through it.
       TextView tvwToc = LayoutHelper.createToolbarButton(paramContext, this.backgroundColorHolder, density, "目录",
           new TocClickListener(4, this.contentRefHolder));
       hLayout.addView(tvwToc);
       pageScroll.addView(hLayout);
       this.panelRefHolder.setValue(hLayout);

       FrameLayout settingsPanel = new FrameLayout(paramContext);
       FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
       panelLp.gravity = Gravity.BOTTOM;
       // 12 dp on the sides. The bottom margin adds the navigation bar height so the panel sits
       // above that bar, or is just 12 dp when the dimension is missing.
       panelLp.setMargins(LayoutHelper.dp(density, 12), 0, LayoutHelper.dp(density, 12), LayoutHelper.dp(density, 12) + navigationBar);
       settingsPanel.setLayoutParams(panelLp);
       settingsPanel.setVisibility(View.GONE);
       // Clickable with its own listener, so touches on the panel stop there instead of passing to
       // the page view drawn beneath it.
       settingsPanel.setClickable(true);
       settingsPanel.setFocusable(true);
       settingsPanel.setOnClickListener(new NoOpClickListener());

       GradientDrawable panelShape = new GradientDrawable();
       panelShape.setColor(((Number) this.backgroundColorHolder.getValue()).intValue());
       // The corner radius in pixels is 18 × density, e.g. 36 px at density 2.0. The same pattern
       // gives 8 × density for the rows and 17 × density for the tabs.
       panelShape.setCornerRadius(18f * density);
       settingsPanel.setBackground(panelShape);
       settingsPanel.setPadding(LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 12));

       LinearLayout innerLayout = new LinearLayout(paramContext);
       innerLayout.setOrientation(LinearLayout.VERTICAL);

       LinearLayout brightnessSection = new LinearLayout(paramContext);
       brightnessSection.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 44)));
       brightnessSection.setOrientation(LinearLayout.HORIZONTAL);

       FrameLayout brightnessTrack = new FrameLayout(paramContext);
       brightnessTrack.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
       GradientDrawable brightTrackBg = new GradientDrawable();
       // The track, font size row, line spacing row and contents header all take
       // LayoutHelper.panelColor of the current background.
       brightTrackBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       brightTrackBg.setCornerRadius(8f * density);
       brightnessTrack.setBackground(brightTrackBg);
       brightnessTrack.setPadding(LayoutHelper.dp(density, 16), 0, LayoutHelper.dp(density, 16), 0);
       // The rounded track, not brightnessSection, is what goes into brightnessRowRefHolder.
       this.brightnessRowRefHolder.setValue(brightnessTrack);

       SeekBar brightnessSlider = new SeekBar(paramContext);
       FrameLayout.LayoutParams seekLp = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
       seekLp.gravity = Gravity.CENTER_VERTICAL;
       // The 28 dp end margin keeps the slider clear of the 20 dp icon that sits at the track's
       // end edge.
       seekLp.setMarginEnd(LayoutHelper.dp(density, 28));
       brightnessSlider.setLayoutParams(seekLp);
       // 0 to 255 matches the range of the system brightness setting read just below.
       brightnessSlider.setMax(255);
       // Fall back to mid brightness when the system value can't be read
       int initBright = 127;
       try {
           // getInt throws when the setting is absent; any exception leaves initBright at 127.
           int bVal = Settings.System.getInt(paramContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
           initBright = bVal;
       } catch (Exception ignored) {}
       // setProgress clamps into 0..255, and the holder is seeded from getProgress so it keeps the
       // clamped value, e.g. a read of 300 is stored as 255.
       brightnessSlider.setProgress(initBright);
       this.brightnessHolder.setValue(Integer.valueOf(brightnessSlider.getProgress()));
       // Attached after the initial setProgress, so that first value never passes through
       // BrightnessChangeListener.
       brightnessSlider.setOnSeekBarChangeListener(new BrightnessChangeListener(0, this.brightnessHolder));
       brightnessTrack.addView(brightnessSlider);

       ImageView sunIcon = new ImageView(paramContext);
       FrameLayout.LayoutParams sunLp = new FrameLayout.LayoutParams(
           LayoutHelper.dp(density, 20), LayoutHelper.dp(density, 20));
       sunLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
       sunIcon.setLayoutParams(sunLp);
       // A stock platform drawable, tinted with the same textColorFor color the panel's labels
       // use.
       sunIcon.setImageResource(android.R.drawable.ic_menu_gallery);
       sunIcon.setColorFilter(LayoutHelper.textColorFor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       brightnessTrack.addView(sunIcon);
       brightnessSection.addView(brightnessTrack);
       innerLayout.addView(brightnessSection);

       // Empty views like this one serve only as vertical gaps between the panel's sections.
       View brightFontDivider = new View(paramContext);
       brightFontDivider.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 16)));
       innerLayout.addView(brightFontDivider);

       LinearLayout fontSection = new LinearLayout(paramContext);
       fontSection.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 44)));
       fontSection.setOrientation(LinearLayout.HORIZONTAL);

       // fontSizeRow and lineSpRow are both width 0 with weight 1, so they split the section
       // evenly after lineSpRow's 14 dp start margin.
       LinearLayout fontSizeRow = new LinearLayout(paramContext);
       fontSizeRow.setLayoutParams(new LinearLayout.LayoutParams(
           0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
       GradientDrawable fontRowBg = new GradientDrawable();
       fontRowBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       fontRowBg.setCornerRadius(8f * density);
       fontSizeRow.setBackground(fontRowBg);
       fontSizeRow.setGravity(Gravity.CENTER_VERTICAL);
       fontSizeRow.setOrientation(LinearLayout.HORIZONTAL);
       fontSizeRow.setPadding(LayoutHelper.dp(density, 12), 0, LayoutHelper.dp(density, 12), 0);
       // Published before fontSection is filled, because fontSection reads the row back from this
       // holder rather than from the local.
       this.fontSizeRefHolder.setValue(fontSizeRow);

       int textC = LayoutHelper.textColorFor(((Number) this.backgroundColorHolder.getValue()).intValue());

       TextView fontPct = new TextView(paramContext);
       fontPct.setLayoutParams(new LinearLayout.LayoutParams(
           0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
       // The stored size may be fractional and the cast truncates, e.g. 18.7 is shown as 18.
       fontPct.setText(String.valueOf((int) ((Number) this.fontSizeHolder.getValue()).floatValue()));
       fontPct.setTextSize(16f);
       fontPct.setTextColor(textC);
       fontPct.setGravity(Gravity.CENTER);

       // Both buttons are a fixed 36 dp wide; once the three views are added in order, fontPct
       // takes the weight-1 middle between them.
       TextView decBtn = new TextView(paramContext);
       decBtn.setLayoutParams(new LinearLayout.LayoutParams(
           LayoutHelper.dp(density, 36), LinearLayout.LayoutParams.MATCH_PARENT));
       decBtn.setText("A-");
       decBtn.setTextSize(16f);
       decBtn.setTextColor(textC);
       decBtn.setGravity(Gravity.CENTER);
       // The trailing argument is the only thing that separates this A- button (0) from A+ (1).
       // Both buttons share fontPct.
       decBtn.setOnClickListener(new FontSizeClickListener(fontPct, paramContext, this.fontSizeHolder, this.pageViewRefHolder, this.backgroundColorHolder, this.pageModeHolder, 0));

       TextView incBtn = new TextView(paramContext);
       incBtn.setLayoutParams(new LinearLayout.LayoutParams(
           LayoutHelper.dp(density, 36), LinearLayout.LayoutParams.MATCH_PARENT));
       incBtn.setText("A+");
       incBtn.setTextSize(16f);
       incBtn.setTextColor(textC);
       incBtn.setGravity(Gravity.CENTER);
       incBtn.setOnClickListener(new FontSizeClickListener(fontPct, paramContext, this.fontSizeHolder, this.pageViewRefHolder, this.backgroundColorHolder, this.pageModeHolder, 1));

       fontSizeRow.addView(decBtn);
       fontSizeRow.addView(fontPct);
       fontSizeRow.addView(incBtn);

       LinearLayout lineSpRow = new LinearLayout(paramContext);
       LinearLayout.LayoutParams lineSpLp = new LinearLayout.LayoutParams(
           0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
       lineSpLp.setMarginStart(LayoutHelper.dp(density, 14));
       lineSpRow.setLayoutParams(lineSpLp);
       GradientDrawable lineSpBg = new GradientDrawable();
       lineSpBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       lineSpBg.setCornerRadius(8f * density);
       lineSpRow.setBackground(lineSpBg);
       lineSpRow.setGravity(Gravity.CENTER_VERTICAL);
       lineSpRow.setOrientation(LinearLayout.HORIZONTAL);
       lineSpRow.setPadding(LayoutHelper.dp(density, 16), 0, LayoutHelper.dp(density, 16), 0);
       this.lineSpacingRefHolder.setValue(lineSpRow);

       TextView lsTitle = new TextView(paramContext);
       lsTitle.setLayoutParams(new LinearLayout.LayoutParams(
           0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
       lsTitle.setText("行距");
       lsTitle.setTextSize(16f);
       lsTitle.setTextColor(textC);

       TextView lsPlus = new TextView(paramContext);
       lsPlus.setLayoutParams(new LinearLayout.LayoutParams(
           LayoutHelper.dp(density, 32), LinearLayout.LayoutParams.MATCH_PARENT));
       lsPlus.setText("+");
       lsPlus.setTextSize(20f);
       lsPlus.setTextColor(textC);
       lsPlus.setGravity(Gravity.CENTER);
       // The trailing argument tells the buttons apart: 2 here on "+", 3 on "-".
       lsPlus.setOnClickListener(new LineSpacingClickListener(this.lineSpacingHolder, this.pageViewRefHolder, 2));

       TextView lsMinus = new TextView(paramContext);
       lsMinus.setLayoutParams(new LinearLayout.LayoutParams(
           LayoutHelper.dp(density, 32), LinearLayout.LayoutParams.MATCH_PARENT));
       lsMinus.setText("-");
       lsMinus.setTextSize(20f);
       lsMinus.setTextColor(textC);
       lsMinus.setGravity(Gravity.CENTER);
       lsMinus.setOnClickListener(new LineSpacingClickListener(this.lineSpacingHolder, this.pageViewRefHolder, 3));

       lineSpRow.addView(lsTitle);
       lineSpRow.addView(lsPlus);
       lineSpRow.addView(lsMinus);
       // These casts require the holders to still hold the rows written above in this same call.
       fontSection.addView((LinearLayout) this.fontSizeRefHolder.getValue());
       fontSection.addView((LinearLayout) this.lineSpacingRefHolder.getValue());
       innerLayout.addView(fontSection);

       View colorRowDivider = new View(paramContext);
       colorRowDivider.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 24)));
       innerLayout.addView(colorRowDivider);

       LinearLayout colorRow = new LinearLayout(paramContext);
       colorRow.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
       colorRow.setOrientation(LinearLayout.HORIZONTAL);
       colorRow.setGravity(Gravity.CENTER);
       this.colorSectionRefHolder.setValue(colorRow);

       // Five fixed color ints; each becomes one circular swatch in colorRow, in list order.
       List paletteColors = CollectionsKt.listOf(new Integer[]{-921103, -527896, -2831440, -3820655, -10072246});
       for (Object paletteItem : paletteColors) {
           int color = ((Number) paletteItem).intValue();
           // Each swatch is a 34 dp square with a 14 dp end gap, and the circle fills the square.
           int itemSize = LayoutHelper.dp(density, 34);
           FrameLayout colorItem = new FrameLayout(paramContext);
           LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(itemSize, itemSize);
           itemLp.setMarginEnd(LayoutHelper.dp(density, 14));
           colorItem.setLayoutParams(itemLp);
           // The tag keeps the swatch's color readable from the view itself.
           colorItem.setTag(Integer.valueOf(color));
           // All five listeners share the same holders and the trailing 0, and differ only in
           // their color.
           colorItem.setOnClickListener(new ColorClickListener(color, this.hostContext, this.backgroundColorHolder, this.fontSizeHolder, this.pageModeHolder, this.pageViewRefHolder, this.panelRefHolder, this.settingsRefHolder, this.fontSizeRefHolder, this.lineSpacingRefHolder, this.brightnessRowRefHolder, this.colorSectionRefHolder, this.pageTurnSectionRefHolder, 0));

           GradientDrawable circleShape = new GradientDrawable();
           circleShape.setShape(GradientDrawable.OVAL);
           circleShape.setColor(color);

           View circleView = new View(paramContext);
           circleView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
           circleView.setBackground(circleShape);

           TextView checkMark = new TextView(paramContext);
           FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           checkLp.gravity = Gravity.CENTER;
           checkMark.setLayoutParams(checkLp);
           checkMark.setText("✓");
           checkMark.setTextSize(14f);
           // Only the last palette color gets a white check mark; the other four get black.
           checkMark.setTextColor(color == -10072246 ? 0xFFFFFFFF : 0xFF000000);
           // Every mark starts invisible; which one shows is left to
           // LayoutHelper.updateColorSelection, called once the row is complete.
           checkMark.setVisibility(View.INVISIBLE);
           checkMark.setGravity(Gravity.CENTER);

           // The circle is added before the mark so the mark draws on top of it.
           colorItem.addView(circleView);
           colorItem.addView(checkMark);
           colorRow.addView(colorItem);
       }
       innerLayout.addView(colorRow);
       // Runs after every swatch is in colorRow, since the helper receives the holder and the
       // current background color rather than the row.
       LayoutHelper.updateColorSelection(this.colorSectionRefHolder, this.hostContext, ((Number) this.backgroundColorHolder.getValue()).intValue());

       View tabDivider = new View(paramContext);
       tabDivider.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 24)));
       innerLayout.addView(tabDivider);

       LinearLayout tabsRow = new LinearLayout(paramContext);
       LinearLayout.LayoutParams tabRowLp = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       tabRowLp.bottomMargin = LayoutHelper.dp(density, 4);
       tabsRow.setLayoutParams(tabRowLp);
       tabsRow.setOrientation(LinearLayout.HORIZONTAL);
       tabsRow.setGravity(Gravity.CENTER);
       this.pageTurnSectionRefHolder.setValue(tabsRow);

       // Each pair joins a page-turn label to the mode value that its tab stores in its tag and
       // passes to PageModeListener. Tabs appear in list order, not sorted by value.
       List modeLabels = CollectionsKt.listOf(new LabelPair[]{
           new LabelPair("平移", 4),
           new LabelPair("覆盖", 3),
           new LabelPair("仿真", 2),
           new LabelPair("滚动", 5),
           new LabelPair("曲面", 7)
       });

       // Computed once from the current background and shared by all five tabs.
       int tabBgColor = LayoutHelper.tabBackgroundColor(((Number) this.backgroundColorHolder.getValue()).intValue());
       for (LabelPair entry : (List<LabelPair>) modeLabels) {
           String label = (String) entry.first;
           int modeVal = ((Number) entry.second).intValue();
           TextView tab = new TextView(paramContext);
           LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
               LayoutHelper.dp(density, 50), LayoutHelper.dp(density, 34));
           tabLp.setMarginEnd(LayoutHelper.dp(density, 10));
           tab.setLayoutParams(tabLp);
           tab.setPadding(LayoutHelper.dp(density, 2), 0, LayoutHelper.dp(density, 2), 0);
           tab.setGravity(Gravity.CENTER);
           tab.setText(label);
           tab.setTextSize(12f);
           // A fixed text color for every tab, whatever the background.
           tab.setTextColor(-9542054);
           tab.setTag(Integer.valueOf(modeVal));

           GradientDrawable tabShape = new GradientDrawable();
           tabShape.setColor(tabBgColor);
           tabShape.setCornerRadius(17f * density);
           tab.setBackground(tabShape);
           tab.setOnClickListener(new PageModeListener(modeVal, paramContext, this.pageModeHolder, this.fontSizeHolder, this.backgroundColorHolder, this.pageViewRefHolder, this.hostContext, this.pageTurnSectionRefHolder, 1));
           tabsRow.addView(tab);
       }
       innerLayout.addView(tabsRow);
       // Runs after the tabs row is published and filled, with the page mode currently in
       // pageModeHolder.
       LayoutHelper.updateTabSelection(this.hostContext, this.pageTurnSectionRefHolder, this.backgroundColorHolder, ((Number) this.pageModeHolder.getValue()).intValue());

       settingsPanel.addView(innerLayout);
       pageScroll.addView(settingsPanel);
       // The settings panel is published only after all its children exist. As the last child of
       // pageScroll, it draws above everything else there.
       this.settingsRefHolder.setValue(settingsPanel);
       // pageScroll goes in first as the main content; the contents column added below becomes the
       // drawer.
       drawer.addView(pageScroll);

       LinearLayout tocContainer = new LinearLayout(paramContext);
       // 300 dp wide and full height; gravity END makes it a drawer that slides in from the end
       // edge.
       DrawerLayout.LayoutParams tocLp = new DrawerLayout.LayoutParams(LayoutHelper.dp(density, 300), FrameLayout.LayoutParams.MATCH_PARENT);
       tocLp.gravity = Gravity.END;
       tocContainer.setLayoutParams(tocLp);
       tocContainer.setOrientation(LinearLayout.VERTICAL);
       // Darken light backgrounds and lighten dark ones for the table of contents panel
       int tocBg = ((Number) this.backgroundColorHolder.getValue()).intValue();
       // Weighted luma with the 0.299/0.587/0.114 weights, e.g. a gray of 200,200,200 gives 200.
       double colorLum = (0.299 * android.graphics.Color.red(tocBg) + 0.587 * android.graphics.Color.green(tocBg) + 0.114 * android.graphics.Color.blue(tocBg));
       // Above 140, each channel is scaled by 0.82, so 200 becomes 164. Otherwise each is scaled
       // by 1.25 and capped at 255, so 40 becomes 50, and pure red 255,0,0 (luma about 76) keeps
       // red at 255 instead of 318. Color.rgb makes the result fully opaque.
       int tocBgColor = colorLum > 140f ? android.graphics.Color.rgb(
               (int)(android.graphics.Color.red(tocBg) * 0.82f),
               (int)(android.graphics.Color.green(tocBg) * 0.82f),
               (int)(android.graphics.Color.blue(tocBg) * 0.82f))
           : android.graphics.Color.rgb(
               Math.min(255, (int)(android.graphics.Color.red(tocBg) * 1.25f)),
               Math.min(255, (int)(android.graphics.Color.green(tocBg) * 1.25f)),
               Math.min(255, (int)(android.graphics.Color.blue(tocBg) * 1.25f)));
       tocContainer.setBackgroundColor(tocBgColor);

       TextView tvwTocHeader = new TextView(paramContext);
       tvwTocHeader.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LayoutHelper.dp(density, 56)));
       tvwTocHeader.setText("目录");
       tvwTocHeader.setTextSize(20f);
       tvwTocHeader.setTextColor(LayoutHelper.textColorFor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       tvwTocHeader.setGravity(Gravity.CENTER_VERTICAL);
       tvwTocHeader.setPadding(LayoutHelper.dp(density, 20), 0, 0, 0);
       tvwTocHeader.setBackgroundColor(LayoutHelper.panelColor(((Number) this.backgroundColorHolder.getValue()).intValue()));
       tvwTocHeader.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
       tocContainer.addView(tvwTocHeader);

       ListView tocListView = new ListView(paramContext);
       tocListView.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
       // Fixed divider color; setDividerHeight takes pixels, so dividers are 1 px at any density.
       tocListView.setDivider(new ColorDrawable(-2042431));
       tocListView.setDividerHeight(1);
       tocContainer.addView(tocListView);
       drawer.addView(tocContainer);

       // The drawer was already published to contentRefHolder at the start; returning it also
       // hands it to the caller as the view to show.
       return drawer;
    }
}

/*
 * Builds the whole reader screen from classic Android views when invoked with a Context, and
 * publishes each piece into the Compose MutableState holders it was given so that listeners and
 * other code can reach it later. invoke creates a DrawerLayout root. Its main content is a
 * full-screen FrameLayout holding the reader page view, a loading label, a hidden top bar, a
 * floating listen button and a hidden bottom settings panel. An end-side drawer holds the table of
 * contents. Settings widgets take their starting values from the shared states and hand the same
 * state objects, not snapshots, to their listeners, so each click acts on whatever the states hold
 * at that moment.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.compose.foundation.layout.BoxScope;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.compose.runtime.MutableState;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;

/**
 * Holds the book data and the shared state handles captured at construction; invoke does all the
 * work, and since every field is final, each call to invoke writes into the same holders.
 */
public final class ReaderViewFactory implements ContextCallback {
    public final BoxScope boxScope;
    public final MutableState<View> rootState;
    public final MutableState<Integer> backgroundColorState;
    public final MutableState<Integer> pageModeState;
    public final MutableState<Float> fontSizeState;
    public final MutableState lineSpacingState;
    public final ComposableAction navigator;
    public final List chapters;
    public final String bookId;
    public final String bookTitle;
    public final String bookAuthor;
    public final String bookCover;
    public final MutableState progressState;
    public final MutableState topBarState;
    public final MutableState panelState;
    public final MutableState pageState;
    /**
     * Despite its name, invoke stores the top bar LinearLayout here, and the click-region and
     * colour listeners receive this holder.
     */
    public final MutableState<LinearLayout> contentRowState;
    /**
     * invoke stores the bottom settings container here, the FrameLayout that holds the brightness,
     * font, spacing, theme and page-mode rows.
     */
    public final MutableState<FrameLayout> contentStackState;
    /**
     * Set to the reader page view right after it is built; listeners get this holder rather than
     * the view, so they read the view when they run.
     */
    public final MutableState<ReaderPageView> readerViewState;
    public final MutableState<TextView> loadingTextState;
    public final MutableState<Boolean> inShelfState;
    /**
     * Holds the top bar's shelf TextView once invoke has built it.
     */
    public final MutableState<TextView> shelfButtonState;
    /**
     * The captured context, given to the listen, colour and page-mode listeners and to the
     * selection updates; it is separate from the Context passed to invoke.
     */
    public final Context context;
    public final Map extras;
    /**
     * Holds the rounded brightness track, passed to the colour listeners along with the other row
     * holders.
     */
    public final MutableState<FrameLayout> sliderContainerState;
    public final MutableState<Integer> brightnessState;
    /**
     * This and the next three holders receive the font, spacing, theme and page-mode rows as
     * invoke builds them, before any listener can fire.
     */
    public final MutableState<LinearLayout> fontRowState;
    public final MutableState<LinearLayout> spacingRowState;
    public final MutableState<LinearLayout> themeRowState;
    public final MutableState<LinearLayout> pageModeRowState;


    /**
     * Only stores references; nothing is read from any state until invoke runs.
     */
    public ReaderViewFactory(BoxScope boxScope, MutableState<View> rootState, MutableState<Integer> backgroundColorState, MutableState<Integer> pageModeState, MutableState<Float> fontSizeState, MutableState lineSpacingState, ComposableAction navigator, List chapters, String bookId, String bookTitle, String bookAuthor, String bookCover, MutableState progressState, MutableState topBarState, MutableState panelState, MutableState pageState, MutableState<LinearLayout> contentRowState, MutableState<FrameLayout> contentStackState, MutableState<ReaderPageView> readerViewState, MutableState<TextView> loadingTextState, MutableState<Boolean> inShelfState, MutableState<TextView> shelfButtonState, Context context, Map extras, MutableState<FrameLayout> sliderContainerState, MutableState<Integer> brightnessState, MutableState<LinearLayout> fontRowState, MutableState<LinearLayout> spacingRowState, MutableState<LinearLayout> themeRowState, MutableState<LinearLayout> pageModeRowState) {
        this.boxScope = boxScope;
        this.rootState = rootState;
        this.backgroundColorState = backgroundColorState;
        this.pageModeState = pageModeState;
        this.fontSizeState = fontSizeState;
        this.lineSpacingState = lineSpacingState;
        this.navigator = navigator;
        this.chapters = chapters;
        this.bookId = bookId;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        this.bookCover = bookCover;
        this.progressState = progressState;
        this.topBarState = topBarState;
        this.panelState = panelState;
        this.pageState = pageState;
        this.contentRowState = contentRowState;
        this.contentStackState = contentStackState;
        this.readerViewState = readerViewState;
        this.loadingTextState = loadingTextState;
        this.inShelfState = inShelfState;
        this.shelfButtonState = shelfButtonState;
        this.context = context;
        this.extras = extras;
        this.sliderContainerState = sliderContainerState;
        this.brightnessState = brightnessState;
        this.fontRowState = fontRowState;
        this.spacingRowState = spacingRowState;
        this.themeRowState = themeRowState;
        this.pageModeRowState = pageModeRowState;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Context, otherwise the cast throws ClassCastException.
        Context ctx = (Context) obj;
        // Scale factor for every size below: LayoutHelper.dp converts dp values with it, and
        // corner radii multiply it directly, so density * 18 gives 18 dp corners.
        float density = ctx.getResources().getDisplayMetrics().density;
        DrawerLayout root = new DrawerLayout(ctx);
        // -1 is MATCH_PARENT for both width and height, so the drawer fills its parent.
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        root.setFitsSystemWindows(false);
        // Published before any child is built, so the table-of-contents listener, which receives
        // rootState, can reach the drawer.
        this.rootState.setValue(root);
        // getIdentifier returns 0 when the platform dimension is missing, so the > 0 test picks
        // the fallback: 24 dp for the status bar, 0 for the navigation bar.
        int statusResId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = statusResId > 0 ? ctx.getResources().getDimensionPixelSize(statusResId) : LayoutHelper.dp(density, 24);
        int navResId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navBarHeight = navResId > 0 ? ctx.getResources().getDimensionPixelSize(navResId) : 0;
        FrameLayout frame = new FrameLayout(ctx);
        // DrawerLayout.LayoutParams with no gravity make this frame the drawer's main content
        // rather than a sliding panel.
        ViewGroup.LayoutParams frameParams = new DrawerLayout.LayoutParams(-1, -1);
        frame.setLayoutParams(frameParams);
        frame.setBackgroundColor(LayoutHelper.backgroundColor(this.backgroundColorState));
        frame.setFitsSystemWindows(false);
        frame.setPadding(0, 0, 0, 0);
        ReaderPageView rpv = new ReaderPageView(ctx);
        rpv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Clickable and focusable so the page view receives taps and key focus across the whole
        // frame.
        rpv.setClickable(true);
        rpv.setFocusable(true);
        rpv.setFocusableInTouchMode(true);
        rpv.setFitsSystemWindows(false);
        // Applies the current page mode, background colour, font size and line spacing from the
        // states to the new reader view.
        LayoutHelper.bindReader(this.pageModeState, this.backgroundColorState, this.fontSizeState, this.lineSpacingState, rpv);
        rpv.setHeaderQuitBtnOnClickListener(new BackClickListener(4, this.navigator));
        // Receives the reader view, the chapter list, the book identity and four state holders,
        // and is attached as the reader's page-change callback.
        WelfarePageChangeListener pageChangeListener = new WelfarePageChangeListener(rpv, this.chapters, this.bookId, this.bookTitle, this.bookAuthor, this.bookCover, this.progressState, this.topBarState, this.panelState, this.pageState);
        rpv.setOnPageChangeListener(pageChangeListener);
        MutableState contentRow = this.contentRowState;
        MutableState contentStack = this.contentStackState;
        // The listener gets the top bar and panel holders before they are filled; because it keeps
        // the holders, it sees the top bar and settings container that are stored in them further
        // down.
        rpv.setOnClickRegionListener(new ClickRegionListener(rpv, contentRow, contentStack, 0));
        frame.addView(rpv);
        // Stored before readerState is taken on the next line, so every later listener that reads
        // the holder finds this view.
        this.readerViewState.setValue(rpv);
        MutableState readerState = this.readerViewState;
        TextView loadingText = new TextView(ctx);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(-2, -2);
        // 17 is Gravity.CENTER, so the loading label sits in the middle of the frame.
        loadingParams.gravity = 17;
        loadingText.setLayoutParams(loadingParams);
        loadingText.setText("加载中...");
        loadingText.setTextSize(14.0f);
        loadingText.setTextColor(-2144128205);
        frame.addView(loadingText);
        this.loadingTextState.setValue(loadingText);
        LinearLayout topBar = new LinearLayout(ctx);
        // Height is 56 dp plus the status bar height; together with the top padding set below, the
        // buttons sit in a 56 dp band under the status bar, since the frame does not fit system
        // windows.
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(-1, LayoutHelper.dp(density, 56) + statusBarHeight);
        // 48 is Gravity.TOP.
        topBarParams.gravity = 48;
        topBar.setLayoutParams(topBarParams);
        GradientDrawable topBarBg = new GradientDrawable();
        // Uses the background colour read once at build time.
        topBarBg.setColor(((Number) this.backgroundColorState.getValue()).intValue());
        topBar.setBackground(topBarBg);
        topBar.setGravity(16);
        topBar.setOrientation(0);
        topBar.setPadding(0, statusBarHeight, 0, 0);
        // 8 is View.GONE, so the top bar starts hidden and takes no space.
        topBar.setVisibility(8);
        topBar.addView(LayoutHelper.createToolbarButton(ctx, this.backgroundColorState, density, "返回", new BackClickListener(16, this.navigator)));
        View spacer = new View(ctx);
        // Zero width with weight 1 lets the spacer take all leftover width, pushing the shelf and
        // contents buttons to the end of the bar.
        ViewGroup.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1.0f);
        spacer.setLayoutParams(spacerParams);
        topBar.addView(spacer);
        // The label is chosen once from inShelfState; the button itself goes into shelfButtonState
        // so it can be reached after a toggle.
        String shelfLabel = ((Boolean) this.inShelfState.getValue()).booleanValue() ? "已在书架" : "加入书架";
        TextView shelfBtn = LayoutHelper.createToolbarButton(ctx, this.backgroundColorState, density, shelfLabel, new ShelfToggleListener(this.bookId, this.bookTitle, this.bookAuthor, this.bookCover, ctx, this.inShelfState, 1));
        topBar.addView(shelfBtn);
        this.shelfButtonState.setValue(shelfBtn);
        // The contents button's listener receives rootState, which already holds the drawer.
        topBar.addView(LayoutHelper.createToolbarButton(ctx, this.backgroundColorState, density, "目录", new TocClickListener(2, this.rootState)));
        frame.addView(topBar);
        // contentRow is contentRowState, so the top bar is now visible to the click-region
        // listener created earlier.
        contentRow.setValue(topBar);
        TextView listenBtn = new TextView(ctx);
        FrameLayout.LayoutParams listenParams = new FrameLayout.LayoutParams(LayoutHelper.dp(density, 54), LayoutHelper.dp(density, 54));
        // 8388629 is Gravity.END combined with CENTER_VERTICAL, so the 54 dp button floats at the
        // end edge, halfway down, 14 dp in from the edge.
        listenParams.gravity = 8388629;
        listenParams.setMarginEnd(LayoutHelper.dp(density, 14));
        listenBtn.setLayoutParams(listenParams);
        listenBtn.setText("听");
        listenBtn.setTextSize(18.0f);
        listenBtn.setTextColor(-1);
        listenBtn.setGravity(17);
        listenBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable listenBg = new GradientDrawable();
        // Shape 1 is GradientDrawable.OVAL, giving a round button.
        listenBg.setShape(1);
        listenBg.setColor(-869258715);
        listenBtn.setBackground(listenBg);
        listenBtn.setElevation(LayoutHelper.dp(density, 6));
        // Receives readerState and progressState as holders plus the book data and extras map.
        listenBtn.setOnClickListener(new ListenClickListener(this.chapters, this.context, this.bookAuthor, this.bookCover, this.bookId, this.bookTitle, this.extras, readerState, this.progressState));
        frame.addView(listenBtn);
        FrameLayout controlContainer = new FrameLayout(ctx);
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(-1, -2);
        // 80 is Gravity.BOTTOM; the bottom margin below adds navBarHeight so the panel stays above
        // the navigation bar.
        controlParams.gravity = 80;
        controlParams.setMargins(LayoutHelper.dp(density, 12), 0, LayoutHelper.dp(density, 12), LayoutHelper.dp(density, 12) + navBarHeight);
        controlContainer.setLayoutParams(controlParams);
        // Starts as GONE like the top bar.
        controlContainer.setVisibility(8);
        controlContainer.setClickable(true);
        controlContainer.setFocusable(true);
        // Clickable with a listener that does nothing, so taps inside the panel are consumed and
        // not passed to the reader view underneath.
        controlContainer.setOnClickListener(new NoOpClickListener());
        GradientDrawable controlBg = new GradientDrawable();
        controlBg.setColor(((Number) this.backgroundColorState.getValue()).intValue());
        controlBg.setCornerRadius(density * 18.0f);
        controlContainer.setBackground(controlBg);
        controlContainer.setPadding(LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 16), LayoutHelper.dp(density, 12));
        LinearLayout sheet = new LinearLayout(ctx);
        // Orientation 1 is vertical: brightness, font and spacing, theme, and page-mode rows stack
        // from top to bottom with spacers between.
        sheet.setOrientation(1);
        LinearLayout sliderRow = new LinearLayout(ctx);
        ViewGroup.LayoutParams sliderRowParams = new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 44));
        sliderRow.setLayoutParams(sliderRowParams);
        sliderRow.setOrientation(0);
        FrameLayout sliderTrack = new FrameLayout(ctx);
        // Full height with weight 1, so the track fills the 44 dp row.
        ViewGroup.LayoutParams trackParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        sliderTrack.setLayoutParams(trackParams);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorState.getValue()).intValue()));
        // 8 dp, shared by the brightness, font and spacing backgrounds.
        float cornerRadius = density * 8.0f;
        trackBg.setCornerRadius(cornerRadius);
        sliderTrack.setBackground(trackBg);
        sliderTrack.setPadding(LayoutHelper.dp(density, 16), 0, LayoutHelper.dp(density, 16), 0);
        this.sliderContainerState.setValue(sliderTrack);
        SeekBar brightnessBar = new SeekBar(ctx);
        FrameLayout.LayoutParams brightnessParams = new FrameLayout.LayoutParams(-1, -2);
        brightnessParams.gravity = 16;
        // The 28 dp end margin leaves room for the 20 dp icon placed at the end of the same track.
        brightnessParams.setMarginEnd(LayoutHelper.dp(density, 28));
        brightnessBar.setLayoutParams(brightnessParams);
        // The bar ranges over 0..255, the range of the system screen_brightness setting.
        brightnessBar.setMax(255);
        // Fall back to mid brightness when the system value can't be read
        int brightness;
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent,
            // which the catch turns into 127.
            brightness = Settings.System.getInt(ctx.getContentResolver(), "screen_brightness");
        } catch (Exception e) {
            brightness = 127;
        }
        brightnessBar.setProgress(brightness);
        // The state takes the bar's progress rather than the raw setting; SeekBar clamps into
        // 0..255, so a read of 300 would be stored as 255.
        this.brightnessState.setValue(Integer.valueOf(brightnessBar.getProgress()));
        // The change listener gets brightnessState, so the state follows the bar while the user
        // drags it.
        brightnessBar.setOnSeekBarChangeListener(new BrightnessChangeListener(1, this.brightnessState));
        sliderTrack.addView(brightnessBar);
        ImageView brightnessIcon = new ImageView(ctx);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutHelper.dp(density, 20), LayoutHelper.dp(density, 20));
        // END and CENTER_VERTICAL, so the icon sits in the space the bar's end margin leaves free.
        iconParams.gravity = 8388629;
        brightnessIcon.setLayoutParams(iconParams);
        brightnessIcon.setImageResource(android.R.drawable.ic_menu_gallery);
        // Icon tint comes from textColorFor on the current background, matching the panel text.
        brightnessIcon.setColorFilter(LayoutHelper.textColorFor(((Number) this.backgroundColorState.getValue()).intValue()));
        sliderTrack.addView(brightnessIcon);
        sliderRow.addView(sliderTrack);
        sheet.addView(sliderRow);
        View sliderSpacer = new View(ctx);
        ViewGroup.LayoutParams spacer2Params = new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 16));
        sliderSpacer.setLayoutParams(spacer2Params);
        sheet.addView(sliderSpacer);
        LinearLayout fontControlRow = new LinearLayout(ctx);
        ViewGroup.LayoutParams fontControlParams = new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 44));
        fontControlRow.setLayoutParams(fontControlParams);
        fontControlRow.setOrientation(0);
        LinearLayout fontControlStack = new LinearLayout(ctx);
        fontControlStack.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
        GradientDrawable fontStackBg = new GradientDrawable();
        fontStackBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorState.getValue()).intValue()));
        fontStackBg.setCornerRadius(cornerRadius);
        fontControlStack.setBackground(fontStackBg);
        fontControlStack.setGravity(16);
        fontControlStack.setOrientation(0);
        fontControlStack.setPadding(LayoutHelper.dp(density, 12), 0, LayoutHelper.dp(density, 12), 0);
        // Published before the row is assembled; the row is built by reading this holder back.
        this.fontRowState.setValue(fontControlStack);
        // Computed once from the current background and shared by the font and spacing labels and
        // buttons.
        int textColor = LayoutHelper.textColorFor(((Number) this.backgroundColorState.getValue()).intValue());
        TextView fontSizeField = new TextView(ctx);
        ViewGroup.LayoutParams fontSizeParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        fontSizeField.setLayoutParams(fontSizeParams);
        // The float size is cast to int for display, so 18.5 shows as "18".
        fontSizeField.setText(String.valueOf((int) ((Number) this.fontSizeState.getValue()).floatValue()));
        fontSizeField.setTextSize(16.0f);
        fontSizeField.setTextColor(textColor);
        fontSizeField.setGravity(17);
        TextView decreaseFontBtn = new TextView(ctx);
        ViewGroup.LayoutParams decreaseParams = new LinearLayout.LayoutParams(LayoutHelper.dp(density, 36), -1);
        decreaseFontBtn.setLayoutParams(decreaseParams);
        decreaseFontBtn.setText("A-");
        decreaseFontBtn.setTextSize(16.0f);
        decreaseFontBtn.setTextColor(textColor);
        decreaseFontBtn.setGravity(17);
        // Both font buttons share the same field, context and states; only the final argument
        // differs, 0 here and 1 for A+.
        decreaseFontBtn.setOnClickListener(new FontSizeClickListener(fontSizeField, ctx, this.fontSizeState, readerState, this.backgroundColorState, this.pageModeState, 0));
        TextView increaseFontBtn = new TextView(ctx);
        ViewGroup.LayoutParams increaseParams = new LinearLayout.LayoutParams(LayoutHelper.dp(density, 36), -1);
        increaseFontBtn.setLayoutParams(increaseParams);
        increaseFontBtn.setText("A+");
        increaseFontBtn.setTextSize(16.0f);
        increaseFontBtn.setTextColor(textColor);
        increaseFontBtn.setGravity(17);
        // Same listener type as A-, with 1 as the last argument.
        increaseFontBtn.setOnClickListener(new FontSizeClickListener(fontSizeField, ctx, this.fontSizeState, readerState, this.backgroundColorState, this.pageModeState, 1));
        fontControlStack.addView(decreaseFontBtn);
        fontControlStack.addView(fontSizeField);
        fontControlStack.addView(increaseFontBtn);
        LinearLayout spacingControls = new LinearLayout(ctx);
        LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        // The 14 dp start margin separates the spacing stack from the font stack; both have weight
        // 1, so they split the row evenly.
        spacingParams.setMarginStart(LayoutHelper.dp(density, 14));
        spacingControls.setLayoutParams(spacingParams);
        GradientDrawable spacingStackBg = new GradientDrawable();
        spacingStackBg.setColor(LayoutHelper.panelColor(((Number) this.backgroundColorState.getValue()).intValue()));
        spacingStackBg.setCornerRadius(cornerRadius);
        spacingControls.setBackground(spacingStackBg);
        spacingControls.setGravity(16);
        spacingControls.setOrientation(0);
        spacingControls.setPadding(LayoutHelper.dp(density, 16), 0, LayoutHelper.dp(density, 16), 0);
        this.spacingRowState.setValue(spacingControls);
        TextView spacingLabel = new TextView(ctx);
        ViewGroup.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        spacingLabel.setLayoutParams(labelParams);
        spacingLabel.setText("行距");
        spacingLabel.setTextSize(16.0f);
        spacingLabel.setTextColor(textColor);
        TextView increaseSpacingBtn = new TextView(ctx);
        ViewGroup.LayoutParams increaseSpacingParams = new LinearLayout.LayoutParams(LayoutHelper.dp(density, 32), -1);
        increaseSpacingBtn.setLayoutParams(increaseSpacingParams);
        increaseSpacingBtn.setText("+");
        increaseSpacingBtn.setTextSize(20.0f);
        increaseSpacingBtn.setTextColor(textColor);
        increaseSpacingBtn.setGravity(17);
        // The "+" and "-" buttons share one LineSpacingClickListener type, with 2 and 3 as the
        // last argument.
        increaseSpacingBtn.setOnClickListener(new LineSpacingClickListener(this.lineSpacingState, readerState, 2));
        TextView decreaseSpacingBtn = new TextView(ctx);
        ViewGroup.LayoutParams decreaseSpacingParams = new LinearLayout.LayoutParams(LayoutHelper.dp(density, 32), -1);
        decreaseSpacingBtn.setLayoutParams(decreaseSpacingParams);
        decreaseSpacingBtn.setText("-");
        decreaseSpacingBtn.setTextSize(20.0f);
        decreaseSpacingBtn.setTextColor(textColor);
        decreaseSpacingBtn.setGravity(17);
        decreaseSpacingBtn.setOnClickListener(new LineSpacingClickListener(this.lineSpacingState, readerState, 3));
        // Order in the row is label, "+", then "-"; the label takes the leftover width through
        // weight 1.
        spacingControls.addView(spacingLabel);
        spacingControls.addView(increaseSpacingBtn);
        spacingControls.addView(decreaseSpacingBtn);
        // The holders were just set to the two stacks built above, so these reads add those same
        // views.
        fontControlRow.addView((LinearLayout) this.fontRowState.getValue());
        fontControlRow.addView((LinearLayout) this.spacingRowState.getValue());
        sheet.addView(fontControlRow);
        View sheetSpacer = new View(ctx);
        ViewGroup.LayoutParams sheetSpacerParams = new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 24));
        sheetSpacer.setLayoutParams(sheetSpacerParams);
        sheet.addView(sheetSpacer);
        LinearLayout themeControls = new LinearLayout(ctx);
        ViewGroup.LayoutParams themeParams = new LinearLayout.LayoutParams(-1, -2);
        themeControls.setLayoutParams(themeParams);
        themeControls.setOrientation(0);
        themeControls.setGravity(17);
        // Stored before the swatches are built, so every ColorClickListener given this holder
        // finds the filled row.
        this.themeRowState.setValue(themeControls);
        // The five swatch colours in display order, left to right.
        List colors = CollectionsKt.listOf(new Integer[]{-921103, -527896, -2831440, -3820655, -10072246});
        for (Object item : colors) {
            int color = ((Number) item).intValue();
            // Each swatch is a 34 dp square with a 14 dp end margin; the round colour view and
            // check mark are stacked inside it.
            int size = LayoutHelper.dp(density, 34);
            FrameLayout swatch = new FrameLayout(ctx);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(size, size);
            swatchParams.setMarginEnd(LayoutHelper.dp(density, 14));
            swatch.setLayoutParams(swatchParams);
            // Each swatch carries its color as its tag. Its ColorClickListener is given
            // that color plus the row and panel states.
            swatch.setTag(Integer.valueOf(color));
            // Each listener receives its own colour plus the holders of the reader, top bar, panel
            // and every styled row, so one theme pick can reach all of them.
            ColorClickListener swatchListener = new ColorClickListener(color, this.context, this.backgroundColorState, this.fontSizeState, this.pageModeState, readerState, contentRow, contentStack, this.fontRowState, this.spacingRowState, this.sliderContainerState, this.themeRowState, this.pageModeRowState, 1);
            swatch.setOnClickListener(swatchListener);
            GradientDrawable swatchBg = new GradientDrawable();
            swatchBg.setShape(1);
            swatchBg.setColor(color);
            View swatchView = new View(ctx);
            ViewGroup.LayoutParams viewParams = new FrameLayout.LayoutParams(size, size);
            swatchView.setLayoutParams(viewParams);
            swatchView.setBackground(swatchBg);
            TextView checkMark = new TextView(ctx);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(-2, -2);
            checkParams.gravity = 17;
            checkMark.setLayoutParams(checkParams);
            checkMark.setText("✓");
            checkMark.setTextSize(14.0f);
            // White check mark on the darkest swatch, black on the others
            checkMark.setTextColor(color == -10072246 ? -1 : -16777216);
            // 4 is View.INVISIBLE, so each check mark keeps its space while hidden.
            checkMark.setVisibility(4);
            checkMark.setGravity(17);
            swatch.addView(swatchView);
            swatch.addView(checkMark);
            themeControls.addView(swatch);
        }
        sheet.addView(themeControls);
        // Called once the row holds all five swatches, with the current background colour.
        LayoutHelper.updateColorSelection(this.themeRowState, this.context, ((Number) this.backgroundColorState.getValue()).intValue());
        View themeSpacer = new View(ctx);
        ViewGroup.LayoutParams themeSpacerParams = new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 24));
        themeSpacer.setLayoutParams(themeSpacerParams);
        sheet.addView(themeSpacer);
        LinearLayout pageModeControls = new LinearLayout(ctx);
        LinearLayout.LayoutParams pageModeParams = new LinearLayout.LayoutParams(-1, -2);
        pageModeParams.bottomMargin = LayoutHelper.dp(density, 4);
        pageModeControls.setLayoutParams(pageModeParams);
        pageModeControls.setOrientation(0);
        pageModeControls.setGravity(17);
        this.pageModeRowState.setValue(pageModeControls);
        // Each LabelPair holds a display label and an integer mode value; the value becomes the
        // chip's tag and is passed to its listener.
        List modes = CollectionsKt.listOf(new LabelPair[]{new LabelPair("平移", 4), new LabelPair("覆盖", 3), new LabelPair("仿真", 2), new LabelPair("滚动", 5), new LabelPair("曲面", 7)});
        // Chip background colour is computed once from the current background and shared by all
        // five chips.
        int chipColor = LayoutHelper.tabBackgroundColor(((Number) this.backgroundColorState.getValue()).intValue());
        Iterator it = modes.iterator();
        while (it.hasNext()) {
            LabelPair labelPair = (LabelPair) it.next();
            String label = (String) labelPair.first;
            int modeValue = ((Number) labelPair.second).intValue();
            TextView chipView = new TextView(ctx);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutHelper.dp(density, 50), LayoutHelper.dp(density, 34));
            layoutParams.setMarginEnd(LayoutHelper.dp(density, 10));
            chipView.setLayoutParams(layoutParams);
            chipView.setPadding(LayoutHelper.dp(density, 2), 0, LayoutHelper.dp(density, 2), 0);
            chipView.setGravity(17);
            chipView.setText(label);
            chipView.setTextSize(12.0f);
            // Every chip starts with the same text colour; the selection update called after the
            // loop receives the row holder and the current mode.
            chipView.setTextColor(-9542054);
            chipView.setTag(Integer.valueOf(modeValue));
            GradientDrawable chipBg = new GradientDrawable();
            chipBg.setColor(chipColor);
            // 17 dp corners on a 34 dp high chip round both ends fully: 34 / 2 = 17.
            chipBg.setCornerRadius(density * 17.0f);
            chipView.setBackground(chipBg);
            // Each listener receives its own mode value, both contexts, the page-mode row holder
            // and the states it reads.
            chipView.setOnClickListener(new PageModeListener(modeValue, ctx, this.pageModeState, this.fontSizeState, this.backgroundColorState, readerState, this.context, this.pageModeRowState, 0));
            pageModeControls.addView(chipView);
        }
        sheet.addView(pageModeControls);
        // This is called after all chips have been added, with the current page mode.
        LayoutHelper.updateTabSelection(this.context, this.pageModeRowState, this.backgroundColorState, ((Number) this.pageModeState.getValue()).intValue());
        controlContainer.addView(sheet);
        frame.addView(controlContainer);
        // contentStack is contentStackState, so the settings container is now visible to the
        // click-region and colour listeners.
        contentStack.setValue(controlContainer);
        // The frame is added before the sidebar and has no drawer gravity, so DrawerLayout treats
        // it as the main content.
        root.addView(frame);
        LinearLayout sidebar = new LinearLayout(ctx);
        DrawerLayout.LayoutParams sidebarParams = new DrawerLayout.LayoutParams(LayoutHelper.dp(density, 300), -1);
        // 8388613 is Gravity.END; a 300 dp child with this gravity becomes the drawer that slides
        // in from the end edge.
        sidebarParams.gravity = 8388613;
        sidebar.setLayoutParams(sidebarParams);
        sidebar.setOrientation(1);
        int bgColor = ((Number) this.backgroundColorState.getValue()).intValue();
        // Extracts the red, green and blue bytes of the ARGB colour; alpha is ignored.
        int r = (bgColor >> 16) & 255;
        int g = (bgColor >> 8) & 255;
        int b = bgColor & 255;
        // Darken the sidebar on light backgrounds, lighten it on dark ones
        sidebar.setBackgroundColor(b * 0.114 + (g * 0.587 + r * 0.299) > 140.0
                ? Color.rgb((int) (r * 0.82f), (int) (g * 0.82f), (int) (b * 0.82f))
                : Color.rgb(Math.min(255, (int) (r * 1.25f)), Math.min(255, (int) (g * 1.25f)), Math.min(255, (int) (b * 1.25f))));
        TextView sidebarHeader = new TextView(ctx);
        sidebarHeader.setLayoutParams(new LinearLayout.LayoutParams(-1, LayoutHelper.dp(density, 56)));
        sidebarHeader.setText("目录");
        sidebarHeader.setTextSize(20.0f);
        sidebarHeader.setTextColor(LayoutHelper.textColorFor(((Number) this.backgroundColorState.getValue()).intValue()));
        sidebarHeader.setGravity(16);
        sidebarHeader.setPadding(LayoutHelper.dp(density, 20), 0, 0, 0);
        // The header uses the panel colour and text colour derived from the current background, so
        // it stands apart from the adjusted sidebar colour.
        sidebarHeader.setBackgroundColor(LayoutHelper.panelColor(((Number) this.backgroundColorState.getValue()).intValue()));
        sidebarHeader.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        sidebar.addView(sidebarHeader);
        ListView tocListView = new ListView(ctx);
        // MATCH_PARENT height below the 56 dp header; in a vertical LinearLayout the list gets the
        // remaining height.
        tocListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        tocListView.setDivider(new ColorDrawable(-2042431));
        // The divider is 1 pixel high, not 1 dp.
        tocListView.setDividerHeight(1);
        sidebar.addView(tocListView);
        root.addView(sidebar);
        // Returns the same DrawerLayout already stored in rootState.
        return root;
    }
}

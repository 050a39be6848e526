/*
 * Holds the listeners that the reader's view builders attach to its page, bars and settings panel,
 * and the text-to-speech holder they share. Most listeners share state through Compose
 * MutableState objects that hold either plain values such as font size, spacing, page mode, colour
 * and chapter, or the views themselves, such as the page view, bars, rows and drawer root, so each
 * listener reads its view from the state at event time and casts it. Settings listeners update the
 * state first and then push the same value into the ReaderPageView; chapter moves only write the
 * chapter state. ReaderSpeech keeps one static engine across readers until shutdown.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.MutableState;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;
import java.util.Map;

// The reader builders' listeners. A trailing `kind` is the builder's case number; where a class has
// one action it is not read.

/** A label and its value (the page-mode tabs). */
final class LabelPair {
    /**
     * Untyped, so each user casts both values.
     */
    public final Object first;
    public final Object second;

    LabelPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}

/** The header's quit button and the top bar's back button: runs the back action. */
final class BackClickListener implements View.OnClickListener {
    private final ComposableAction back;

    BackClickListener(int kind, ComposableAction back) { this.back = back; }

    @Override public void onClick(View v) { back.invoke(); }
}

/** Makes a panel consume taps. */
final class NoOpClickListener implements View.OnClickListener {
    @Override public void onClick(View v) {}
}

/** Publishes the page's size and margin, and moves the chapter state on at a chapter's end. */
final class PageChangeListener implements ReaderPageView.OnPageChangeListener {
    /**
     * Only its size is read, as the chapter count in turn.
     */
    private final List chapters;
    /**
     * Used when the view reports a negative chapter index.
     */
    private final int startChapter;
    private final MutableState width, height, margin, chapter;

    PageChangeListener(ReaderPageView view, List chapters, int startChapter, MutableState width, MutableState height,
            MutableState margin, MutableState chapter) {
        this.chapters = chapters;
        this.startChapter = startChapter;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.chapter = chapter;
    }

    /**
     * Every page change republishes the view's current size and margin; the page numbers are not
     * read.
     */
    @Override public void onPageChange(ReaderPageView view, int page, int pageCount) {
        width.setValue(view.getWidth());
        height.setValue(view.getHeight());
        margin.setValue(view.margin());
    }

    @Override public void onChapterEnd(ReaderPageView view, int direction) {
        // e.g. a view at index -1 with startChapter 2 and direction 1 moves the chapter to 3.
        turn(chapter, view.getChapterIndex() < 0 ? startChapter : view.getChapterIndex(), direction, chapters.size());
    }

    /**
     * Moves by direction only inside 0..count-1; e.g. at chapter 4 of 5 with direction 1, next is
     * 5, nothing is written and the reader stays on the last chapter. With count 0 it never moves.
     */
    static void turn(MutableState chapter, int current, int direction, int count) {
        int next = current + direction;
        if (next >= 0 && next < count) chapter.setValue(next);
    }
}

/** The welfare reader's page changes: publishes the page, hides the bars, moves the chapter on. */
final class WelfarePageChangeListener implements ReaderPageView.OnPageChangeListener {
    /**
     * Only the count of chapters is read; the book fields given to the constructor are not kept.
     */
    private final List chapters;
    private final MutableState chapter, topBar, panel, page;

    WelfarePageChangeListener(ReaderPageView view, List chapters, String bookId, String title, String author, String cover,
            MutableState chapter, MutableState topBar, MutableState panel, MutableState page) {
        this.chapters = chapters;
        this.chapter = chapter;
        this.topBar = topBar;
        this.panel = panel;
        this.page = page;
    }

    @Override public void onPageChange(ReaderPageView view, int page, int pageCount) {
        this.page.setValue(page);
        // Null-checked because a bar's state may not hold a view yet; any page turn hides both
        // bars.
        for (MutableState bar : new MutableState[]{topBar, panel}) {
            if (bar.getValue() != null) ((View) bar.getValue()).setVisibility(View.GONE);
        }
    }

    @Override public void onChapterEnd(ReaderPageView view, int direction) {
        // The view's index is used as it is; e.g. index 2 with direction -1 writes chapter 1.
        PageChangeListener.turn(chapter, view.getChapterIndex(), direction, chapters.size());
    }
}

/** A tap in the page's middle shows or hides the top bar and the settings panel together. */
final class ClickRegionListener implements ReaderPageView.OnClickRegionListener {
    private final MutableState topBar, panel;

    ClickRegionListener(ReaderPageView view, MutableState topBar, MutableState panel, int kind) {
        this.topBar = topBar;
        this.panel = panel;
    }

    @Override public void onCenterClick(ReaderPageView view) {
        // The top bar's visibility decides, and the panel is set to the same value, so one tap
        // shows both or hides both even if they were out of step. Both states must already hold
        // views.
        int visibility = ((View) topBar.getValue()).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        ((View) topBar.getValue()).setVisibility(visibility);
        ((View) panel.getValue()).setVisibility(visibility);
    }
}

/** Opens the table of contents, the drawer at the root's end edge. */
final class TocClickListener implements View.OnClickListener {
    private final MutableState root;

    TocClickListener(int kind, MutableState root) { this.root = root; }

    /**
     * root must hold a DrawerLayout; its drawer at the end edge is opened.
     */
    @Override public void onClick(View v) { ((DrawerLayout) root.getValue()).openDrawer(GravityCompat.END); }
}

/** The brightness slider: the window's screen brightness follows it. */
final class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final MutableState brightness;

    BrightnessChangeListener(int kind, MutableState brightness) { this.brightness = brightness; }

    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Stored before the window is looked for, so the value is kept even when no Activity is
        // found.
        brightness.setValue(progress);
        // Unwraps ContextWrapper layers until an Activity turns up or the chain ends.
        Context c = bar.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) return;
        WindowManager.LayoutParams lp = ((Activity) c).getWindow().getAttributes();
        // Maps progress out of 255 onto the window's 0..1 brightness, raised to at least 1 first:
        // progress 0 gives 1/255, about 0.004, and 128 gives about 0.50.
        lp.screenBrightness = Math.max(progress, 1) / 255f;
        ((Activity) c).getWindow().setAttributes(lp);
    }

    @Override public void onStartTrackingTouch(SeekBar bar) {}

    @Override public void onStopTrackingTouch(SeekBar bar) {}
}

/** A- (kind 0) and A+ (kind 1): one step of the font size, shown on the label. */
final class FontSizeClickListener implements View.OnClickListener {
    private final TextView label;
    private final MutableState fontSize, pageView;
    /**
     * Picks the step: 1 adds a point, any other value takes one off.
     */
    private final int kind;

    FontSizeClickListener(TextView label, Context context, MutableState fontSize, MutableState pageView,
            MutableState background, MutableState pageMode, int kind) {
        this.label = label;
        this.fontSize = fontSize;
        this.pageView = pageView;
        this.kind = kind;
    }

    @Override public void onClick(View v) {
        float size = ((Number) fontSize.getValue()).floatValue() + (kind == 1 ? 1f : -1f);
        // Clamped to 12..36; e.g. 36 plus one stays 36.
        size = Math.max(12f, Math.min(36f, size));
        fontSize.setValue(size);
        // The label shows the whole number.
        label.setText(String.valueOf((int) size));
        ((ReaderPageView) pageView.getValue()).setFontSize(size);
    }
}

/** + (kind 2) and - (kind 3): one step of the line spacing. */
final class LineSpacingClickListener implements View.OnClickListener {
    private final MutableState spacing, pageView;
    /**
     * Picks the step: 2 adds 0.1, any other value takes 0.1 off.
     */
    private final int kind;

    LineSpacingClickListener(MutableState spacing, MutableState pageView, int kind) {
        this.spacing = spacing;
        this.pageView = pageView;
        this.kind = kind;
    }

    @Override public void onClick(View v) {
        float value = ((Number) spacing.getValue()).floatValue() + (kind == 2 ? 0.1f : -0.1f);
        // Rounding to tenths keeps repeated float steps on one-decimal values before clamping to
        // 1..3; e.g. at 3.0 a + gives about 3.1, which rounds to 3.1 and is clamped back to 3.
        value = Math.max(1f, Math.min(3f, Math.round(value * 10f) / 10f));
        spacing.setValue(value);
        ((ReaderPageView) pageView.getValue()).setLineSpacing(value);
    }
}

/** A background colour swatch: recolours the page, bars and rows, and moves the check mark. */
final class ColorClickListener implements View.OnClickListener {
    private final int color;
    private final Context context;
    private final MutableState background, pageMode, pageView, topBar, panel, fontRow, spacingRow, brightnessRow,
            colorRow, modeRow;

    ColorClickListener(int color, Context context, MutableState background, MutableState fontSize,
            MutableState pageMode, MutableState pageView, MutableState topBar, MutableState panel,
            MutableState fontRow, MutableState spacingRow, MutableState brightnessRow, MutableState colorRow,
            MutableState modeRow, int kind) {
        this.color = color;
        this.context = context;
        this.background = background;
        this.pageMode = pageMode;
        this.pageView = pageView;
        this.topBar = topBar;
        this.panel = panel;
        this.fontRow = fontRow;
        this.spacingRow = spacingRow;
        this.brightnessRow = brightnessRow;
        this.colorRow = colorRow;
        this.modeRow = modeRow;
    }

    @Override public void onClick(View v) {
        // The state is set first; updateTabSelection below is handed this same state, which by
        // then holds the new colour.
        background.setValue(color);
        ReaderPageView page = (ReaderPageView) pageView.getValue();
        // The page and its parent container take the swatch colour directly.
        page.setPageBackground(color);
        ((View) page.getParent()).setBackgroundColor(color);
        // Both the text colour and the rows' fill are derived from the swatch by LayoutHelper.
        int text = LayoutHelper.textColorFor(color);
        int rows = LayoutHelper.panelColor(color);
        // The bars are filled with the swatch itself, the three setting rows with the derived
        // panel colour.
        tint((View) topBar.getValue(), color, text);
        tint((View) panel.getValue(), color, text);
        for (MutableState row : new MutableState[]{fontRow, spacingRow, brightnessRow}) {
            tint((View) row.getValue(), rows, text);
        }
        // Moves the check mark to this swatch, then redraws the mode tabs for the mode already in
        // pageMode.
        LayoutHelper.updateColorSelection(colorRow, context, color);
        LayoutHelper.updateTabSelection(context, modeRow, background, ((Number) pageMode.getValue()).intValue());
    }

    /** Fills a view's shape and colours its direct text and icon children. */
    private static void tint(View view, int fill, int text) {
        Drawable shape = view.getBackground();
        // Only a GradientDrawable background is refilled; any other background keeps its colour.
        if (shape instanceof GradientDrawable) ((GradientDrawable) shape).setColor(fill);
        if (!(view instanceof ViewGroup)) return;
        // Direct children only: text and icons nested deeper keep their colours.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTextColor(text);
            if (child instanceof ImageView) ((ImageView) child).setColorFilter(text);
        }
    }
}

/** A page-mode tab: stores the mode and marks its tab. */
final class PageModeListener implements View.OnClickListener {
    private final int mode;
    private final Context context;
    private final MutableState pageMode, background, pageView, modeRow;

    PageModeListener(int mode, Context context, MutableState pageMode, MutableState fontSize, MutableState background,
            MutableState pageView, Context appContext, MutableState modeRow, int kind) {
        this.mode = mode;
        this.context = context;
        this.pageMode = pageMode;
        this.background = background;
        this.pageView = pageView;
        this.modeRow = modeRow;
    }

    @Override public void onClick(View v) {
        // Same order as the other settings: state, then the page view, then the tab marks.
        pageMode.setValue(mode);
        ((ReaderPageView) pageView.getValue()).setPageMode(mode);
        LayoutHelper.updateTabSelection(context, modeRow, background, mode);
    }
}

/** The reader's shelf button: toggles the favourite and its label. */
final class FavoriteClickListener implements View.OnClickListener {
    private final ContextCallback onAddToShelf;
    private final MutableState label;

    FavoriteClickListener(ContextCallback onAddToShelf, MutableState label, int kind) {
        this.onAddToShelf = onAddToShelf;
        this.label = label;
    }

    @Override public void onClick(View v) {
        // The callback runs before the label flips.
        onAddToShelf.invoke(v);
        // The label state, not the favourite itself, decides the next text: 已收藏 becomes 加书架 and
        // any other value becomes 已收藏.
        String next = "已收藏".equals(label.getValue()) ? "加书架" : "已收藏";
        label.setValue(next);
        ((TextView) v).setText(next);
    }
}

/** The welfare reader's shelf button: puts the book on the saved shelf or takes it off. */
final class ShelfToggleListener implements View.OnClickListener {
    private final String sourceUrl, title, author, cover;
    private final MutableState inShelf;

    ShelfToggleListener(String sourceUrl, String title, String author, String cover, Context context,
            MutableState inShelf, int kind) {
        this.sourceUrl = sourceUrl;
        this.title = title;
        this.author = author;
        this.cover = cover;
        this.inShelf = inShelf;
    }

    @Override public void onClick(View v) {
        // The toggle returns the shelf state it left, and both the state and the button text
        // follow that result.
        boolean on = ReaderScreensKt.toggleWelfareShelf(sourceUrl, title, author, cover);
        inShelf.setValue(on);
        ((TextView) v).setText(on ? "已在书架" : "加入书架");
    }
}

/** Listen: speaks the chapter from the page shown; a second tap stops the speech. */
final class ListenClickListener implements View.OnClickListener {
    private final ContextCallback onListen;
    private final MutableState pageView;

    /** The reader's form: onListen hears the text before it is spoken. */
    ListenClickListener(List chapters, BoxScope scope, ContextCallback onListen, Map chapterTexts,
            MutableState shelfLabel, MutableState pageView) {
        // The other arguments are not kept.
        this.onListen = onListen;
        this.pageView = pageView;
    }

    /** The welfare reader's form. */
    ListenClickListener(List chapters, Context context, String author, String cover, String bookId, String title,
            Map extras, MutableState pageView, MutableState chapter) {
        // With no callback, this form only speaks.
        this.onListen = null;
        this.pageView = pageView;
    }

    @Override public void onClick(View v) {
        // Checked first, so a tap during speech stops without reading the page. isSpeaking is
        // false while a new engine is still starting, so a tap then stores the text again.
        if (ReaderSpeech.isSpeaking()) {
            ReaderSpeech.stop();
            return;
        }
        // The text starts from the page currently shown, not from the chapter's start.
        String text = ((ReaderPageView) pageView.getValue()).getTextFromPage();
        if (onListen != null) onListen.invoke(text);
        ReaderSpeech.speak(v.getContext(), text);
    }
}

/** The reader's speech: one TextToSpeech engine, started on first use and shut down when the reader closes. */
final class ReaderSpeech {
    /**
     * Static, so one engine serves every reader until shutdown.
     */
    private static TextToSpeech tts;
    /**
     * Set by the engine's init callback; until then speak only stores the text.
     */
    private static boolean ready;
    /**
     * Latest text waiting for the engine; a newer speak replaces it, and stop or shutdown drops
     * it.
     */
    private static String pending;

    static void speak(Context context, String text) {
        // The estimate toast appears at once, before the engine is ready.
        long ms = AppScaffoldHelpersKt.estimateDurationMs(1f, text.length());
        Toast.makeText(context, "朗读约 " + AppScaffoldHelpersKt.formatDuration(ms), Toast.LENGTH_SHORT).show();
        pending = text;
        if (tts == null) {
            // Built on the application context so the engine does not hold the activity. The init
            // callback records success and speaks any pending text; on failure ready stays false
            // and nothing is spoken.
            tts = new TextToSpeech(context.getApplicationContext(), status -> {
                ready = status == TextToSpeech.SUCCESS;
                flush();
            });
        } else {
            // If init has not finished yet, flush returns at once and the init callback speaks the
            // pending text later.
            flush();
        }
    }

    private static void flush() {
        if (!ready || pending == null) return;
        // The text is cut into pieces no longer than the engine's input limit; e.g. with a limit
        // of 4000, 9000 characters go as 0-4000, 4000-8000 and 8000-9000.
        int max = TextToSpeech.getMaxSpeechInputLength();
        for (int i = 0; i < pending.length(); i += max) {
            String part = pending.substring(i, Math.min(pending.length(), i + max));
            // The first piece replaces whatever was playing and the rest queue behind it; each
            // utterance id is reader followed by the piece's offset.
            tts.speak(part, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "reader" + i);
        }
        // Cleared so the same text is not spoken twice.
        pending = null;
    }

    static boolean isSpeaking() { return tts != null && tts.isSpeaking(); }

    static void stop() {
        // Dropping pending keeps an engine that is still starting from speaking after the stop.
        pending = null;
        if (tts != null) tts.stop();
    }

    static void shutdown() {
        pending = null;
        if (tts != null) tts.shutdown();
        // Resetting the engine and ready makes the next speak build and initialise a fresh engine.
        tts = null;
        ready = false;
    }
}

/*
 * Splits one chapter's text into screen lines and fixed-size pages, draws the current page with a
 * title header and a page-number footer, and animates each turn in one of five styles. The lines
 * and pages lists hold text offsets, not strings; shownPage turns the current entry back into a
 * Page snapshot, and both onDraw and a running turn draw from such snapshots. Taps go through
 * onTouchEvent to turnPage, which either moves within the chapter and starts a turn, or records
 * the page being left and tells the listener the chapter ended. A following setChapter for the
 * neighbour chapter picks up that record and plays the turn across the chapter boundary. relayout
 * has to run whenever the size, font size, line spacing or text changes, because page indices only
 * mean something for the layout that made them.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's page: lays one chapter's text out into pages with its font size, line spacing and
 * background colour, turns pages on taps at the left and right thirds and reports a tap in the
 * middle. A tap at the start of the header line (the chapter title) is the header's quit button.
 * Each tap's turn is drawn in the page mode chosen in the settings.
 */
public class ReaderPageView extends View {
    /** Told of each page shown, and of a turn past the chapter's first (-1) or last (1) page. */
    public interface OnPageChangeListener {
        void onPageChange(ReaderPageView view, int page, int pageCount);

        void onChapterEnd(ReaderPageView view, int direction);
    }

    /** Told of a tap in the middle third. */
    public interface OnClickRegionListener {
        void onCenterClick(ReaderPageView view);
    }

    /** What one page shows: its chapter's title, its lines and its number. */
    private static final class Page {
        final String title;
        final List<String> lines;
        /**
         * Empty only when there is no layout yet, which makes drawPage skip the footer; otherwise
         * like "3/12".
         */
        final String number;

        Page(String title, List<String> lines, String number) {
            this.title = title;
            this.lines = lines;
            this.number = number;
        }
    }

    /**
     * Shared by all text drawing; drawPage briefly shrinks its size for the header and footer, and
     * lineHeight reads its size, so both depend on it being put back.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fills page backgrounds and, in the fold mode, the folded page's back.
     */
    private final Paint pagePaint = new Paint();
    /**
     * Carries the gradient shadow of the fold and spine turns; its shader is replaced on every
     * frame that uses it.
     */
    private final Paint shade = new Paint();
    /**
     * Reused for the spine turn's perspective mapping.
     */
    private final Matrix matrix = new Matrix();
    /** Lines as {start, end} offsets into text; pages as {first line, end line}. */
    private final List<int[]> lines = new ArrayList<>();
    private final List<int[]> pages = new ArrayList<>();
    private String title = "";
    private String text = "";
    private int chapterIndex = -1;
    /**
     * Index into pages; turnPage, relayout and setChapter keep it inside 0..pages.size()-1 once a
     * layout exists.
     */
    private int page;
    /**
     * Starts at 0, which no case in onDraw names, so turns draw as the sideways slide until a mode
     * is set.
     */
    private int pageMode;
    private int background = 0xFFFFFFFF;
    /**
     * In sp; relayout scales it by the display's scaledDensity into pixels.
     */
    private float fontSize = 18f;
    private float lineSpacing = 1.5f;
    /** The page a tap past the chapter's edge left, and the way it turned (1 on, -1 back), until the next chapter is set. */
    private Page leavingPage;
    private int leaving;
    /** The turn being drawn: the page it turns from, its way and how far it has come (0 to 1). */
    private ValueAnimator turn;
    private Page turnFrom;
    private int turnDirection;
    private float turnProgress;
    private OnClickListener headerQuitListener;
    private OnPageChangeListener pageChangeListener;
    private OnClickRegionListener clickRegionListener;

    public ReaderPageView(Context context) {
        super(context);
    }

    public void setHeaderQuitBtnOnClickListener(OnClickListener listener) { headerQuitListener = listener; }

    public void setOnPageChangeListener(OnPageChangeListener listener) { pageChangeListener = listener; }

    public void setOnClickRegionListener(OnClickRegionListener listener) { clickRegionListener = listener; }

    /**
     * Shows a chapter from its first page. After a tap past the edge of the chapter shown, the chapter
     * beside it comes in with a turn, from its last page when the tap turned back.
     */
    public void setChapter(int index, String title, String text) {
        // Only the chapter right beside the one left, on the side the tap went, gets the turn:
        // with chapter 5 left by a turn on (leaving 1), setChapter(6, …) animates, while a jump to
        // chapter 2 shows at once.
        Page from = index == chapterIndex + leaving ? leavingPage : null;
        int direction = leaving;
        // Cleared here so a later, unrelated setChapter can't replay an old turn.
        leavingPage = null;
        leaving = 0;
        chapterIndex = index;
        this.title = title;
        this.text = text;
        // Reset before relayout so the offset it keeps is the old layout's first character, 0, and
        // the new chapter opens on its first page.
        page = 0;
        relayout();
        // Once relayout has run there is always at least one page, so size - 1 is a valid index.
        if (from != null && direction < 0) page = pages.size() - 1;
        // Played from the left chapter's last snapshot, so the old page is drawn turning away even
        // though its text is gone.
        if (from != null) turn(from, direction);
        pageChanged();
    }

    public void setFontSize(float sp) { fontSize = sp; relayout(); }

    public void setLineSpacing(float spacing) { lineSpacing = spacing; relayout(); }

    public void setPageBackground(int color) { background = color; invalidate(); }

    /** How a page turns: 4 平移 (slide), 3 覆盖 (cover), 2 仿真 (fold), 5 滚动 (scroll), 7 曲面 (turn about the spine). */
    public void setPageMode(int mode) { pageMode = mode; }

    public int getChapterIndex() { return chapterIndex; }

    /** The chapter's text from the page shown to its end, for speech. */
    public String getTextFromPage() {
        // Starts at the first character of the page's first line: a page whose first line is {840,
        // 870} gives the text from offset 840 on. Empty before the first layout.
        return pages.isEmpty() ? "" : text.substring(lines.get(pages.get(page)[0])[0]);
    }

    public void nextPage() { turnPage(1); }

    public void previousPage() { turnPage(-1); }

    private void turnPage(int direction) {
        // Within the chapter: snapshot the page shown, move the index, then animate from the
        // snapshot to the new page.
        if (page + direction >= 0 && page + direction < pages.size()) {
            Page from = shownPage();
            page += direction;
            turn(from, direction);
            pageChanged();
        } else if (pageChangeListener != null) {
            leavingPage = shownPage();
            leaving = direction;
            pageChangeListener.onChapterEnd(this, direction);
        }
    }

    /** Starts a turn of about 300 ms from [from] to the page shown; a turn still running ends at once. */
    private void turn(Page from, int direction) {
        // end() runs the old turn's end listener, which clears turnFrom; it has to come first or
        // it would wipe the new turn's starting page.
        if (turn != null) turn.end();
        turnFrom = from;
        turnDirection = direction;
        turnProgress = 0f;
        turn = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        // Each frame stores the animated fraction for onDraw and redraws.
        turn.addUpdateListener(a -> {
            turnProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        turn.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // With no page to turn from, onDraw goes back to drawing the still page.
                turnFrom = null;
                invalidate();
            }
        });
        turn.start();
    }

    /**
     * Builds a fresh snapshot of the current page each time, copying its lines out of text, so a
     * turn keeps drawing the old page after page or text has moved on.
     */
    private Page shownPage() {
        List<String> shown = new ArrayList<>();
        // Only before the first relayout: a title with no lines and no number.
        if (pages.isEmpty()) return new Page(title, shown, "");
        int[] p = pages.get(page);
        for (int i = p[0]; i < p[1]; i++) shown.add(text.substring(lines.get(i)[0], lines.get(i)[1]));
        // Numbers are 1-based: index 2 of 12 pages reads "3/12".
        return new Page(title, shown, (page + 1) + "/" + pages.size());
    }

    /**
     * Reads the paint's current size, so it is only right while the paint is at body size.
     */
    private float lineHeight() { return paint.getTextSize() * lineSpacing; }

    /**
     * 20 dp in pixels, e.g. 60 on a density-3 screen; used on every side and as the fold shadow's
     * width.
     */
    int margin() { return (int) (20 * getResources().getDisplayMetrics().density); }

    /** Breaks the text into lines and pages, keeping the page that holds the first shown character. */
    private void relayout() {
        // The old layout's first character on the current page, taken before the lists are cleared
        // and the text size changes.
        int keep = pages.isEmpty() ? 0 : lines.get(pages.get(page)[0])[0];
        paint.setTextSize(fontSize * getResources().getDisplayMetrics().scaledDensity);
        lines.clear();
        pages.clear();
        // Before the view is measured the width is 0 or less, and each paragraph becomes a single
        // line until onSizeChanged lays it out again.
        int width = getWidth() - 2 * margin();
        // Splits on '\n' into paragraphs; the <= lets an empty text, or one ending in a newline,
        // still add a last empty line, so lines is never empty after this loop.
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            // An empty paragraph, as between two newlines, still takes one blank line.
            if (end == start) lines.add(new int[]{start, end});
            for (int s = start; s < end; ) {
                // breakText counts how many characters from s fit in the width; at least 1 is
                // taken so a character wider than the page still moves the loop on.
                int n = width > 0 ? Math.max(1, paint.breakText(text.substring(s, end), true, width, null)) : end - s;
                lines.add(new int[]{s, s + n});
                s += n;
            }
            // Skips the newline itself, which belongs to no line.
            start = end + 1;
        }
        // Two line heights are kept for the header (chapter title) and the footer (page number).
        int perPage = getHeight() > 0
                ? Math.max(1, (int) ((getHeight() - 2 * margin()) / lineHeight()) - 2) : lines.size();
        // With a 1920 px view, a 60 px margin and 81 px lines, (1920 - 120) / 81 gives 22 whole
        // lines, so 20 per page; before measuring, all lines go on one page.
        page = 0;
        // The current page becomes the last one starting at or before keep, which is the one
        // holding that character: pages starting at offsets 0, 800 and 1600 with keep 1000 give
        // page 1.
        for (int i = 0; i < lines.size(); i += perPage) {
            pages.add(new int[]{i, Math.min(lines.size(), i + perPage)});
            if (lines.get(i)[0] <= keep) page = pages.size() - 1;
        }
        invalidate();
    }

    private void pageChanged() {
        invalidate();
        // Passes the 0-based index, so the listener sees page 0 of 12 for "1/12".
        if (pageChangeListener != null) pageChangeListener.onPageChange(this, page, pages.size());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Line breaks and lines per page depend on the size, so the layout is rebuilt for the new
        // one.
        relayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (turnFrom == null) {
            drawPage(canvas, shownPage(), 0, 0);
            return;
        }
        // A turn back is a turn on played backwards: the earlier page comes back as the later one leaves.
        boolean on = turnDirection > 0;
        Page earlier = on ? turnFrom : shownPage();
        Page later = on ? shownPage() : turnFrom;
        // A turn on at progress 0.25 draws at p 0.25; a turn back at the same moment draws at p
        // 0.75, so the page coming back is a quarter of the way in.
        float p = on ? turnProgress : 1 - turnProgress;
        int w = getWidth();
        int h = getHeight();
        switch (pageMode) {
            case 3: // 覆盖: the later page slides in over the earlier one, which stays
                drawPage(canvas, earlier, 0, 0);
                drawPage(canvas, later, w * (1 - p), 0);
                break;
            case 5: // 滚动: the earlier page leaves upward as the later one rises from below
                drawPage(canvas, earlier, 0, -h * p);
                drawPage(canvas, later, 0, h * (1 - p));
                break;
            case 2: { // 仿真: the earlier page folds from its outer edge toward the spine over its own blank back
                // The fold line moves from the right edge at p 0 to the left edge at p 1.
                float fold = w * (1 - p);
                drawPage(canvas, later, 0, 0);
                canvas.save();
                canvas.clipRect(0, 0, fold, h);
                drawPage(canvas, earlier, 0, 0);
                pagePaint.setColor(LayoutHelper.panelColor(background));
                // The back shown is as wide as the part already folded, mirrored left of the fold:
                // with w 1000 and p 0.25 the fold is at 750 and the back spans 500 to 750; from p
                // 0.5 on it starts at 0.
                canvas.drawRect(Math.max(0, w * (1 - 2 * p)), 0, fold, h, pagePaint);
                canvas.restore();
                // A shadow on the later page just right of the fold, fading from translucent black
                // to clear over one margin.
                shade.setShader(new LinearGradient(fold, 0, fold + margin(), 0, 0x66000000, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(fold, 0, fold + margin(), h, shade);
                break;
            }
            case 7: { // 曲面: the earlier page turns about its spine (the left edge), rising toward the reader
                drawPage(canvas, later, 0, 0);
                // The swing goes from flat to edge-on, a right angle, as p goes from 0 to 1.
                double angle = Math.PI / 2 * p;
                // Seen from 4 page widths away: the outer edge comes nearer, so it stands taller as it swings in.
                float near = 4f / (4f - (float) Math.sin(angle));
                // At p 0 the mapping is the identity; at p 0.5 the angle is 45°, near is about
                // 1.215 and edge about 0.86 w, with the outer corners at about -0.11 h and 1.11 h.
                float edge = (float) (w * Math.cos(angle)) * near;
                // Edge-on at the end, the page has no matrix and is not drawn.
                if (!matrix.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0,
                        new float[]{0, 0, edge, h / 2f * (1 - near), edge, h / 2f * (1 + near), 0, h}, 0, 4)) break;
                canvas.save();
                canvas.concat(matrix);
                drawPage(canvas, earlier, 0, 0);
                // The page darkens toward its outer edge as it turns, from clear at the spine to
                // alpha 160 × p at x = w, e.g. 80 at p 0.5.
                shade.setShader(new LinearGradient(0, 0, w, 0, 0, (int) (160 * p) << 24, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, shade);
                canvas.restore();
                break;
            }
            default: // 平移: both pages slide sideways together
                drawPage(canvas, earlier, -w * p, 0);
                drawPage(canvas, later, w * (1 - p), 0);
        }
    }

    /** Draws one page moved by (dx, dy): its background, the chapter title, its lines and its number. */
    private void drawPage(Canvas canvas, Page shown, float dx, float dy) {
        int m = margin();
        float lh = lineHeight();
        float size = paint.getTextSize();
        // The full view rectangle is painted first, so a moved page covers whatever is under it.
        pagePaint.setColor(background);
        canvas.drawRect(dx, dy, dx + getWidth(), dy + getHeight(), pagePaint);
        paint.setColor(LayoutHelper.textColorFor(background));
        // Header and footer are at three quarters of body size; the size is put back before the
        // lines, since lineHeight and later pages read the same paint.
        paint.setTextSize(size * 0.75f);
        // Baseline one body size below the top margin; the leading mark sits in the area
        // onTouchEvent treats as the quit button.
        canvas.drawText("‹ " + shown.title, m + dx, m + size + dy, paint);
        if (!shown.number.isEmpty()) canvas.drawText(shown.number, m + dx, getHeight() - m + dy, paint);
        paint.setTextSize(size);
        for (int i = 0; i < shown.lines.size(); i++) {
            // Line i sits i + 1 line heights below the title baseline, so the first line is one
            // line height under the title.
            canvas.drawText(shown.lines.get(i), m + dx, m + size + lh * (i + 1) + dy, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP acts; returning true for every event keeps the rest of the gesture coming
        // to this view so the up arrives.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            // Header band: above the top margin plus one line height, in the left third, e.g. y <
            // 141 with a 60 px margin and 81 px lines; a header tap further right counts as a
            // middle or right tap.
            if (event.getY() < margin() + lineHeight() && event.getX() < third) {
                if (headerQuitListener != null) headerQuitListener.onClick(this);
            } else if (event.getX() < third) {
                previousPage();
            } else if (event.getX() > 2 * third) {
                nextPage();
            } else if (clickRegionListener != null) {
                clickRegionListener.onCenterClick(this);
            }
            // Reported for every tap, so accessibility click handling sees it too.
            performClick();
        }
        return true;
    }
}

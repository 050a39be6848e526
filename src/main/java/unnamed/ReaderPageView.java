package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's page: lays one chapter's text out into pages with its font size, line spacing and
 * background colour, turns pages on taps at the left and right thirds and reports a tap in the
 * middle. A tap at the start of the header line (the chapter title) is the header's quit button.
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

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /** Lines as {start, end} offsets into text; pages as {first line, end line}. */
    private final List<int[]> lines = new ArrayList<>();
    private final List<int[]> pages = new ArrayList<>();
    private String title = "";
    private String text = "";
    private int chapterIndex = -1;
    private int page;
    private int pageMode;
    private int background = 0xFFFFFFFF;
    private float fontSize = 18f;
    private float lineSpacing = 1.5f;
    private boolean openAtEnd;
    private OnClickListener headerQuitListener;
    private OnPageChangeListener pageChangeListener;
    private OnClickRegionListener clickRegionListener;

    public ReaderPageView(Context context) {
        super(context);
    }

    public void setHeaderQuitBtnOnClickListener(OnClickListener listener) { headerQuitListener = listener; }

    public void setOnPageChangeListener(OnPageChangeListener listener) { pageChangeListener = listener; }

    public void setOnClickRegionListener(OnClickRegionListener listener) { clickRegionListener = listener; }

    /** Shows a chapter from its first page, or from its last when the reader turned back into it. */
    public void setChapter(int index, String title, String text) {
        boolean atEnd = openAtEnd && index == chapterIndex - 1;
        openAtEnd = false;
        chapterIndex = index;
        this.title = title;
        this.text = text;
        page = 0;
        relayout();
        if (atEnd) page = pages.size() - 1;
        pageChanged();
    }

    public void setFontSize(float sp) { fontSize = sp; relayout(); }

    public void setLineSpacing(float spacing) { lineSpacing = spacing; relayout(); }

    public void setPageBackground(int color) { background = color; invalidate(); }

    /** The page-turn mode chosen in the settings; every mode turns pages plainly. */
    public void setPageMode(int mode) { pageMode = mode; }

    public float getFontSize() { return fontSize; }

    public float getLineSpacing() { return lineSpacing; }

    public int getPageBackground() { return background; }

    public int getPageMode() { return pageMode; }

    public int getChapterIndex() { return chapterIndex; }

    /** The text on the page shown. */
    public String getPageText() {
        if (pages.isEmpty()) return "";
        int[] p = pages.get(page);
        StringBuilder sb = new StringBuilder();
        for (int i = p[0]; i < p[1]; i++) {
            if (i > p[0]) sb.append('\n');
            sb.append(text, lines.get(i)[0], lines.get(i)[1]);
        }
        return sb.toString();
    }

    /** The chapter's text from the page shown to its end, for speech. */
    public String getTextFromPage() {
        return pages.isEmpty() ? "" : text.substring(lines.get(pages.get(page)[0])[0]);
    }

    public void nextPage() {
        if (page < pages.size() - 1) {
            page++;
            pageChanged();
        } else if (pageChangeListener != null) {
            pageChangeListener.onChapterEnd(this, 1);
        }
    }

    public void previousPage() {
        if (page > 0) {
            page--;
            pageChanged();
        } else if (pageChangeListener != null) {
            openAtEnd = true;
            pageChangeListener.onChapterEnd(this, -1);
        }
    }

    private float lineHeight() { return paint.getTextSize() * lineSpacing; }

    int margin() { return (int) (20 * getResources().getDisplayMetrics().density); }

    /** Breaks the text into lines and pages, keeping the page that holds the first shown character. */
    private void relayout() {
        int keep = pages.isEmpty() ? 0 : lines.get(pages.get(page)[0])[0];
        paint.setTextSize(fontSize * getResources().getDisplayMetrics().scaledDensity);
        lines.clear();
        pages.clear();
        int width = getWidth() - 2 * margin();
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            if (end == start) lines.add(new int[]{start, end});
            for (int s = start; s < end; ) {
                int n = width > 0 ? Math.max(1, paint.breakText(text.substring(s, end), true, width, null)) : end - s;
                lines.add(new int[]{s, s + n});
                s += n;
            }
            start = end + 1;
        }
        // Two line heights are kept for the header (chapter title) and the footer (page number).
        int perPage = getHeight() > 0
                ? Math.max(1, (int) ((getHeight() - 2 * margin()) / lineHeight()) - 2) : lines.size();
        page = 0;
        for (int i = 0; i < lines.size(); i += perPage) {
            pages.add(new int[]{i, Math.min(lines.size(), i + perPage)});
            if (lines.get(i)[0] <= keep) page = pages.size() - 1;
        }
        invalidate();
    }

    private void pageChanged() {
        invalidate();
        if (pageChangeListener != null) pageChangeListener.onPageChange(this, page, pages.size());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        int m = margin();
        float lh = lineHeight();
        float size = paint.getTextSize();
        paint.setColor(LayoutHelper.textColorFor(background));
        paint.setTextSize(size * 0.75f);
        canvas.drawText("‹ " + title, m, m + size, paint);
        if (!pages.isEmpty()) {
            canvas.drawText((page + 1) + "/" + pages.size(), m, getHeight() - m, paint);
        }
        paint.setTextSize(size);
        if (pages.isEmpty()) return;
        int[] p = pages.get(page);
        for (int i = p[0]; i < p[1]; i++) {
            canvas.drawText(text, lines.get(i)[0], lines.get(i)[1], m, m + size + lh * (i - p[0] + 1), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (event.getY() < margin() + lineHeight() && event.getX() < third) {
                if (headerQuitListener != null) headerQuitListener.onClick(this);
            } else if (event.getX() < third) {
                previousPage();
            } else if (event.getX() > 2 * third) {
                nextPage();
            } else if (clickRegionListener != null) {
                clickRegionListener.onCenterClick(this);
            }
            performClick();
        }
        return true;
    }
}

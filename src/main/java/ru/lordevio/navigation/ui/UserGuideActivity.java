/*
 * Shows a built-in user guide inside a native view hierarchy, built from the HTML asset
 * user-guide/index.html rather than in a web view. onCreate stops the activity if either integrity
 * call throws. It then parses the HTML into chapter records, builds a toolbar, a search bar and a
 * scrolling content column, and fills that column with either the table of contents or one
 * chapter. Each page rebuild clears the column, recycles the bitmaps of the previous page and
 * redraws from the chapter's HTML, highlighting the current search query. Search state is shared
 * through the query text, matchIndices and currentChapter.
 */
package ru.lordevio.navigation.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.Helpers;
import app.actions.LayoutListener;

import app.commerce.tasks.ActivityClickListener;
import app.commerce.tasks.UiRunnable;

import app.gauge.DialogWindowHelper;
import app.gauge.GuideButtonListener;
import app.gauge.HtmlSectionParser;
import app.gauge.MapRecord;
import app.gauge.ScreenMetrics;
import app.gauge.SearchActionListener;
import app.gauge.SearchTextWatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import security.integrity.IntegrityGuard;

/**
 * Offline user guide rendered natively from assets/user-guide/index.html, with a
 * table of contents, chapter pages and a search over the chapters.
 */
public final class UserGuideActivity extends Activity {

    /**
     * Fixed RGB palette shared by every view built here; COLOR_HIGHLIGHT is used only for the
     * background spans that mark search hits.
     */
    public static final int COLOR_PRIMARY = Color.rgb(0, 76, 84);
    public static final int COLOR_TEXT = Color.rgb(20, 42, 50);
    public static final int COLOR_TEXT_SECONDARY = Color.rgb(67, 94, 104);
    public static final int COLOR_BORDER = Color.rgb(183, 203, 205);
    public static final int COLOR_LIGHT = Color.rgb(244, 248, 247);
    public static final int COLOR_PANEL = Color.rgb(234, 243, 243);
    public static final int COLOR_WARNING_BG = Color.rgb(249, 222, 220);
    public static final int COLOR_TIP_BG = Color.rgb(255, 240, 194);
    public static final int COLOR_HIGHLIGHT = Color.rgb(255, 226, 112);

    /**
     * Flags (?is) make tag matching case-insensitive and let the dot cross newlines. Group 1 is
     * the tag name, group 2 the raw attribute text and group 3 the lazily matched inner HTML up to
     * the first closing tag with the same name, enforced by the \1 back-reference.
     */
    public static final Pattern BLOCK_PATTERN = Pattern.compile(
            "(?is)<(div|h2|h3|p|figure|ul|ol|aside|a)\\b([^>]*)>(.*?)</\\1>");
    /**
     * Group 1 is everything between "<img" and the closing ">", which is later searched for src
     * and alt.
     */
    public static final Pattern IMG_PATTERN = Pattern.compile("(?is)<img\\s+([^>]*)>");
    public static final Pattern CAPTION_PATTERN = Pattern.compile(
            "(?is)<figcaption[^>]*>(.*?)</figcaption>");
    public static final Pattern LI_PATTERN = Pattern.compile(
            "(?is)<li[^>]*>(.*?)</li>");
    public static final Pattern ROW_PATTERN = Pattern.compile(
            "(?is)<tr[^>]*>(.*?)</tr>");
    /**
     * Group 1 records whether the cell is th or td so the back-reference closes the same kind;
     * group 2 is the cell's inner HTML and is the only group read.
     */
    public static final Pattern CELL_PATTERN = Pattern.compile(
            "(?is)<(th|td)[^>]*>(.*?)</\\1>");
    public static final Pattern HEAD_PATTERN = Pattern.compile(
            "(?is)<thead[^>]*>(.*?)</thead>");
    public static final Pattern BODY_PATTERN = Pattern.compile(
            "(?is)<tbody[^>]*>(.*?)</tbody>");
    public static final Pattern STRONG_PATTERN = Pattern.compile(
            "(?is)<strong[^>]*>(.*?)</strong>");
    /**
     * Only double-quoted name="value" pairs are recognised; single-quoted or bare attribute values
     * never match.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
            "(?is)\\b([a-z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Bitmaps decoded for the page now on screen; each page rebuild and onDestroy recycles and
     * clears them.
     */
    public final ArrayList loadedBitmaps = new ArrayList();
    /**
     * Boxed chapter indices whose search text contains the query, filled in ascending order by
     * updateMatches and used by the counter and by stepping.
     */
    public final ArrayList matchIndices = new ArrayList();
    /**
     * Parsed chapter records, cast to MapRecord on use; stays an empty list when the asset can't
     * be read or parsed.
     */
    public List chapters = Collections.EMPTY_LIST;
    /**
     * Index of the chapter on screen, or -1 while the contents page is shown; saved in the
     * instance state as it is.
     */
    public int currentChapter = -1;
    /**
     * True while the contents page is shown; saved so that a recreated activity reopens the same
     * kind of page.
     */
    public boolean showingContents = true;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout rootLayout;
    public EditText searchField;
    public TextView matchCounter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If either integrity call throws, the activity finishes before any window setup or
        // layout, so nothing else in onCreate runs.
        try {
            IntegrityGuard.ensureVerified(this);
            IntegrityGuard.checkTampering();
        } catch (Exception e) {
            finish();
            return;
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(COLOR_PRIMARY);
        window.setNavigationBarColor(Color.WHITE);
        // With resize mode the window shrinks when the keyboard opens, so the weighted scroll view
        // loses height instead of being hidden behind the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        String sourceError = "";
        // Both I/O errors and runtime errors from reading or parsing are caught, so a broken asset
        // leads to the error page instead of a crash.
        try {
            chapters = HtmlSectionParser.parseSections(readIndexHtml());
        } catch (IOException | RuntimeException error) {
            // Only the exception's simple class name is kept; it is appended to the error text
            // shown when no chapters are available.
            sourceError = error.getClass().getSimpleName();
            chapters = Collections.emptyList();
        }

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(COLOR_LIGHT);
        // Letting the root take focus, as requestFocus does after setContentView, keeps the search
        // field from being focused first when the screen opens.
        rootLayout.setFocusableInTouchMode(true);

        final ScreenMetrics initialMetrics =
                DialogWindowHelper.getLayoutMetrics(this, rootLayout);
        // Font scale relative to the layout density, used to grow touch targets with large text.
        final float buttonTextPx = getResources().getDisplayMetrics().scaledDensity
                / Math.max(0.01f, initialMetrics.density);
        // The ratio above is the font scale. At ratio 1.0 the formula gives 1.0*26*1.25+10 = 42.5,
        // which is raised to the 48 floor, so dp(48). At ratio 1.5 it gives 58.75, so dp(58.75).
        // Values are capped at 112, and the result never falls below the metrics-based size.
        final int touchTargetPx = Math.max(
                initialMetrics.scaledDimension(48.0f, 42.0f, 54.0f),
                dp(Math.min(112.0f, Math.max(48.0f, buttonTextPx * 26.0f * 1.25f + 10.0f))));
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(6), dp(8), dp(6));
        toolbar.setBackgroundColor(COLOR_PRIMARY);

        TextView back = new TextView(this);
        back.setText("←");
        back.setTextColor(Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Назад");
        back.setTextSize(26.0f);
        // Every toolbar, search and navigation button shares the GuideButtonListener type and is
        // told apart only by the integer passed with this activity.
        back.setOnClickListener(new GuideButtonListener(this, 0));
        toolbar.addView(back, new LinearLayout.LayoutParams(touchTargetPx, touchTargetPx));

        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(dp(6), 0, dp(6), 0);
        TextView titleView = createTextView(19, Color.WHITE, Typeface.BOLD,
                "Руководство пользователя");
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(titleView);
        TextView subtitleView = createTextView(12, Color.rgb(199, 227, 227), Typeface.NORMAL,
                "Работает без интернета");
        subtitleView.setSingleLine(true);
        title.addView(subtitleView);
        toolbar.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView close = new TextView(this);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Закрыть и вернуться на карту");
        close.setTextSize(18.0f);
        close.setOnClickListener(new GuideButtonListener(this, 1));
        toolbar.addView(close, new LinearLayout.LayoutParams(touchTargetPx, touchTargetPx));
        rootLayout.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A restored query is put back into the field before any page is built, so the first page
        // already highlights it.
        String restoredQuery = savedInstanceState == null
                ? ""
                : savedInstanceState.getString(STATE_QUERY, "");
        final ScreenMetrics metrics =
                DialogWindowHelper.getLayoutMetrics(this, rootLayout);
        final float inputTextPx = getResources().getDisplayMetrics().scaledDensity
                / Math.max(0.01f, metrics.density);
        // The height is shared by the search field and the square buttons beside it. At font ratio
        // 1.0 it is 20*1.0*1.25+10 = 35, raised to 42, so dp(42). At ratio 2.0 it is 60, so
        // dp(60). The value is capped at 92.
        final int fixedInputHeightPx = Math.max(
                metrics.scaledDimension(42.0f, 38.0f, 48.0f),
                dp(Math.round(Math.min(92.0f,
                        Math.max(42.0f, 20.0f * inputTextPx * 1.25f + 10.0f)))));
        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dp(10), dp(7), dp(10), dp(7));
        searchBar.setBackgroundColor(Color.WHITE);

        TextView toc = createIconButton("☰", "К оглавлению");
        toc.setOnClickListener(new GuideButtonListener(this, 2));
        searchBar.addView(toc, new LinearLayout.LayoutParams(
                fixedInputHeightPx, fixedInputHeightPx));

        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint("Поиск по руководству");
        searchField.setTextColor(COLOR_TEXT);
        searchField.setHintTextColor(COLOR_TEXT_SECONDARY);
        searchField.setTextSize(15.0f);
        searchField.setPadding(dp(12), 0, dp(10), 0);
        searchField.setBackground(createBoxDrawable(Color.WHITE));
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new SearchActionListener(this));
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                0, fixedInputHeightPx, 1.0f);
        fieldParams.leftMargin = dp(7);
        searchBar.addView(searchField, fieldParams);

        TextView prev = createIconButton("↑", "Предыдущее совпадение");
        prev.setOnClickListener(new GuideButtonListener(this, 3));
        LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(
                fixedInputHeightPx, fixedInputHeightPx);
        side.leftMargin = dp(5);
        searchBar.addView(prev, side);

        TextView next = createIconButton("↓", "Следующее совпадение");
        next.setOnClickListener(new GuideButtonListener(this, 4));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                fixedInputHeightPx, fixedInputHeightPx);
        nextParams.leftMargin = dp(5);
        searchBar.addView(next, nextParams);

        matchCounter = new TextView(this);
        matchCounter.setTextColor(COLOR_TEXT_SECONDARY);
        matchCounter.setTextSize(12.0f);
        matchCounter.setGravity(Gravity.CENTER);
        matchCounter.setMinWidth(dp(42));
        matchCounter.setPadding(dp(4), 0, 0, 0);
        searchBar.addView(matchCounter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, fixedInputHeightPx));

        // The watcher is attached before the restored text is set, so it also sees the restored
        // query.
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        if (!TextUtils.isEmpty(restoredQuery)) {
            searchField.setText(restoredQuery);
            searchField.setSelection(searchField.length());
        }

        // The bar widens with larger text: ratio 1.0 gives dp(360), ratio 1.3 gives 360+0.3*150 =
        // 405, so dp(405), and from ratio 3.4 up the width stays at dp(720). Below ratio 1.0 the
        // max() keeps it at 360.
        final int minimumBarWidth = dp(Math.round(Math.min(720.0f, 360.0f
                + Math.max(0.0f, inputTextPx - 1.0f) * 150.0f)));
        searchBar.setMinimumWidth(minimumBarWidth);
        HorizontalScrollView searchScroll = new HorizontalScrollView(this);
        // fillViewport stretches the bar to the screen width when it is narrower. When its minimum
        // width is wider than the screen, it scrolls sideways instead of squeezing the field.
        searchScroll.setFillViewport(true);
        searchScroll.setHorizontalScrollBarEnabled(true);
        searchScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        searchScroll.addView(searchBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(searchScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(COLOR_LIGHT);
        FrameLayout scrollFrame = new FrameLayout(this);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(18), dp(18), dp(18), dp(40));
        contentLayout.setBackgroundColor(Color.WHITE);
        scrollFrame.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        scrollFrame.addOnLayoutChangeListener(new LayoutListener(this, contentLayout, 1));

        scrollView.addView(scrollFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the content scroller all the vertical space left under
        // the toolbar and search bar.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        setContentView(rootLayout);
        DialogWindowHelper.applyInsetsPadding(this, rootLayout);
        rootLayout.requestFocus();

        // With no chapters, an error page replaces the contents and search is switched off.
        if (chapters.isEmpty()) {
            if (contentLayout != null) {
                contentLayout.removeAllViews();
            }
            // Views are removed before the bitmaps are recycled so that no attached ImageView
            // still draws a recycled bitmap; every page rebuild keeps this order.
            recycleBitmaps();
            TextView error = createTextView(24, COLOR_PRIMARY, Typeface.BOLD,
                    "Руководство недоступно");
            contentLayout.addView(error, marginParams(0, dp(12)));
            TextView detail = createTextView(16, COLOR_TEXT, Typeface.NORMAL,
                    "Не удалось прочитать встроенное руководство. Переустановите приложение из проверенного комплекта."
                            + (TextUtils.isEmpty(sourceError) ? "" : "\n\nКод: " + sourceError));
            contentLayout.addView(detail, marginParams(0, 0));
            if (searchField != null) {
                // The field is disabled because there are no chapters to search.
                searchField.setEnabled(false);
            }
        } else {
            // A fresh start, with no saved state, always opens the contents at the top. A saved
            // negative scroll offset is raised to 0.
            final int scrollY = savedInstanceState == null
                    ? 0
                    : Math.max(0, savedInstanceState.getInt(STATE_SCROLL_Y, 0));
            final boolean shouldShowContents = savedInstanceState == null
                    || savedInstanceState.getBoolean(STATE_CONTENTS, false);
            final int savedChapter = savedInstanceState == null
                    ? 0
                    : savedInstanceState.getInt(STATE_CHAPTER, 0);
            if (shouldShowContents) {
                showContents(scrollY);
            } else {
                // A saved chapter outside the list, for example -1 or an index past the end after
                // the asset changed, is clamped into 0..size-1.
                showChapter(Math.max(0, Math.min(savedChapter, chapters.size() - 1)), scrollY);
            }
            // The page builders only refresh the counter from matchIndices, which is still empty
            // at this point. This call computes the matches for a restored query and then updates
            // the counter.
            updateMatches();
        }
    }

    @Override
    public final void onDestroy() {
        // Same remove-then-recycle order as a page rebuild, done before the superclass teardown.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, getQuery());
        outState.putInt(STATE_SCROLL_Y, scrollView == null ? 0 : scrollView.getScrollY());
        outState.putInt(STATE_CHAPTER, currentChapter);
        outState.putBoolean(STATE_CONTENTS, showingContents);
    }

    /**
     * Rebuilds the content column as the contents page: an icon header, an intro, one tappable
     * entry per chapter and a footer line. It then restores the scroll offset and refreshes the
     * counter.
     */
    public final void showContents(final int initialScrollY) {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        recycleBitmaps();
        // Resetting the chapter to -1 is what makes stepping start from the first or last match
        // and makes the counter show only the total.
        currentChapter = -1;
        showingContents = true;

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        addImage(hero, "images/app-icon.png", dp(68), true);
        LinearLayout heroText = new LinearLayout(this);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setPadding(dp(14), 0, 0, 0);
        heroText.addView(createTextView(13, COLOR_PRIMARY, Typeface.BOLD,
                "Офлайн-справочник"));
        heroText.addView(createTextView(28, COLOR_TEXT, Typeface.BOLD, "Lordevio"));
        hero.addView(heroText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        contentLayout.addView(hero, marginParams(0, dp(14)));

        TextView intro = createTextView(17, COLOR_TEXT_SECONDARY, Typeface.NORMAL,
                "Наглядная инструкция по карте, позиционированию, судовым данным, маршрутам, тревогам и пользовательским файлам.");
        intro.setLineSpacing(0, 1.12f);
        contentLayout.addView(intro, marginParams(0, dp(18)));

        TextView heading = createTextView(24, COLOR_PRIMARY, Typeface.BOLD, "Оглавление");
        contentLayout.addView(heading, marginParams(0, dp(10)));

        // Entries are numbered from 1, so chapter index 0 appears as "1. " followed by its
        // heading.
        for (int chapterIndex = 0; chapterIndex < chapters.size(); chapterIndex++) {
            final int targetChapter = chapterIndex;
            MapRecord record = (MapRecord) chapters.get(chapterIndex);
            TextView chapterLink = createTextView(16, COLOR_TEXT, Typeface.BOLD,
                    (chapterIndex + 1) + ". " + record.heading);
            chapterLink.setGravity(Gravity.CENTER_VERTICAL);
            chapterLink.setPadding(dp(13), dp(11), dp(13), dp(11));
            chapterLink.setBackground(createBoxDrawable(COLOR_LIGHT));
            // The final copy of the loop index is handed to the listener, so each entry is tied to
            // its own chapter index.
            chapterLink.setOnClickListener(new ActivityClickListener(this, targetChapter, 2));
            contentLayout.addView(chapterLink, marginParams(0, dp(7)));
        }
        TextView source = createTextView(13, COLOR_TEXT_SECONDARY, Typeface.NORMAL,
                "Редакция от 31 августа 2026 года. Руководство доступно без интернета.");
        source.setPadding(0, dp(14), 0, 0);
        contentLayout.addView(source, marginParams(0, 0));

        if (scrollView != null) {
            // Posting queues the runnable, with the requested offset, to run after this method
            // returns, once the rebuilt content has been added.
            scrollView.post(new UiRunnable(this, initialScrollY, 2));
        }
        updateMatchCounter();
    }

    /**
     * Renders one chapter by walking the top-level blocks of its body HTML in order and turning
     * each supported tag into native views. A previous/contents/next bar is appended at the end.
     * It does nothing when there are no chapters.
     */
    public final void showChapter(int index, final int initialScrollY) {
        if (chapters.isEmpty()) {
            return;
        }
        // Example: with 5 chapters, index 9 becomes 4 and index -3 becomes 0.
        final int safeIndex = Math.max(0, Math.min(index, chapters.size() - 1));
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        recycleBitmaps();
        currentChapter = safeIndex;
        showingContents = false;
        MapRecord chapter = (MapRecord) chapters.get(safeIndex);

        // The record's title is shown upper-cased in the default locale as a small label above the
        // larger heading.
        TextView chapterNumber = createTextView(13, COLOR_PRIMARY, Typeface.BOLD,
                chapter.title.toUpperCase(Locale.getDefault()));
        contentLayout.addView(chapterNumber, marginParams(0, dp(5)));
        TextView title = createTextView(26, COLOR_PRIMARY, Typeface.BOLD, chapter.heading);
        title.setLineSpacing(0, 1.05f);
        contentLayout.addView(title, marginParams(0, dp(16)));

        // Only blocks matched at this level are rendered; text between them and tags other than
        // the listed ones are never shown.
        Matcher blocks = BLOCK_PATTERN.matcher(chapter.body);
        while (blocks.find()) {
            String tag = blocks.group(1).toLowerCase(Locale.US);
            String attributes = blocks.group(2);
            String inner = blocks.group(3);
            // h2 blocks, chapter-number divs and top-level links produce no views; the page's
            // label and heading come from the record fields instead.
            if ("h2".equals(tag)
                    || ("div".equals(tag) && attributes.contains("chapter-number"))
                    || "a".equals(tag)) {
                continue;
            }
            if ("h3".equals(tag)) {
                TextView sub = createTextView(20, COLOR_TEXT, Typeface.BOLD, "");
                sub.setLineSpacing(0, 1.12f);
                sub.setTextIsSelectable(true);
                setHtmlText(sub, inner);
                contentLayout.addView(sub, marginParams(dp(17), dp(7)));
            } else if ("p".equals(tag)) {
                TextView paragraph = createTextView(16, COLOR_TEXT, Typeface.NORMAL, "");
                paragraph.setLineSpacing(0, 1.12f);
                paragraph.setTextIsSelectable(true);
                setHtmlText(paragraph, inner);
                contentLayout.addView(paragraph, marginParams(0, dp(11)));
            } else if ("figure".equals(tag)) {
                Matcher imageMatcher = IMG_PATTERN.matcher(inner);
                if (imageMatcher.find()) {
                    String source = getAttribute(imageMatcher.group(1), "src");
                    String alt = getAttribute(imageMatcher.group(1), "alt");
                    LinearLayout figure = new LinearLayout(this);
                    figure.setOrientation(LinearLayout.VERTICAL);
                    figure.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Example: on a 1080 px wide screen at density 3, 1080 - dp(54) = 1080 - 162 =
                    // 918, which is below dp(680) = 2040, so images get 918 px.
                    int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(54), dp(680));
                    boolean added = addImage(figure, source, maxWidth, false);
                    Matcher captionMatcher = CAPTION_PATTERN.matcher(inner);
                    // A figcaption wins over the image's alt text; when neither exists the caption
                    // is empty and no caption view is added.
                    String caption = captionMatcher.find()
                            ? HtmlSectionParser.stripHtml(captionMatcher.group(1))
                            : alt;
                    // The text placeholder appears only when the image failed to load and alt text
                    // exists; a failed image with no alt leaves just the caption, if any.
                    if (!added && !TextUtils.isEmpty(alt)) {
                        TextView missing = createTextView(14, COLOR_TEXT_SECONDARY, Typeface.NORMAL,
                                Helpers.concat("Иллюстрация: ", alt));
                        missing.setGravity(Gravity.CENTER);
                        missing.setPadding(dp(10), dp(18), dp(10), dp(18));
                        missing.setBackground(createBoxDrawable(COLOR_LIGHT));
                        figure.addView(missing, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    if (!TextUtils.isEmpty(caption)) {
                        TextView captionView = createTextView(14, COLOR_TEXT_SECONDARY,
                                Typeface.NORMAL, caption);
                        captionView.setGravity(Gravity.CENTER);
                        captionView.setPadding(dp(6), dp(7), dp(6), 0);
                        // Plain-text views are highlighted by copying their text into a span
                        // builder, since createTextView only sets a String.
                        SpannableStringBuilder highlighted =
                                new SpannableStringBuilder(captionView.getText());
                        highlightMatches(highlighted);
                        captionView.setText(highlighted);
                        figure.addView(captionView, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    contentLayout.addView(figure, marginParams(dp(9), dp(15)));
                }
            } else if ("ul".equals(tag) || "ol".equals(tag)) {
                boolean ordered = "ol".equals(tag);
                boolean checklist = attributes.contains("checklist");
                Matcher itemMatcher = LI_PATTERN.matcher(inner);
                int itemNumber = 1;
                while (itemMatcher.find()) {
                    LinearLayout item = new LinearLayout(this);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setGravity(Gravity.TOP);
                    // A checklist class takes priority: it shows a box marker even in an ordered
                    // list, where it still sits on the filled oval. Otherwise ordered lists show
                    // the number and unordered lists a bullet.
                    TextView marker = createTextView(ordered ? 14 : 18, COLOR_PRIMARY, Typeface.BOLD,
                            checklist ? "☐" : (ordered ? String.valueOf(itemNumber) : "•"));
                    marker.setGravity(Gravity.CENTER);
                    if (ordered) {
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setShape(GradientDrawable.OVAL);
                        drawable.setColor(COLOR_PRIMARY);
                        marker.setTextColor(Color.WHITE);
                        marker.setBackground(drawable);
                    }
                    item.addView(marker, new LinearLayout.LayoutParams(dp(29), dp(29)));
                    TextView text = createTextView(16, COLOR_TEXT, Typeface.NORMAL, "");
                    text.setLineSpacing(0, 1.1f);
                    setHtmlText(text, itemMatcher.group(1));
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    textParams.leftMargin = dp(10);
                    item.addView(text, textParams);
                    contentLayout.addView(item, marginParams(0, dp(8)));
                    itemNumber++;
                }
                contentLayout.addView(new View(this), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
            } else if ("aside".equals(tag)) {
                // The warning test comes first, so an aside whose attributes contain both
                // "warning" and "tip" gets warning colors. Any other aside gets the neutral panel
                // colors.
                final int background;
                final int accent;
                if (attributes.contains("warning")) {
                    background = COLOR_WARNING_BG;
                    accent = Color.rgb(165, 40, 35);
                } else if (attributes.contains("tip")) {
                    background = COLOR_TIP_BG;
                    accent = Color.rgb(155, 106, 0);
                } else {
                    background = COLOR_PANEL;
                    accent = COLOR_PRIMARY;
                }
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.HORIZONTAL);
                box.setBackgroundColor(background);
                View stripe = new View(this);
                stripe.setBackgroundColor(accent);
                box.addView(stripe, new LinearLayout.LayoutParams(dp(5),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                LinearLayout text = new LinearLayout(this);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPadding(dp(12), dp(11), dp(12), dp(11));
                // The first strong element, with tags stripped, becomes a bold lead line above the
                // body.
                Matcher strong = STRONG_PATTERN.matcher(inner);
                if (strong.find()) {
                    TextView lead = createTextView(15, COLOR_TEXT, Typeface.BOLD,
                            HtmlSectionParser.stripHtml(strong.group(1)));
                    SpannableStringBuilder highlighted = new SpannableStringBuilder(lead.getText());
                    highlightMatches(highlighted);
                    lead.setText(highlighted);
                    text.addView(lead);
                }
                // The same first strong element is cut from the body HTML so its text isn't shown
                // twice; when there is none, replaceFirst leaves the body unchanged.
                String remainder = STRONG_PATTERN.matcher(inner).replaceFirst("");
                TextView body = createTextView(15, COLOR_TEXT, Typeface.NORMAL, "");
                body.setLineSpacing(0, 1.1f);
                setHtmlText(body, remainder);
                text.addView(body, marginParams(dp(3), 0));
                box.addView(text, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                contentLayout.addView(box, marginParams(dp(7), dp(13)));
            } else if ("div".equals(tag) && attributes.contains("table-wrap")) {
                // Column labels come only from the first row inside thead; tables without a thead
                // get unlabelled cells.
                ArrayList headers = new ArrayList();
                Matcher thead = HEAD_PATTERN.matcher(inner);
                if (thead.find()) {
                    Matcher headerRow = ROW_PATTERN.matcher(thead.group(1));
                    if (headerRow.find()) {
                        Matcher cells = CELL_PATTERN.matcher(headerRow.group(1));
                        while (cells.find()) {
                            headers.add(cells.group(2));
                        }
                    }
                }
                Matcher body = BODY_PATTERN.matcher(inner);
                // Rows are read from tbody when one exists, otherwise from every tr in the
                // wrapper.
                String rows = body.find() ? body.group(1) : inner;
                Matcher rowMatcher = ROW_PATTERN.matcher(rows);
                while (rowMatcher.find()) {
                    ArrayList cells = new ArrayList();
                    Matcher cellMatcher = CELL_PATTERN.matcher(rowMatcher.group(1));
                    while (cellMatcher.find()) {
                        cells.add(cellMatcher.group(2));
                    }
                    // Rows with no th or td cells are dropped so empty cards are not drawn.
                    if (cells.isEmpty()) {
                        continue;
                    }
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(dp(11), dp(9), dp(11), dp(9));
                    row.setBackground(createBoxDrawable(COLOR_LIGHT));
                    for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
                        String cellHtml = (String) cells.get(columnIndex);
                        Matcher cellImage = IMG_PATTERN.matcher(cellHtml);
                        // Only the first image in a cell is shown, as a centered thumbnail at most
                        // dp(54) wide, placed above the cell's text.
                        if (cellImage.find()) {
                            addImage(row, getAttribute(cellImage.group(1), "src"), dp(54), true);
                        }
                        // A cell whose text is empty after stripping tags adds no label or value,
                        // though its image, if any, was already added.
                        if (HtmlSectionParser.stripHtml(cellHtml).length() == 0) {
                            continue;
                        }
                        // A label is added only when a header exists at the same column index and
                        // is non-empty after stripping; extra cells beyond the headers show
                        // without labels.
                        if (columnIndex < headers.size()) {
                            String label = HtmlSectionParser.stripHtml((String) headers.get(columnIndex));
                            if (!TextUtils.isEmpty(label)) {
                                TextView labelView = createTextView(12, COLOR_TEXT_SECONDARY,
                                        Typeface.BOLD, label);
                                // The first label sits flush at the card's top; later labels get
                                // dp(7) above to separate them from the previous value.
                                labelView.setPadding(0, columnIndex == 0 ? 0 : dp(7), 0, dp(1));
                                SpannableStringBuilder highlighted =
                                        new SpannableStringBuilder(labelView.getText());
                                highlightMatches(highlighted);
                                labelView.setText(highlighted);
                                row.addView(labelView);
                            }
                        }
                        TextView value = createTextView(15, COLOR_TEXT, Typeface.NORMAL, "");
                        setHtmlText(value, cellHtml);
                        row.addView(value);
                    }
                    contentLayout.addView(row, marginParams(0, dp(7)));
                }
                contentLayout.addView(new View(this), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(7)));
            }
        }

        // The navigation bar is built after the blocks and after currentChapter is set, so its
        // enabled states reflect the chapter just shown.
        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setGravity(Gravity.CENTER);
        navigation.setPadding(0, dp(18), 0, 0);
        TextView previous = createNavButton("‹ Назад");
        // Disabled buttons are also dimmed to 35% opacity. With 5 chapters, chapter 0 has
        // "previous" off and chapter 4 has "next" off, since 4+1 < 5 is false.
        previous.setEnabled(currentChapter > 0);
        previous.setAlpha(currentChapter > 0 ? 1.0f : 0.35f);
        previous.setOnClickListener(new GuideButtonListener(this, 5));
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        previousParams.leftMargin = 0;
        navigation.addView(previous, previousParams);
        TextView all = createNavButton("Оглавление");
        all.setOnClickListener(new GuideButtonListener(this, 6));
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        allParams.leftMargin = dp(6);
        navigation.addView(all, allParams);
        TextView following = createNavButton("Далее ›");
        following.setEnabled(currentChapter + 1 < chapters.size());
        following.setAlpha(currentChapter + 1 < chapters.size() ? 1.0f : 0.35f);
        following.setOnClickListener(new GuideButtonListener(this, 7));
        LinearLayout.LayoutParams followingParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        followingParams.leftMargin = dp(6);
        navigation.addView(following, followingParams);
        contentLayout.addView(navigation, marginParams(0, 0));

        if (scrollView != null) {
            scrollView.post(new UiRunnable(this, initialScrollY, 2));
        }
        updateMatchCounter();
    }

    /**
     * Loads user-guide/<relativePath> from assets with two passes: a bounds-only decode, then a
     * power-of-two subsampled decode. The result is added to target and kept in loadedBitmaps.
     * Returns false without adding a view when the path is empty, the asset can't be opened or
     * decoding yields no bitmap.
     */
    public final boolean addImage(LinearLayout target, String relativePath, int maxWidth, boolean centered) {
        if (TextUtils.isEmpty(relativePath)) {
            return false;
        }
        String assetPath = Helpers.concat("user-guide/", relativePath);
        // inJustDecodeBounds fills only outWidth and outHeight, so the full image is not allocated
        // just to pick a sample size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException error) {
            return false;
        }
        int targetWidth = Math.max(dp(48), maxWidth);
        int sampleSize = 1;
        // The sample size doubles while the next halving would still be at least the target width.
        // Example: a 2000 px image with target 600 gives 2000/2 = 1000, so size 2; then 2000/4 =
        // 500 is below 600, so decoding uses 2 and yields about 1000 px. Widths below the dp(48)
        // floor never enter the loop.
        while (bounds.outWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream input = getAssets().open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException error) {
            bitmap = null;
        }
        if (bitmap == null) {
            return false;
        }
        // Registering the bitmap here lets the next page rebuild or onDestroy recycle it.
        loadedBitmaps.add(bitmap);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(relativePath);
        if (!centered) {
            imageView.setPadding(dp(1), dp(1), dp(1), dp(1));
            imageView.setBackground(createBoxDrawable(Color.WHITE));
        }
        // Centered images are never wider than maxWidth or their own decoded width. Framed images
        // fill the parent's width and keep their aspect through adjustViewBounds.
        int width = centered
                ? Math.min(maxWidth, bitmap.getWidth())
                : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (centered) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        target.addView(imageView, params);
        return true;
    }

    /**
     * Reads the whole guide asset into memory in 8 KiB chunks and decodes it as UTF-8.
     */
    public final String readIndexHtml() throws IOException {
        InputStream input = getAssets().open("user-guide/index.html");
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            // The asset stream is closed in finally, so it is released even when reading or
            // decoding throws.
            input.close();
        }
    }

    /**
     * Converts an HTML fragment into styled text on target. Image tags are dropped first because
     * images are rendered as separate views. Leading and trailing whitespace, including the line
     * breaks that legacy mode adds around blocks, is trimmed one character at a time so existing
     * spans are kept. Search hits are then highlighted.
     */
    public final void setHtmlText(TextView target, String html) {
        // A null fragment is treated as empty text rather than passed to the parser.
        String cleaned = html == null ? "" : IMG_PATTERN.matcher(html).replaceAll("");
        Spanned source = Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder text = new SpannableStringBuilder(source);
        while (text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
            text.delete(0, 1);
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.delete(text.length() - 1, text.length());
        }
        highlightMatches(text);
        target.setText(text);
    }

    /**
     * Returns the raw field text, untrimmed; every caller trims it before use.
     */
    public final String getQuery() {
        return searchField == null ? "" : searchField.getText().toString();
    }

    /**
     * Moves to the next or previous chapter that contains the query, wrapping around at both ends.
     * With an empty query it prompts in the counter, focuses the field and asks for the soft
     * keyboard instead.
     */
    public final void stepToMatch(boolean forward) {
        if (getQuery().trim().length() == 0) {
            if (matchCounter != null) {
                matchCounter.setText("Введите текст");
            }
            searchField.requestFocus();
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
            return;
        }
        // Matches are recomputed on every step, so the list reflects the current query even if it
        // changed since the last search.
        updateMatches();
        if (matchIndices.isEmpty()) {
            return;
        }
        // Example with matches [1, 4, 7]: from chapter 4 (position 1), forward goes to 7 and back
        // goes to 1. From 7, forward wraps to (2+1)%3 = 0, so chapter 1. From the contents page or
        // a non-matching chapter, forward opens 1 and back opens 7.
        int position = matchIndices.indexOf(currentChapter);
        if (position < 0) {
            position = forward ? 0 : matchIndices.size() - 1;
        } else if (forward) {
            position = (position + 1) % matchIndices.size();
        } else {
            position = (position - 1 + matchIndices.size()) % matchIndices.size();
        }
        showChapter(((Integer) matchIndices.get(position)).intValue(), 0);
    }

    /**
     * Rebuilds matchIndices by testing each chapter's searchText with contains() against the
     * query, trimmed and lowercased in the default locale. An empty query leaves the list empty;
     * the counter is refreshed in every case.
     */
    public final void updateMatches() {
        matchIndices.clear();
        String query = getQuery().trim().toLowerCase(Locale.getDefault());
        if (query.length() > 0) {
            for (int index = 0; index < chapters.size(); index++) {
                if (((MapRecord) chapters.get(index)).searchText.contains(query)) {
                    matchIndices.add(Integer.valueOf(index));
                }
            }
        }
        updateMatchCounter();
    }

    /**
     * Shows nothing for an empty query and "0" when nothing matches. Otherwise it shows
     * "position/total" when the open chapter is a match, for example "2/3" on the second of three,
     * or just the total, such as "3", on the contents page or a non-matching chapter.
     */
    public final void updateMatchCounter() {
        if (matchCounter == null) {
            return;
        }
        if (getQuery().trim().length() == 0) {
            matchCounter.setText("");
            return;
        }
        if (matchIndices.isEmpty()) {
            matchCounter.setText("0");
            return;
        }
        int position = matchIndices.indexOf(currentChapter);
        matchCounter.setText(position < 0
                ? String.valueOf(matchIndices.size())
                : (position + 1) + "/" + matchIndices.size());
    }

    /**
     * Adds a background span over every non-overlapping, case-insensitive occurrence of the
     * trimmed query. Positions are found in a lowercased copy and the spans are applied to the
     * original builder.
     */
    public final void highlightMatches(SpannableStringBuilder text) {
        String query = getQuery().trim().toLowerCase(Locale.getDefault());
        if (query.length() == 0 || text.length() == 0) {
            return;
        }
        String lower = text.toString().toLowerCase(Locale.getDefault());
        int start = 0;
        // The search resumes after each hit, so query "aa" in "aaaa" marks offsets 0 and 2 only.
        while ((start = lower.indexOf(query, start)) >= 0) {
            text.setSpan(new BackgroundColorSpan(COLOR_HIGHLIGHT), start,
                    start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start += query.length();
        }
    }

    /**
     * Recycles every not-yet-recycled bitmap from the current page and empties the list. Callers
     * remove the views that show these bitmaps first.
     */
    public final void recycleBitmaps() {
        for (int index = 0, count = loadedBitmaps.size(); index < count; index++) {
            Bitmap bitmap = (Bitmap) loadedBitmaps.get(index);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        loadedBitmaps.clear();
    }

    /**
     * The size is given in scaled pixels, so it follows the user's font-size setting; style is
     * applied to the default typeface, for example Typeface.BOLD.
     */
    public final TextView createTextView(int sp, int color, int style, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    /**
     * Square-looking search-bar button with the panel fill and border. The description is what
     * accessibility services read, since the visible text is only a symbol.
     */
    public final TextView createIconButton(String text, String description) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(20.0f);
        view.setTextColor(COLOR_TEXT);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(createBoxDrawable(COLOR_PANEL));
        return view;
    }

    /**
     * Equal-weight text button used in the chapter navigation bar.
     */
    public final TextView createNavButton(String text) {
        TextView view = createTextView(15, COLOR_TEXT, Typeface.BOLD, text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(11), dp(8), dp(11));
        view.setBackground(createBoxDrawable(COLOR_LIGHT));
        return view;
    }

    /**
     * Full-width, wrap-height params with only vertical margins. Margins are raw pixels, so
     * callers pass dp() results.
     */
    public static LinearLayout.LayoutParams marginParams(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Rounded box with a 5 dp corner radius and a 1 dp COLOR_BORDER outline around the given fill;
     * each call returns a new drawable, so views never share one.
     */
    public final GradientDrawable createBoxDrawable(int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(5));
        drawable.setStroke(dp(1), COLOR_BORDER);
        return drawable;
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.75, dp(48) is 132.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the value of the first attribute whose name equals name, ignoring case, or "" when
     * it is absent or attributes is null. Example: for `src="images/a.png" alt="Map"`, asking for
     * "ALT" returns "Map".
     */
    public static String getAttribute(String attributes, String name) {
        String safeAttributes = attributes == null ? "" : attributes;
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(safeAttributes);
        while (matcher.find()) {
            if (name.equalsIgnoreCase(matcher.group(1))) {
                return matcher.group(2);
            }
        }
        return "";
    }

    /**
     * Bundle keys for the saved query, scroll offset, chapter index and contents flag; onCreate
     * reads back the same four keys.
     */
    private static final String STATE_QUERY = "user_guide.query";
    private static final String STATE_SCROLL_Y = "user_guide.scroll_y";
    private static final String STATE_CHAPTER = "user_guide.chapter";
    private static final String STATE_CONTENTS = "user_guide.contents";

}

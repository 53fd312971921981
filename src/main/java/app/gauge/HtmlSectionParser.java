/*
 * Splits an HTML guide into titled sections and reduces markup to plain text. parseSections walks
 * each section element and takes its first h2 as the title. It takes a chapter-number div, or a
 * numbered fallback, as the label, and builds a lowercased plain-text copy of title plus body for
 * searching. stripHtml does the text reduction for all three.
 */
package app.gauge;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlSectionParser {
    /**
     * Every tag pattern uses (?is), so tags match in any letter case and .*? can span lines. The
     * lazy body also means a nested section ends at the first closing section tag.
     */
    public static final Pattern SECTION_PATTERN = Pattern.compile("(?is)<section\\s+id=\"([^\"]+)\"[^>]*>(.*?)</section>");
    public static final Pattern HEADING_PATTERN = Pattern.compile("(?is)<h2[^>]*>(.*?)</h2>");
    public static final Pattern CHAPTER_NUMBER_PATTERN = Pattern.compile("(?is)<div[^>]*class=\"[^\"]*chapter-number[^\"]*\"[^>]*>(.*?)</div>");
    public static final Pattern IMAGE_ALT_PATTERN = Pattern.compile("(?is)<img\\s+[^>]*alt=\"([^\"]*)\"[^>]*>");
    public static final Pattern STYLE_SCRIPT_PATTERN = Pattern.compile("(?is)<(style|script)[^>]*>.*?</\\1>");
    public static final Pattern TAG_PATTERN = Pattern.compile("(?is)<[^>]+>");
    public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    public static List parseSections(String html) {
        // Empty input short-circuits to the shared immutable empty list.
        if (html.length() == 0) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<MapRecord> sections = new ArrayList<>();
        Matcher sectionMatcher = SECTION_PATTERN.matcher(html);
        // The ordinal counts only kept sections, so a skipped untitled section uses up no number.
        // Sections titled A, untitled, B get fallback labels built from 1 and 2.
        int chapterOrdinal = 1;
        while (sectionMatcher.find()) {
            sectionMatcher.group(1);
            String sectionBody = sectionMatcher.group(2);
            String title = "";
            Matcher headingMatcher = HEADING_PATTERN.matcher(sectionBody);
            if (headingMatcher.find()) {
                title = stripHtml(headingMatcher.group(1));
            }
            // Sections whose heading is missing, or strips to nothing, are dropped.
            if (title.length() != 0) {
                String chapterTitle = "";
                Matcher chapterMatcher = CHAPTER_NUMBER_PATTERN.matcher(sectionBody);
                if (chapterMatcher.find()) {
                    chapterTitle = stripHtml(chapterMatcher.group(1));
                }
                if (chapterTitle.length() == 0) {
                    chapterTitle = Helpers.appendInt(chapterOrdinal, "\u0420\u0430\u0437\u0434\u0435\u043b ");
                }
                // The body already contains the h2, so the title text appears twice. Lowercasing
                // uses the default locale, so queries must be lowercased the same way to match.
                String searchText = stripHtml(title + " " + sectionBody).toLowerCase(Locale.getDefault());
                sections.add(new MapRecord(chapterTitle, title, sectionBody, searchText));
                chapterOrdinal++;
            }
        }
        return Collections.unmodifiableList(sections);
    }

    /**
     * Order matters. Image alt text is lifted out before tags are erased, and style or script
     * blocks go whole before the generic tag pattern would leave their contents behind. For
     * example, <b>A</b>&amp;<img alt="x"> becomes " A &amp; x ", then "A & x".
     */
    public static String stripHtml(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        String result = IMAGE_ALT_PATTERN.matcher(value).replaceAll(" $1 ");
        String result2 = STYLE_SCRIPT_PATTERN.matcher(result).replaceAll(" ");
        String result3 = TAG_PATTERN.matcher(result2).replaceAll(" ");
        // Only these entities are decoded, and in this fixed order, so a doubly escaped &amp;lt;
        // ends as "<".
        String result4 = result3.replace("&nbsp;", " ").replace("&#160;", " ").replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">");
        return WHITESPACE_PATTERN.matcher(result4).replaceAll(" ").trim();
    }
}

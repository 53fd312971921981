/*
 * Reads the bundled offline user guide from the app's assets and checks that HtmlSectionParser
 * splits it into eight chapter records. Each record carries a title, a heading, lowercased plain
 * search text and a body that keeps its HTML markup.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlSectionParserTest {

    @Test
    public void offlineGuideAssetIsReadIntoChapters() throws Exception {
        String html;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("user-guide/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // parseSections returns an untyped list, so each entry is cast to MapRecord below.
        List<?> chapters = HtmlSectionParser.parseSections(html);
        assertEquals(8, chapters.size());
        MapRecord first = (MapRecord) chapters.get(0);
        assertEquals("Глава 1", first.title);
        assertEquals("Первый запуск", first.heading);
        MapRecord alarms = (MapRecord) chapters.get(4);
        assertEquals("Якорная стоянка и тревоги", alarms.heading);
        // The search text is the chapter's plain lowercased text, so a query finds it without markup.
        assertTrue(alarms.searchText, alarms.searchText.contains("радиус якорной стоянки от 10 до 5000 м"));
        // Unlike searchText, the body keeps the chapter's markup, including its warning asides.
        assertTrue(alarms.body.contains("<aside class=\"warning\">"));
    }
}

package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.actions.NewsFeed;

/**
 * Runs against the storm-warning stand-in (stubs/storm-feed/start.sh, which maps www.primgidromet.ru to it),
 * with its trust store passed as javax.net.ssl.trustStore.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {

    @Test
    public void stormWarningsAreLoadedNewestFirstAndReadAsText() throws Exception {
        NewsFeed feed = OverlayManager.fetchDetail();
        List<?> items = (List<?>) feed.items;
        // Only the posts that match the search; the fog warning and the weekly review are left out.
        assertEquals(3, items.size());
        NewsItem newest = (NewsItem) items.get(0);
        assertEquals("Штормовое предупреждение на 15 декабря", newest.title);
        assertEquals(OverlayManager.parseDate("2026-12-14T22:40:00"), newest.publishedAtMs);
        assertEquals(OverlayManager.parseDate("2026-12-14T23:05:00"), newest.modifiedAtMs);
        assertEquals("https://www.primgidromet.ru/shtormovoe-preduprezhdenie-15-dekabrya/", newest.url);
        assertTrue(newest.summary, newest.summary.startsWith("В заливе Петра Великого"));
        // Paragraphs stay apart in the body and the markup is gone.
        assertTrue(newest.details, newest.details.contains("3,5 м.\n\nСудам") && !newest.details.contains("<p>"));
        assertEquals("Штормовое предупреждение в Японском море", ((NewsItem) items.get(2)).title);
    }
}

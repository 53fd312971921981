/*
 * Holds one post's publish and modify times in milliseconds, plus its title, summary, details and
 * link, all trimmed at construction. The title is trimmed directly, so it must not be null; the
 * other three strings go through NewsFeed.trimOrEmpty.
 */
package app.weather;

import app.actions.NewsFeed;

public final class NewsItem {
    public final long publishedAtMs;
    public final long modifiedAtMs;
    public final String title;
    public final String summary;
    public final String details;
    public final String url;
    public NewsItem(
            long publishedAtMs,
            long modifiedAtMs,
            String title,
            String summary,
            String details,
            String url
    ) {
        this.publishedAtMs = publishedAtMs;
        this.modifiedAtMs = modifiedAtMs;
        this.title = title.trim();
        this.summary = NewsFeed.trimOrEmpty(summary);
        this.details = NewsFeed.trimOrEmpty(details);
        this.url = NewsFeed.trimOrEmpty(url);
    }
}

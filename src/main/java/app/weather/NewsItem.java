package app.weather;

import app.actions.NewsFeed;

public final class NewsItem {
    public final long publishedMs;
    public final long modifiedMs;
    public final String title;
    public final String summary;
    public final String body;
    public final String url;
    public NewsItem(
            long publishedMs,
            long modifiedMs,
            String title,
            String summary,
            String body,
            String url
    ) {
        this.publishedMs = publishedMs;
        this.modifiedMs = modifiedMs;
        // title is trimmed directly, so a null title throws NullPointerException. The other text
        // fields go through trimOrEmpty.
        this.title = title.trim();
        this.summary = NewsFeed.trimOrEmpty(summary);
        this.body = NewsFeed.trimOrEmpty(body);
        this.url = NewsFeed.trimOrEmpty(url);
    }
}

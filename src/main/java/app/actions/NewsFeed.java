/*
 * Holds a fetch time and a list of news items and converts them to and from JSON. fromJson rejects
 * objects without a positive retrievedAtMs and skips entries that are not objects or have neither
 * a title nor a URL. toJson writes the same keys back, so its output can be read again by
 * fromJson.
 */
package app.actions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.weather.NewsItem;
import ru.lordevio.navigation.MainActivity;

public final class NewsFeed {
    public final long retrievedAtMs;
    public final Object items;

    /**
     * Maps null to an empty string, so callers can test the length without a null check.
     */
    public static String trimOrEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str.trim();
    }

    public static NewsFeed fromJson(JSONObject jSONObject) {
        NewsItem newsItem;
        // A missing, zero or negative retrievedAtMs makes the whole feed invalid and returns null,
        // even when items are present.
        if (jSONObject == null || jSONObject.optLong("retrievedAtMs", 0) <= 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        JSONArray optJSONArray = jSONObject.optJSONArray("items");
        // A missing or non-array items value gives a feed with an empty list.
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); i++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject == null) {
                    newsItem = null;
                } else {
                    String trimOrEmpty = trimOrEmpty(optJSONObject.optString("title", ""));
                    String trimOrEmpty2 = trimOrEmpty(optJSONObject.optString("url", ""));
                    // An entry needs a title or a URL after trimming. One with a URL and an empty
                    // title is kept.
                    if (trimOrEmpty.length() == 0 && trimOrEmpty2.length() == 0) {
                        newsItem = null;
                    } else {
                        // Only the title and URL are trimmed. Summary and details are stored as
                        // read, and missing timestamps default to 0.
                        newsItem = new NewsItem(optJSONObject.optLong("publishedAtMs", 0), optJSONObject.optLong("modifiedAtMs", 0), trimOrEmpty, optJSONObject.optString("summary", ""), optJSONObject.optString("details", ""), trimOrEmpty2);
                    }
                }
                if (newsItem != null) {
                    arrayList.add(newsItem);
                }
            }
        }
        return new NewsFeed(jSONObject.optLong("retrievedAtMs", 0), arrayList);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("retrievedAtMs", this.retrievedAtMs);
        JSONArray jSONArray = new JSONArray();
        // Null items are skipped. Title and URL are already trimmed, so reading the result back
        // gives the same values.
        for (NewsItem newsItem : (List<NewsItem>) this.items) {
            if (newsItem != null) {
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("publishedAtMs", newsItem.publishedAtMs);
                jSONObject2.put("modifiedAtMs", newsItem.modifiedAtMs);
                jSONObject2.put("title", newsItem.title);
                jSONObject2.put("summary", newsItem.summary);
                jSONObject2.put("details", newsItem.details);
                jSONObject2.put("url", newsItem.url);
                jSONArray.put(jSONObject2);
            }
        }
        jSONObject.put("items", jSONArray);
        return jSONObject;
    }

    public NewsFeed(long j, ArrayList arrayList) {
        this.retrievedAtMs = j;
        // retrievedAtMs is stored as given. The positive check exists only in fromJson.
        this.items = Helpers.unmodifiableCopy(arrayList);
    }

    public NewsFeed(MainActivity mainActivity, long j) {
        this.items = mainActivity;
        this.retrievedAtMs = j;
    }
}

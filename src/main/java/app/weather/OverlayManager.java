/*
 * Fetches weather for one location, for a route and for a wind grid, and also fetches official
 * warning posts and turns their HTML into plain-text items. requestForecasts is the shared gateway
 * for the weather fetches: it sends a location list with a request kind and rejects replies whose
 * provider or forecast count differs. Because of that check, fetchForecast, buildForecast and
 * fetchWindGrid can read forecasts by request position. Static helpers cover date parsing,
 * size-limited stream reading, HTML cleanup, truncation, error wording and atomic cache writes.
 */
package app.weather;

import android.content.Context;
import android.text.Html;
import android.util.AtomicFile;

import app.actions.Helpers;
import app.actions.NewsFeed;
import app.actions.ServiceTask;
import app.chart.cache.Label;
import app.commerce.fetch.DeviceEnroller;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lordevio.navigation.MainActivity;

public final class OverlayManager {
    /**
     * A 2 MiB cap (2 × 1024 × 1024 bytes), enforced by readText on every network body and cache
     * file it reads.
     */
    private static final int MAX_RESPONSE_BYTES = 2_097_152;
    /**
     * Character limits for a warning's summary and body. truncate keeps one character fewer and
     * appends an ellipsis, so an over-long summary ends as at most 799 characters plus the
     * ellipsis.
     */
    private static final int NEWS_SUMMARY_MAX_CHARACTERS = 800;
    private static final int NEWS_BODY_MAX_CHARACTERS = 8000;

    /**
     * The application context rather than the activity; it is handed to DeviceEnroller on each
     * forecast request.
     */
    public final Context appContext;
    public final File forecastCache;
    public final File cacheFile;
    public final File windCache;
    public final File detailStore;
    /**
     * Runs submitted tasks one at a time, in submission order, on a single background thread.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public final Object lock = new Object();

    public boolean forecastLoading;
    public boolean requestRunning;
    public boolean loading;
    public boolean windLoading;

    public OverlayManager(MainActivity activity) {
        appContext = activity.getApplicationContext();
        File directory = new File(
                activity.getFilesDir(),
                "weather-met-gateway-v1"
        );
        // A failed mkdirs is not reported here. writeCache creates the parent again before
        // each write.
        if (!directory.exists()) directory.mkdirs();
        // The four cache paths share the weather directory. The constructor creates only that
        // directory, not the files.
        forecastCache = new File(directory, "current.json");
        cacheFile = new File(directory, "route.json");
        windCache = new File(
                directory,
                "wind-region.json"
        );
        detailStore = new File(
                directory,
                "marine-warnings.json"
        );
    }

    /**
     * Requests up to ten posts, newest first, limited to a few fields, and turns each post into a
     * NewsItem. The HTTP exchange runs on the calling thread, so this must not be called on
     * Android's main thread.
     */
    public static NewsFeed fetchDetail()
            throws IOException, JSONException {
        String address =
                "https://www.primgidromet.ru/wp-json"
                        + "/wp/v2/posts?"
                        + "search=%D1%88%D1%82%D0%BE%D1%80%D0%BC%D0%BE%D0%B2%D0%BE%D0%B5%20"
                        + "%D0%BF%D1%80%D0%B5%D0%B4%D1%83%D0%BF%D1%80%D0%B5%D0%B6%D0%B4%D0%B5%D0%BD%D0%B8"
                        + "%D0%B5&per_page=10&orderby=date&order=desc&"
                        + "_fields=date_gmt,modified_gmt,link,title,excerpt,content";
        // Starts as null so that the finally block skips disconnect when openConnection itself
        // throws.
        HttpURLConnection connection = null;
        Label response;
        try {
            connection = (HttpURLConnection)
                    new URL(address).openConnection();
            // Allows 12 s to connect and 18 s between reads; a timeout surfaces as an IOException.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty(
                    "Accept",
                    "application/json"
            );
            connection.setRequestProperty(
                    "User-Agent",
                    "Navigator/1.0 (Android; +https://navigator.example)"
            );
            int code = connection.getResponseCode();
            String lastModified =
                    connection.getHeaderField("Last-Modified");
            if (lastModified == null) lastModified = "";
            long expiresAt = connection.getExpiration();
            if (expiresAt <= 0) {
                // Fall back to half an hour when the server sends no expiry.
                expiresAt = System.currentTimeMillis() + 1_800_000L;
            }
            // A 304 response carries no body, so the text stays empty. Like every non-200 code, it
            // is then rejected below.
            if (code == 304) {
                response = new Label(code, expiresAt, "", lastModified);
            } else {
                // Codes 200 to 399 read the normal stream; other codes read the error stream,
                // which can be null and then yields empty text.
                InputStream input = code >= 200 && code < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                String text = input == null ? "" : readText(input);
                response = new Label(code, expiresAt, text, lastModified);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (response.code != 200) {
            throw new IOException(
                    "Примгидромет вернул HTTP "
                            + response.code
            );
        }

        // The body must be a top-level JSON array, or JSONException is thrown.
        JSONArray posts = new JSONArray(response.text);
        ArrayList items =
                new ArrayList<>();
        for (int index = 0; index < posts.length(); index++) {
            JSONObject post =
                    posts.optJSONObject(index);
            // Entries that are not objects are skipped rather than failing the whole list.
            if (post == null) continue;

            long publishedMs = parseDate(
                    post.optString("date_gmt", "")
            );
            long modifiedMs = parseDate(
                    post.optString("modified_gmt", "")
            );
            // Title and excerpt are flattened to one line, while content keeps its paragraph
            // breaks.
            String title = htmlToText(
                    post.optJSONObject("title"),
                    false
            );
            String summary = htmlToText(
                    post.optJSONObject("excerpt"),
                    false
            );
            String body = htmlToText(
                    post.optJSONObject("content"),
                    true
            );
            String url = post.optString(
                    "link",
                    ""
            ).trim();
            // A post is dropped only when both its title and body are empty. An empty title on its
            // own is replaced by a fixed default title.
            if (title.length() == 0
                    && body.length() == 0) continue;
            items.add(
                    new NewsItem(
                            publishedMs,
                            modifiedMs,
                            title.length() == 0
                                    ? "Официальное сообщение"
                                    : title,
                            truncate(
                                    NEWS_SUMMARY_MAX_CHARACTERS,
                                    summary
                            ),
                            truncate(
                                    NEWS_BODY_MAX_CHARACTERS,
                                    body
                            ),
                            url
                    )
            );
        }
        // The feed is stamped with the fetch time and keeps the server's order.
        return new NewsFeed(
                System.currentTimeMillis(),
                items
        );
    }

    /**
     * Builds the latitude/longitude object that every forecast request uses. org.json's put
     * rejects NaN or infinite coordinates with JSONException.
     */
    public static JSONObject locationToJson(
            LatLng location
    ) throws JSONException {
        return new JSONObject()
                .put("latitude", location.lat)
                .put("longitude", location.lng);
    }

    /**
     * Tries each pattern in order, non-lenient and in UTC, and returns the first result in epoch
     * milliseconds, so patterns without a zone are read as UTC. Null, empty or unmatched text
     * gives 0. parse needs only a leading match, so any text after the pattern is ignored. Each
     * call creates its own formatters, so no SimpleDateFormat is shared between calls.
     */
    public static long parseDate(String text) {
        String[] patterns = new String[]{
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS"
        };
        if (text == null || text.length() == 0) return 0;
        for (String pattern : patterns) {
            SimpleDateFormat format =
                    new SimpleDateFormat(
                            pattern,
                            Locale.US
                    );
            format.setLenient(false);
            format.setTimeZone(
                    TimeZone.getTimeZone("UTC")
            );
            try {
                Date parsed = format.parse(text);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /**
     * Returns null when the file is null, missing or not a regular file. Otherwise the content
     * must be a single JSON object, and it is subject to the readText size cap.
     */
    public static JSONObject readJsonFile(File file)
            throws IOException, JSONException {
        if (file == null || !file.isFile()) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            return new JSONObject(readText(input));
        }
    }

    /**
     * Consumes and closes the given stream. The running total is checked after each read and
     * before that chunk is written, so a body of exactly 2,097,152 bytes passes and one more byte
     * throws. Bytes are always decoded as UTF-8, and invalid sequences become replacement
     * characters.
     */
    public static String readText(InputStream input)
            throws IOException {
        try (
                InputStream source = input;
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int total = 0;
            while (true) {
                int count = source.read(buffer);
                if (count < 0) break;
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException(
                            "Слишком большой ответ погоды"
                    );
                }
                output.write(buffer, 0, count);
            }
            return new String(
                    output.toByteArray(),
                    StandardCharsets.UTF_8
            );
        }
    }

    /**
     * Turns an exception into user-facing text. A null or blank message gives a generic failure
     * text, and messages from certificate-path validation give a fixed secure-connection message.
     * Any other message is returned trimmed.
     */
    public static String describeError(Exception error) {
        String value = error.getMessage();
        if (value == null || value.trim().length() == 0) {
            return "Не удалось получить данные";
        }
        value = value.trim();
        if (value.contains("Trust anchor")
                || value.contains("CertPathValidator")) {
            return "Не удалось проверить защищённое соединение"
                    + " с источником";
        }
        return value;
    }

    /**
     * Reads the "rendered" string of a title, excerpt or content object and converts it with
     * Html.fromHtml in legacy mode. Non-breaking spaces become spaces and carriage returns are
     * dropped. Single-line mode then collapses every whitespace run to one space.
     */
    public static String htmlToText(
            JSONObject rendered,
            boolean multiline
    ) {
        String html = rendered == null
                ? ""
                : rendered.optString("rendered", "");
        if (html.length() == 0) return "";
        String value = Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_LEGACY
        ).toString();
        value = value.replace('\u00a0', ' ')
                .replace("\r", "");
        if (!multiline) {
            return value.replaceAll(
                    "\\s+",
                    " "
            ).trim();
        }
        // Multiline mode strips spaces and tabs next to line breaks, then caps blank runs at one
        // empty line. For "a  \n\n\n\n  b", the first two steps give "a\n\n\n\nb" and the last
        // step gives "a\n\nb".
        value = value.replaceAll(
                "[ \\t]+\\n",
                "\n"
        );
        value = value.replaceAll(
                "\\n[ \\t]+",
                "\n"
        );
        return value.replaceAll(
                "\\n{3,}",
                "\n\n"
        ).trim();
    }

    /**
     * Null yields an empty string, and text within the limit is returned trimmed. Longer text
     * keeps its first maximum − 1 characters, trimmed again, and gains a one-character ellipsis:
     * 1000 characters with maximum 800 become at most 799 plus the ellipsis. Math.max keeps at
     * least one character when maximum is 1 or less.
     */
    public static String truncate(
            int maximum,
            String value
    ) {
        if (value == null) return "";
        value = value.trim();
        if (value.length() <= maximum) return value;
        return Helpers.appendTwo(
                new StringBuilder(),
                value.substring(
                        0,
                        Math.max(1, maximum - 1)
                ).trim(),
                "…"
        );
    }

    /**
     * Returns NaN, not 0, when the object is null, the key is absent or the value isn't numeric,
     * so missing wind fields stay distinguishable from real zero values.
     */
    public static double optNaNDouble(
            JSONObject json,
            String name
    ) {
        return json == null || !json.has(name)
                ? Double.NaN
                : json.optDouble(
                name,
                Double.NaN
        );
    }
    /**
     * Writes through AtomicFile: bytes go to a separate file, are flushed and fsynced, and only
     * then does finishWrite commit them, so the target holds either the old content or the
     * complete new content. On IOException, failWrite discards the partial write and the error is
     * rethrown. If startWrite itself fails, output is null and there is nothing to discard.
     */
    public static void writeCache(
            File file,
            JSONObject value
    ) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        byte[] bytes = value.toString()
                .getBytes(StandardCharsets.UTF_8);
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(bytes);
            output.flush();
            output.getFD().sync();
            atomicFile.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Asks for the "current" kind at one location and parses the first forecast. A null parse
     * result, or any provider other than the expected one, raises IOException.
     */
    public final WeatherForecast fetchForecast(LatLng location)
            throws IOException, JSONException {
        WeatherForecast forecast = WeatherForecast.fromJson(
                requestForecasts(
                        new JSONArray().put(locationToJson(location)),
                        "current"
                ).getJSONArray("forecasts").getJSONObject(0)
        );
        if (forecast == null
                || !"MET Norway".equals(forecast.provider)) {
            throw new IOException("Нет данных прогноза");
        }
        return forecast;
    }

    /**
     * points must hold PathPoint objects, which are cast on each access. The first pass sends
     * their locations; the second pairs each point with forecasts[index].days, relying on
     * requestForecasts having checked that the counts match. The reply, extended with "points" and
     * "originalRoutePointCount", is what app.chart.WeatherForecast.fromJson parses.
     */
    public final app.chart.WeatherForecast buildForecast(
            ArrayList points,
            int originalPointCount
    ) throws IOException, JSONException {
        JSONArray locations = new JSONArray();
        for (int index = 0; index < points.size(); index++) {
            locations.put(locationToJson(
                    ((PathPoint) points.get(index)).location
            ));
        }
        JSONObject response = requestForecasts(locations, "daily");
        JSONArray forecasts = response.getJSONArray("forecasts");
        JSONArray routePoints = new JSONArray();
        for (int index = 0; index < points.size(); index++) {
            PathPoint point = (PathPoint) points.get(index);
            JSONObject json = locationToJson(point.location);
            json.put(
                    "distanceFromStartMeters",
                    point.distanceFromStartMeters
            );
            json.put(
                    "days",
                    forecasts.getJSONObject(index).getJSONArray("days")
            );
            routePoints.put(json);
        }
        response.put("points", routePoints);
        response.put("originalRoutePointCount", originalPointCount);
        app.chart.WeatherForecast forecast = app.chart.WeatherForecast.fromJson(response);
        if (forecast == null) {
            throw new IOException("Нет прогноза по маршруту");
        }
        return forecast;
    }

    /**
     * Locations, and so samples, are laid out row by row: index = row × columns + column, so with
     * 2 rows and 3 columns index 4 is row 1, column 1. The spacing divides by rows − 1 and columns
     * − 1, so a single row or column makes that fraction 0/0.0, which is NaN.
     */
    public final WindGrid fetchWindGrid(GridBounds region)
            throws IOException, JSONException {
        // Sample a rows x columns grid, north to south and west to east.
        JSONArray locations = new JSONArray();
        for (int row = 0; row < region.rows; row++) {
            for (int column = 0; column < region.columns; column++) {
                int clampedRow = Math.max(
                        0,
                        Math.min(region.rows - 1, row)
                );
                // Row 0 maps to maxY and the last row to minY; with 3 rows, row 1 sits halfway
                // between them.
                double latitude = GeoUtils.mercatorYToLat(
                        region.maxY
                                - (region.maxY - region.minY)
                                * clampedRow / (region.rows - 1.0)
                );
                int clampedColumn = Math.max(
                        0,
                        Math.min(region.columns - 1, column)
                );
                double longitude = GeoUtils.xToLng(
                        (region.maxX - region.minX)
                                * clampedColumn / (region.columns - 1.0)
                                + region.minX
                );
                // Latitude is clamped to ±90 only when it is finite; NaN is left as it is.
                if (Double.isFinite(latitude)) {
                    latitude = Math.max(-90.0, Math.min(90.0, latitude));
                }
                double wrappedLongitude = LatLng.wrapLongitude(longitude);
                JSONObject location = new JSONObject();
                location.put("latitude", latitude);
                location.put("longitude", wrappedLongitude);
                locations.put(location);
            }
        }
        JSONObject response = requestForecasts(locations, "wind");
        JSONArray forecasts = response.getJSONArray("forecasts");
        int count = locations.length();
        WindSample[] samples = new WindSample[count];
        // forecasts[index] answers locations[index], because requestForecasts has checked that the
        // counts are equal.
        for (int index = 0; index < count; index++) {
            JSONObject forecast = forecasts.getJSONObject(index);
            samples[index] = new WindSample(
                    optNaNDouble(forecast, "windSpeedMetersPerSecond"),
                    optNaNDouble(forecast, "windGustMetersPerSecond"),
                    optNaNDouble(forecast, "windFromDegrees")
            );
            // A single invalid sample fails the whole region, so a WindGrid never holds partial
            // data.
            if (!samples[index].isValid()) {
                throw new IOException("Нет данных ветра в регионе");
            }
        }
        // provider, attribution and both timestamps are required keys, and get* throws
        // JSONException when any of them is missing.
        return new WindGrid(
                response.getString("provider"),
                response.getString("attribution"),
                response.getLong("retrievedAtMs"),
                response.getLong("validAtMs"),
                region,
                samples
        );
    }

    /**
     * Each call builds a DeviceEnroller from the application context and runs a ServiceTask with
     * the locations and kind through withAccessToken, casting the result to JSONObject. The reply
     * is rejected unless its provider matches and it holds exactly one forecast per location. A
     * missing forecasts array throws JSONException.
     */
    public final JSONObject requestForecasts(
            JSONArray locations,
            String kind
    ) throws IOException, JSONException {
        DeviceEnroller client = new DeviceEnroller(appContext);
        JSONObject response = (JSONObject) client.withAccessToken(
                new ServiceTask(client, locations, kind, 5)
        );
        if (!"MET Norway".equals(response.optString("provider"))
                || response.getJSONArray("forecasts").length()
                != locations.length()) {
            throw new IOException("Неполный ответ сервера погоды");
        }
        return response;
    }
}

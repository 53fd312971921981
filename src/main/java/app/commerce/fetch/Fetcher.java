/*
 * Contract for one fetch that maps a string to a result.
 */
package app.commerce.fetch;

import java.io.IOException;

import org.json.JSONException;

public interface Fetcher {
    Object fetch(String str) throws IOException, JSONException;
}

/*
 * A task that returns a result or fails with I/O or JSON errors.
 */
package app.commerce.tasks;

import java.io.IOException;

import org.json.JSONException;

public interface ThrowingTask {
    Object run() throws IOException, JSONException;
}

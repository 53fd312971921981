/*
 * Runs account work for a CommerceActivity as a ThrowingTask. Mode 0 sends a password reset
 * request for the email and returns that email. Any other mode runs an ActionDispatcher action
 * with the access token and then clears the session, returning TRUE.
 */
package app.commerce.tasks;

import app.actions.ActionDispatcher;
import app.commerce.fetch.DeviceEnroller;
import app.route.CommerceApi;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class PasswordResetTask implements ThrowingTask {
    public final int mode;
    public final CommerceActivity activity;
    public final String email;

    public PasswordResetTask(CommerceActivity activity, String email, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.email = email;
    }

    @Override
    public final Object run() throws IOException, JSONException {
        switch (this.mode) {
            case 0: {
                CommerceActivity activity = this.activity;
                String email = this.email;
                CommerceApi route = activity.client.store;
                JSONObject body = new JSONObject();
                body.put("email", email);
                // The reply body is not used; it is held only so it can be zeroed.
                byte[] responseBody = (byte[]) route.requestWithRetry("POST", "/auth/password/reset-request", null, null, body, 2097152).holder;
                try {
                    return email;
                } finally {
                    // Wipes the reply even though only the email is returned.
                    Arrays.fill(responseBody, (byte) 0);
                }
            }
            default: {
                CommerceActivity activity = this.activity;
                String email = this.email;
                DeviceEnroller accountClient = activity.client;
                // The enroller's monitor is taken first, then the static LOCK. Any code that nests
                // these two locks should keep this order.
                synchronized (accountClient) {
                    synchronized (DeviceEnroller.LOCK) {
                        accountClient.withAccessToken(new ActionDispatcher(accountClient, email, 7));
                        // This is reached only if withAccessToken returns normally; if it throws,
                        // the session and the stored session are kept.
                        accountClient.session = null;
                        accountClient.sessionStore.clear();
                    }
                    return Boolean.TRUE;
                }
            }
        }
    }
}

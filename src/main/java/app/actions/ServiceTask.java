/*
 * One task type serves several callback interfaces, and kind plus the interface method called
 * decide what it does. apply(int) handles a route choice on the main activity, getSummary builds a
 * count label, fetch sends commerce API requests, and run performs login or device removal. The
 * context, payload and label fields are cast differently in each method, so every construction
 * site must pair kind with matching object types. Run kind 2 creates a kind 6 task, whose fetch
 * default branch sends the device DELETE, and hands it to withAccessToken.
 */
package app.actions;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import app.commerce.fetch.AccountInfo;
import app.commerce.fetch.AccountSession;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.DeviceInfo;
import app.commerce.fetch.Fetcher;
import app.route.ChartReader;
import app.route.CommerceApi;
import app.geo.LatLng;
import app.commerce.tasks.ThrowingTask;
import app.track.SpeedState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class ServiceTask implements IndexCallback, LabelProvider, ThrowingTask, Fetcher {
    public final Object payload;
    public final Serializable label;
    public final Object context;
    public final int kind;

    /**
     * The two constructors take their arguments in different orders; this one takes label before
     * payload and requires an Activity context.
     */
    public ServiceTask(Activity activity, String label, Object payload, int kind) {
        this.kind = kind;
        this.context = activity;
        this.label = label;
        this.payload = payload;
    }

    public ServiceTask(Object context, Object payload, Serializable label, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.label = label;
    }

    @Override
    public final void apply(int index) {
        MainActivity mainActivity = (MainActivity) this.context;
        LatLng latLng = (LatLng) this.payload;
        String dialogTitle = (String) this.label;
        // A non-zero index with a target starts pick mode: route mode 0, the target and title are
        // stored, and the panel and menus are closed before the toast. A null target returns
        // without doing anything.
        if (index != 0) {
            if (latLng == null) {
                mainActivity.getClass();
                return;
            }
            mainActivity.route.setMode(0);
            mainActivity.awaitingPlacePick = false;
            mainActivity.activeTask = latLng;
            mainActivity.currentTitle = dialogTitle;
            mainActivity.setPanelVisible(false);
            mainActivity.closeMenus();
            Toast.makeText(mainActivity, "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0430\u0447\u0430\u043b\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435", 0).show();
            return;
        }
        // Index 0 needs a known vessel position from anchorState.sensor; without one, only a toast
        // is shown.
        SpeedState anchor = mainActivity.anchorState;
        LatLng actualPosition = anchor == null ? null : anchor.sensor;
        if (actualPosition == null) {
            Toast.makeText(mainActivity, "\u0417\u043d\u0430\u0447\u043e\u043a \u0441\u0443\u0434\u043d\u0430 \u0435\u0449\u0451 \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d", 1).show();
            return;
        }
        // The route from the current position to the chosen target is created through
        // saveRouteThen, which receives RouteCreationTask kind 1 as its continuation.
        mainActivity.saveRouteThen("\u041d\u0430\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442?", new RouteCreationTask(mainActivity, actualPosition, latLng, dialogTitle, 1));
    }

    @Override
    public final Object fetch(String snapshot) throws IOException, JSONException {
        switch (kind) {
            // Kind 5 posts the payload points and the label as mode; snapshot is forwarded
            // unchanged to requestJson.
            case 5: {
                DeviceEnroller fetcher = (DeviceEnroller) this.context;
                CommerceApi client = fetcher.store;
                CommerceApi store = client;
                client.getClass();
                JSONObject requestBody = new JSONObject();
                requestBody.put("points", (JSONArray) this.payload);
                requestBody.put("mode", (String) this.label);
                return store.requestJson("POST", "/weather/forecast", snapshot, null, requestBody);
            }
            default: {
                DeviceEnroller fetcher = (DeviceEnroller) this.context;
                fetcher.getClass();
                DeviceInfo device = (DeviceInfo) this.payload;
                CommerceApi client = fetcher.store;
                CommerceApi store = client;
                client.getClass();
                String deviceId = device.deviceId;
                // Only strings of exactly 36 hex digits or hyphens pass; a standard 8-4-4-4-12
                // UUID passes, while a 32-digit form without hyphens throws before any request.
                if (deviceId == null || !deviceId.matches("[0-9a-fA-F-]{36}")) {
                    throw new IOException("Invalid device identifier");
                }
                JSONObject requestBody = new JSONObject();
                requestBody.put("password", (String) this.label);
                // Wipe the response body once the device is removed
                Arrays.fill((byte[]) store.requestWithRetry("DELETE", "/devices/" + deviceId, snapshot, null, requestBody, 2097152).holder, (byte) 0);
                // The response bytes are zeroed and null is returned, so callers get no data back
                // from a removal.
                return null;
            }
        }
    }

    @Override
    public final String getSummary() {
        // Picks one of two texts depending on whether label is in expandedKeys, then appends the
        // size of the payload list.
        return (((MainActivity) this.context).expandedKeys.contains((String) this.label) ? "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c" : "\u0420\u0430\u0437\u0432\u0435\u0440\u043d\u0443\u0442\u044c") + ", " + ((List) this.payload).size() + " \u0448\u0442.";
    }

    @Override
    public final Object run() throws IOException, JSONException {
        switch (kind) {
            case 2: {
                CommerceActivity activity = (CommerceActivity) this.context;
                DeviceInfo task = (DeviceInfo) this.payload;
                String task2 = (String) this.label;
                DeviceEnroller fetcher = activity.client;
                // Both branches take the fetcher monitor first and DeviceEnroller.LOCK second;
                // keeping this order in both prevents them from deadlocking against each other.
                synchronized (fetcher) {
                    synchronized (DeviceEnroller.LOCK) {
                        fetcher.withAccessToken(new ServiceTask(fetcher, task, task2, 6));
                        // With forceRefresh set, the local session is dropped from memory and from
                        // sessionStore after the remote delete succeeds; if the delete throws,
                        // this step is skipped.
                        boolean deleteLocalLink = task.forceRefresh;
                        if (deleteLocalLink) {
                            fetcher.session = null;
                            fetcher.sessionStore.clear();
                        }
                    }
                }
                // fetchConfig runs after both locks are released.
                return activity.fetchConfig();
            }
            default: {
                CommerceActivity activity = (CommerceActivity) this.context;
                String email = (String) this.label;
                String password = (String) this.payload;
                DeviceEnroller fetcher = activity.client;
                synchronized (fetcher) {
                    synchronized (DeviceEnroller.LOCK) {
                        CommerceApi store = fetcher.store;
                        store.getClass();
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("email", email);
                        requestBody.put("password", password);
                        // The login request carries no snapshot; the session data string is used
                        // as the token for the account fetch and for logout.
                        ChartReader session = CommerceApi.parseSession(store.requestJson("POST", "/auth/login", null, null, requestBody));
                        AccountInfo account;
                        try {
                            account = fetcher.store.fetchAccount((String) session.data);
                        } catch (IOException | JSONException exception) {
                            // If the account fetch fails, the new login is logged out before the
                            // exception is rethrown, so no server session is left open.
                            fetcher.logout((String) session.data);
                            throw exception;
                        }
                        long start = System.currentTimeMillis();
                        // Expiry is now plus position seconds in milliseconds; for example,
                        // position 3600 adds 3,600,000 ms. addExact and multiplyExact throw
                        // ArithmeticException on overflow instead of wrapping.
                        AccountSession createdSession = new AccountSession(Math.addExact(start, Math.multiplyExact(session.position, 1000L)), account.accountId, account.deviceId, (String) session.data, (String) session.source);
                        try {
                            // The session is saved before it is assigned, so fetcher.session is
                            // set only when the save succeeded.
                            fetcher.sessionStore.save(createdSession);
                            fetcher.session = createdSession;
                        } catch (IOException | GeneralSecurityException cause) {
                            fetcher.logout((String) session.data);
                            // A GeneralSecurityException is wrapped in an IOException, so callers
                            // only see the two exception types that run declares.
                            throw cause instanceof IOException ? (IOException) cause : new IOException("Account session could not be protected", cause);
                        }
                    }
                }
                return activity.fetchConfig();
            }
        }
    }
}

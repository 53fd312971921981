/*
 * Serves two roles chosen by constructor. The MainActivity constructor builds an IndexCallback
 * whose apply handles a route-start menu choice. The CommerceActivity constructor (kind 2) builds
 * a ThrowingTask whose run posts an account registration with the document acceptances. Both roles
 * share five generic fields whose meaning depends on the constructor: value holds the start LatLng
 * or the password, text the item or the email, and extra the continuation or the accepted key set.
 * apply casts activity to MainActivity and run casts it to CommerceActivity, so each method works
 * only on an instance built by the matching constructor.
 */
package app.actions;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.DocumentOption;
import app.commerce.tasks.ThrowingTask;
import app.geo.LatLng;
import app.track.SpeedState;
import app.route.CommerceApi;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

/**
 * Route start choice callbacks for the main activity, and the account registration task
 * for the commerce screen.
 */
public final class AccountCreateTask implements IndexCallback, ThrowingTask {

    /**
     * Selects the branch in apply: 0 handles the route-start menu, and any other value takes the
     * depth-settings branch, including the 2 set by the registration constructor.
     */
    public final int kind;
    public final Activity activity;
    public final Object value;
    public final String text;
    /**
     * Holds a Runnable, an ActionRunnable6 or a HashSet<String>, and each reader casts it to the
     * type it expects. The default branch of apply casts it to ActionRunnable6, so an instance
     * headed there must be built with one.
     */
    public final Object extra;

    public AccountCreateTask(MainActivity host, LatLng start, String item,
            Runnable anchoredContinuation, int kind) {
        this.kind = kind;
        this.activity = host;
        this.value = start;
        this.text = item;
        this.extra = anchoredContinuation;
    }

    @Override
    public void apply(int index) {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                LatLng start = (LatLng) value;
                String item = text;
                // Index 0 starts a new passage from the current vessel position. It needs a chosen
                // end point and an active anchor state with a sensor and a fresh fix.
                if (index == 0) {
                    if (start == null) {
                        Toast.makeText(mainActivity, "Конечная точка не выбрана", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        SpeedState state = mainActivity.anchorState;
                        // A fix older than 10000 ms counts as stale; for example, an age of 12000
                        // ms shows the long toast instead of starting.
                        if (state == null
                                || !state.isActive()
                                || mainActivity.anchorState.sensor == null
                                || MainActivity.getLocationAgeMillis(mainActivity.lastLocation)
                                        > 10000L) {
                            Toast.makeText(
                                            mainActivity,
                                            "Нет актуальной позиции судна для начала перехода",
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The start and item travel in a kind-6 BackgroundTask, which
                            // saveRouteThen receives together with the confirmation prompt.
                            mainActivity.saveRouteThen(
                                    "Начать новый переход?",
                                    new BackgroundTask(mainActivity, start, item, 6));
                        }
                    }
                } else {
                    Runnable continuation = (Runnable) extra;
                    // Index 1 opens a second choice between the vessel icon and a map point. A
                    // kind-0 ActionRunnable6 carrying the continuation is passed after the back
                    // label.
                    if (index == 1) {
                        ActionRunnable6 p2 =
                                new ActionRunnable6(mainActivity, start, item, continuation, 0);
                        mainActivity.showChoiceDialog(
                                "Начало маршрута",
                                null,
                                new String[] {"От значка судна", "С точки на карте"},
                                new ServiceTask(mainActivity, start, item, 0),
                                "← Назад",
                                p2);
                    } else {
                        // Any index other than 0 or 1 goes straight to startAutoRoute with a
                        // kind-1 ActionRunnable6.
                        mainActivity.startAutoRoute(
                                start,
                                item,
                                new ActionRunnable6(mainActivity, start, item, continuation, 1));
                    }
                }
                break;
            }
            // Kind 1 and any other kind open depth settings, then continue with the stored
            // ActionRunnable6.
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                ActionRunnable6 p3 = (ActionRunnable6) extra;
                mainActivity.showDepthSettings(
                        new DeferredPoiCall(mainActivity, (LatLng) value, text, p3, 0));
                break;
            }
        }
    }

    @Override
    public Object run() throws IOException, JSONException {
        // Reads the client and the document list from the activity's current config at run time,
        // not at construction.
        CommerceActivity activity = (CommerceActivity) this.activity;

        DeviceEnroller client = activity.client;
        List<DocumentOption> documents = (List<DocumentOption>) activity.config.items;

        HashSet<String> acceptedKeys = (HashSet<String>) this.extra;
        CommerceApi api = client.store;
        // A missing or empty document list throws before any request is sent.
        if (documents == null || documents.isEmpty()) {
            throw new IllegalArgumentException("Verified legal documents are required");
        }
        // Copying the accepted keys gives run its own set to query. A null acceptedKeys throws a
        // NullPointerException here.
        Set<String> accepted = new HashSet<>(acceptedKeys);
        JSONArray array = new JSONArray();
        for (DocumentOption document : documents) {
            String key = document.key;
            // A required document is always sent as accepted, ticked or not. For example, with
            // accepted keys {terms}, an optional "terms" document and a required "privacy"
            // document are both sent with accepted true.
            boolean isAccepted = document.required || accepted.contains(key);
            JSONObject entry = new JSONObject();
            entry.put("key", key);
            entry.put("version", document.version);
            entry.put("sha256", document.sha256);
            entry.put("accepted", isAccepted);
            array.put(entry);
        }
        JSONObject body = new JSONObject();
        body.put("email", text);
        body.put("password", (String) value);
        body.put("documents", array);
        // The response body is not read. The task result is the email that was sent.
        api.requestJson("POST", "/auth/register", null, null, body);
        return text;
    }

    /**
     * Registration constructor: kind is fixed at 2, the password goes into value and the email
     * into text.
     */
    public AccountCreateTask(CommerceActivity activity, String email, String password,
            HashSet<String> acceptedKeys) {
        this.kind = 2;
        this.activity = activity;
        this.text = email;
        this.value = password;
        this.extra = acceptedKeys;
    }
}

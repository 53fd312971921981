/*
 * Holds five untyped fields whose meaning depends on the constructor used, so each method works
 * only with one constructor's argument types. fetch needs the DeviceEnroller and Challenge
 * constructor and posts a license-restore request that carries the challenge token and a proof
 * signature. size2 needs the ArrayList-copying constructor, because it casts three fields to
 * ArrayList. The string-trimming and connectivity constructors only store values.
 */
package app.actions;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

import app.commerce.fetch.Challenge;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.Fetcher;
import app.route.CommerceApi;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseRestoreRequest implements Fetcher {
    public final Object licenseId;
    public final Object idempotencyKey;
    public final Object candidates;
    public final Object samples;
    public final Object items;

    public LicenseRestoreRequest(DeviceEnroller items, String licenseId,
                                 String idempotencyKey, Challenge candidates,
                                 String samples) {

        this.items = items;
        this.licenseId = licenseId;
        this.idempotencyKey = idempotencyKey;
        this.candidates = candidates;
        this.samples = samples;
    }

    /**
     * Sums the sizes of the three lists copied by the ArrayList constructor; the fields must hold
     * ArrayLists, or the casts throw ClassCastException.
     */
    public int size2() {
        return ((ArrayList<?>) candidates).size()
                + ((ArrayList<?>) samples).size()
                + ((ArrayList<?>) items).size();
    }

    @Override
    public Object fetch(String challengeToken) throws IOException, JSONException {
        CommerceApi api = ((DeviceEnroller) this.items).store;
        String token = ((Challenge) this.candidates).challengeToken;
        String license = (String) this.licenseId;
        // Both ids are checked as UUIDs before any request body is built.
        CommerceApi.requireUuid(license, "license id");
        String key = (String) this.idempotencyKey;
        CommerceApi.requireUuid(key, "idempotency key");
        // The body pairs the stored challenge's token with the proof signature kept in samples;
        // the method's own challengeToken argument goes to the request separately.
        JSONObject body = new JSONObject();
        body.put("challenge_token", token);
        body.put("proof_signature_base64", (String) this.samples);
        // Posts to the license's restore path with the idempotency key, passes 4194304 (4 × 1024 ×
        // 1024) as the last argument, and returns the response holder as bytes.
        return (byte[]) api.requestWithRetry(
                "POST",
                "/licenses/" + license + "/restore",
                challengeToken,
                key,
                body,
                4194304
        ).holder;
    }

    public LicenseRestoreRequest(String licenseId,
                                 String idempotencyKey,
                                 String candidates,
                                 String samples,
                                 String items) {
        // Null strings become empty and every value is trimmed, except the idempotency key, which
        // is trimmed without a null check and so must be non-null.
        this.licenseId = licenseId == null
                ? ""
                : licenseId.trim();
        this.idempotencyKey = idempotencyKey.trim();
        this.candidates = candidates == null
                ? ""
                : candidates.trim();
        this.samples = samples == null
                ? ""
                : samples.trim();
        this.items = items == null
                ? ""
                : items.trim();
    }

    public LicenseRestoreRequest(String licenseId,
                                 String idempotencyKey,
                                 ArrayList<?> candidates,
                                 ArrayList<?> samples,
                                 ArrayList<?> items) {
        this.licenseId = licenseId;
        this.idempotencyKey = idempotencyKey;
        // Copies each list, so later changes to the caller's lists do not change size2.
        this.candidates = new ArrayList<Object>(candidates);
        this.samples = new ArrayList<Object>(samples);
        this.items = new ArrayList<Object>(items);
    }

    public LicenseRestoreRequest(final ConnectivityManager cm,
                                 final Network network,
                                 final ArrayList<?> candidates,
                                 final NetworkInterface networkInterface,
                                 final InetAddress address) {
        // Stores connectivity objects in the same untyped fields without converting them.
        this.licenseId = cm;
        this.idempotencyKey = network;
        this.candidates = candidates;
        this.samples = networkInterface;
        this.items = address;
    }
}

/*
 * Runs one of several account and device requests through the owner's CommerceApi, picked by mode.
 * Mode 0 returns the account. Mode 1 and any mode above 3 return a device Challenge. Mode 2
 * returns the offer catalog. Mode 3 returns the license list after the signed status has been
 * verified against a fresh nonce and the current account. The string passed to fetch goes to every
 * request unchanged.
 */
package app.commerce.fetch;

import android.content.Context;
import android.util.Base64;

import app.route.CommerceApi;

import license.DeviceEnrollment;
import license.PublicConfigParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerRequestFetcher implements Fetcher {
    /**
     * 0 account, 1 challenge, 2 catalog, 3 license status; any other value behaves like 1.
     */
    public final int mode;
    public final DeviceEnroller owner;

    public ServerRequestFetcher(DeviceEnroller owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object fetch(String str) throws IOException, JSONException {
        switch (this.mode) {
            case 0:
                return this.owner.store.fetchAccount(str);
            case 1: {
                JSONObject response = this.owner.store.requestJson("POST",
                        "/device/challenge", str, null, null);
                String challengeBase64 = response.getString("challenge_base64");
                // Read only to require the field; the expiry is not kept in the Challenge.
                response.getString("expires_at");
                return new Challenge(challengeBase64);
            }
            case 2: {
                // The raw response bytes are taken from the holder so they can be zeroed after
                // parsing.
                byte[] responseBytes = (byte[]) this.owner.store.requestWithRetry("GET",
                        "/catalog/offers", str, null, null, 2097152).holder;
                JSONArray jsonArray;
                try {
                    String text = new String(responseBytes, StandardCharsets.UTF_8);
                    jsonArray = new JSONArray(text);
                } finally {
                    // Runs in finally, so the buffer is wiped even when the text is not a valid
                    // JSON array.
                    Arrays.fill(responseBytes, (byte) 0);
                }
                int capacity = jsonArray.length();
                ArrayList<PurchaseOption> arrayList = new ArrayList(capacity);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject offer = jsonArray.getJSONObject(i);
                    // A single offer in another currency rejects the whole catalog with
                    // IOException; offers are never silently dropped.
                    if (!"RUB".equals(offer.getString("currency"))) {
                        throw new IOException("Unsupported catalog currency");
                    }
                    arrayList.add(new PurchaseOption(
                            offer.getString("id"),
                            offer.getString("product_code"),
                            offer.getString("display_name"),
                            offer.getString("product_type"),
                            offer.getInt("duration_months"),
                            offer.getLong("price_kopecks")));
                }
                // The caller gets a read-only view, and its entries keep the server's order.
                return Collections.unmodifiableList(arrayList);
            }
            case 3: {
                CommerceApi api = this.owner.store;
                String accountId = this.owner.session.accountId;
                Context context = (Context) api.store;
                // 32 random bytes give a fresh nonce for each status request, which the response
                // is then checked against.
                byte[] nonceBytes = new byte[32];
                new SecureRandom().nextBytes(nonceBytes);
                try {
                    // Flags 11 are URL_SAFE, NO_WRAP and NO_PADDING, so the nonce is a single-line
                    // URL-safe string without '='.
                    String nonce = Base64.encodeToString(nonceBytes, 11);
                    // The bytes are wiped as soon as they are encoded; the finally block below
                    // also covers the case where encoding throws.
                    Arrays.fill(nonceBytes, (byte) 0);
                    JSONObject request = new JSONObject();
                    request.put("nonce", nonce);
                    JSONObject json = api.requestJson("POST", "/licenses/status",
                            str, null, request);
                    try {
                        // The response is checked against the account id and the nonce first.
                        // Revocations and the server time are applied only after that check
                        // returns normally.
                        JSONObject signed = PublicConfigParser.parseLicenseStatus(context, json, accountId, nonce);
                        DeviceEnrollment.updateRevocations(context, json, accountId, nonce);
                        // The time is taken from the verified object returned by
                        // parseLicenseStatus, not from the raw response.
                        DeviceEnrollment.recordSignedServerTime(
                                context,
                                CommerceApi.parseServerTime(signed.getString("server_time")));
                        JSONArray licenses = json.getJSONArray("licenses");
                        ArrayList<LicenseRecord> arrayList2 = new ArrayList<>(licenses.length());
                        for (int i2 = 0; i2 < licenses.length(); i2++) {
                            JSONObject license = licenses.getJSONObject(i2);
                            String string = license.getString("id");
                            String string2 = license.getString("core_id");
                            String string3 = license.getString("product_code");
                            String string4 = license.getString("product_name");
                            String string5 = license.getString("product_type");
                            // valid_from and core_sha256 are read only to require them; a license
                            // without them fails the whole list.
                            license.getString("valid_from");
                            String expiresAt = license.getString("expires_at");
                            String string6 = license.getString("status");
                            license.getString("core_sha256").toLowerCase();
                            // available_on_device is the only optional field and defaults to
                            // false; every other field must be present.
                            arrayList2.add(
                                    new LicenseRecord(
                                            string,
                                            string2,
                                            string3,
                                            string4,
                                            string5,
                                            expiresAt,
                                            string6,
                                            license.optBoolean("available_on_device", false)));
                        }
                        return Collections.unmodifiableList(arrayList2);
                    } catch (GeneralSecurityException e) {
                        // A verification failure reaches callers as IOException, with the original
                        // exception as its cause.
                        throw new IOException(
                                "Не удалось подтвердить состояние лицензий", e);
                    }
                } finally {
                    Arrays.fill(nonceBytes, (byte) 0);
                }
            }
            // The same challenge request as mode 1.
            default: {
                JSONObject response = this.owner.store.requestJson("POST",
                        "/device/challenge", str, null, null);
                String challengeBase64 = response.getString("challenge_base64");
                response.getString("expires_at");
                return new Challenge(challengeBase64);
            }
        }
    }
}

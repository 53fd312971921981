/*
 * Manages the signed-in account session and device enrollment on Android. Authenticated calls go
 * through withAccessToken, which reloads the sealed session under a process-wide lock, refreshes
 * the access token when it is near expiry, runs the given fetcher, and retries once after a token
 * rejection. enroll fetches the account and, if the account is not enrolled or a keystore key is
 * missing, gets a challenge, signs a canonical field list with the install-proof EC key and
 * submits it. restoreLicense enrolls first, then signs a restore request that includes a fresh
 * idempotency key.
 */
package app.commerce.fetch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import app.actions.IssuerRegistry;
import app.actions.LicenseRestoreRequest;

import app.route.ChartReader;

import app.route.CommerceApi;

import license.DeviceEnrollment;
import license.EnrollmentData;
import license.SigningCertificates;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceEnroller {
    /**
     * Static, so it serializes session access across every DeviceEnroller instance in the process,
     * not just this one.
     */
    public static final Object LOCK = new Object();
    public final android.content.Context context;
    public final CommerceApi store;
    public final SealedSessionStore sessionStore;
    /**
     * Cached copy of the stored session: withAccessToken and ensureSignedIn overwrite it from
     * sessionStore, and refreshSession replaces or clears it.
     */
    public AccountSession session;

    public DeviceEnroller(android.content.Context context) throws IOException {
        if (context == null) throw new NullPointerException("context");
        // Keeps the application context rather than the caller's context, so the enroller does not
        // hold a shorter-lived context.
        this.context = context.getApplicationContext();
        String version = EnrollmentUtils.appVersion(this.context);
        this.store = new CommerceApi(this.context, version);
        this.sessionStore = new SealedSessionStore(this.context);
        // May be null when nothing is stored; that case surfaces later as 401 auth.required rather
        // than failing construction.
        this.session = this.sessionStore.load();
    }

    public synchronized Object withAccessToken(Fetcher operation) throws IOException, JSONException {
        synchronized (LOCK) {
            // Reloads on each call, so a session saved or cleared through another instance is seen
            // here.
            session = sessionStore.load();
            AccountSession activeSession;
            synchronized (this) {
                if (session == null) {
                    throw new ApiException(401, "auth.required", "Войдите в аккаунт", false, 0);
                }
                long now = System.currentTimeMillis();
                // Refreshes when the token expires within 60 seconds or the clock reads negative.
                // For example, expiry 1,000,000 ms with now 950,000 gives 1,010,000, which is at
                // or past the expiry, so the token is refreshed first.
                activeSession = now < 0 || session.accessTokenExpiresAtUnixMilliseconds <= now + 60_000L
                    ? refreshSession()
                    : session;
            }
            try {
                return operation.fetch(activeSession.accessToken);
            } catch (ApiException e) {
                // A 401 or either access-token error code counts as a stale token; any other
                // ApiException, and any non-API failure, propagates unchanged.
                boolean tokenError = e.statusCode == 401
                    || "auth.access_invalid".equals(e.errorCode)
                    || "auth.access_expired".equals(e.errorCode);
                if (!tokenError) throw e;
                // Retry once with a freshly refreshed access token.
                return operation.fetch(refreshSession().accessToken);
            }
        }
    }

    /**
     * Returns the cached field without reloading, so it may lag the store until withAccessToken or
     * ensureSignedIn runs.
     */
    public synchronized AccountSession getSession() { return session; }

    /** Fails as withAccessToken does (401 auth.required) while no account session is stored. */
    public synchronized void ensureSignedIn() throws ApiException {
        synchronized (LOCK) {
            AccountSession stored = sessionStore.load();
            synchronized (this) {
                session = stored;
                if (session == null) {
                    throw new ApiException(401, "auth.required", "Войдите в аккаунт", false, 0);
                }
            }
        }
    }

    public void logout(String accessToken) {
        try {
            // The response holder is cast to a byte array and wiped. Any failure, including a
            // network error or a holder of another type, is swallowed, so logout never throws.
            Arrays.fill((byte[]) store.requestWithRetry("POST", "/auth/logout", accessToken, null, null, 2 * 1024 * 1024).holder, (byte) 0);
        } catch (Exception ignored) {
            // Server-side logout is best effort.
        }
    }

    public AccountInfo enroll() throws IOException, JSONException, GeneralSecurityException {
        // Fetcher kind 0 yields the account record, cast to AccountInfo, including whether the
        // server treats the account as enrolled.
        AccountInfo account = (AccountInfo) withAccessToken(new ServerRequestFetcher(this, 0));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        boolean keysPresent = false;
        // The proof-key alias is checked only when the device RSA alias exists, so keysPresent is
        // true only if both keys are in the Android keystore.
        if (keyStore.containsAlias(DeviceEnrollment.normalizeAlias("mfd_map_device_rsa_v1"))) {
            KeyStore proofKeyStore = KeyStore.getInstance("AndroidKeyStore");
            proofKeyStore.load(null);
            keysPresent = proofKeyStore.containsAlias(DeviceEnrollment.normalizeAlias("mfd_install_proof_ec_v1"));
        }
        // Skips enrollment only when the server state and the local keys agree; a missing local
        // key forces a new enrollment even for an enrolled account.
        if (account.enrolled && keysPresent) return account;
        Challenge challenge = (Challenge) withAccessToken(new ServerRequestFetcher(this, 1));
        String accountId = account.accountId;
        String challengeToken = challenge.challengeToken;
        String appVersion = EnrollmentUtils.appVersion(context);
        Context applicationContext = context.getApplicationContext();
        byte[] challengeBytes;
        try {
            // Decodes as URL-safe Base64 without padding; a decode exception is rethrown as
            // IOException, so callers see a single failure type.
            challengeBytes = Base64.decode(challengeToken, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception malformed) {
            throw new IOException("challenge is invalid", malformed);
        }
        String canonicalChallenge = Base64.encodeToString(challengeBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Requires exactly 32 decoded bytes and a token equal to its own re-encoding, which is 43
        // characters for 32 bytes. A padded or otherwise non-canonical spelling of the same bytes
        // is rejected.
        if (challengeBytes.length != 32 || !canonicalChallenge.equals(challengeToken)) {
            Arrays.fill(challengeBytes, (byte) 0);
            throw new IOException("challenge is invalid");
        }
        EnrollmentData k = null;
        byte[] digest = null, message = null, signature = null;
        try {
            // The challenge bytes go into device key setup; the returned key buffers are wiped in
            // the finally block.
            k = DeviceEnrollment.ensureDeviceKey(challengeBytes);
            byte[] installProofSecret = k.proofSecret;
            boolean installProof = k.proofKey != null && installProofSecret != null;
            // Both the public proof key and the proof secret are needed, because the secret is
            // signed and the key is sent below.
            if (!installProof) throw new GeneralSecurityException("Device proof key is unavailable");
            try {
                digest = SigningCertificates.computeSignerDigest(applicationContext);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException("Application signer is unavailable", e);
            }
            String deviceId = EnrollmentUtils.platformDeviceId(applicationContext);
            String packageName = applicationContext.getPackageName();
            String signerDigestHex = EnrollmentUtils.toHex(digest);
            String proofSecretHex = EnrollmentUtils.toHex(installProofSecret);
            String keyDigestHex = EnrollmentUtils.toHex(k.secondaryKey);
            String androidApiText = String.valueOf(Build.VERSION.SDK_INT);
            EnrollmentUtils.validateField(appVersion, 1, 40, "app version");
            // The account id must be exactly 36 characters; a bad value stops enrollment before
            // anything is signed.
            EnrollmentUtils.validateField(accountId, 36, 36, "account id");
            // Signed fields in the exact canonical order.
            message = EnrollmentUtils.canonicalBytes("LORDEVIO_DEVICE_ENROLL_V1", accountId, challengeToken, deviceId, packageName, signerDigestHex, proofSecretHex, keyDigestHex, androidApiText, appVersion);
            KeyStore signingKeyStore = KeyStore.getInstance("AndroidKeyStore");
            signingKeyStore.load(null);
            // Signs with the install-proof EC key held in the Android keystore; the private key is
            // used through the keystore and never appears here as bytes.
            java.security.PrivateKey proofKey = DeviceEnrollment.loadPrivateKey(signingKeyStore, DeviceEnrollment.normalizeAlias("mfd_install_proof_ec_v1"));
            Signature proofSignature = Signature.getInstance("SHA256withECDSA");
            proofSignature.initSign(proofKey);
            proofSignature.update(message);
            signature = proofSignature.sign();
            JSONObject request = new JSONObject();
            request.put("challenge_token", challengeToken);
            request.put("platform_device_id", deviceId);
            request.put("package_name", packageName);
            request.put("package_signer_sha256", signerDigestHex);
            // Public keys and the signature are sent as standard Base64 without line breaks,
            // unlike the URL-safe challenge.
            request.put("proof_public_key_spki_base64", Base64.encodeToString(k.proofKey, Base64.NO_WRAP));
            request.put("device_public_key_spki_base64", Base64.encodeToString(k.primaryKey, Base64.NO_WRAP));
            request.put("challenge_signature_base64", Base64.encodeToString(signature, Base64.NO_WRAP));
            // Cap each field's length independently.
            request.put("manufacturer", clip(Build.MANUFACTURER, 80));
            request.put("model", clip(Build.MODEL, 120));
            request.put("android_release", clip(Build.VERSION.RELEASE, 40));
            // Sent as a number, while the signed message carries the same value as text.
            request.put("android_api", Build.VERSION.SDK_INT);
            request.put("app_version", appVersion);
            // Buffers are wiped before the network calls because the request already holds their
            // encoded copies; the finally block wipes them again on every exit path.
            Arrays.fill(challengeBytes, (byte) 0);
            Arrays.fill(digest, (byte) 0);
            EnrollmentUtils.zeroize(message);
            EnrollmentUtils.zeroize(signature);
            EnrollmentUtils.zeroizeKeys(k);
            // Submits the enrollment, then fetches the account again, so the returned record
            // reflects the new enrollment state.
            withAccessToken(new IssuerRegistry(this, request));
            return (AccountInfo) withAccessToken(new ServerRequestFetcher(this, 0));
        } finally {
            Arrays.fill(challengeBytes, (byte) 0);
            EnrollmentUtils.zeroize(digest);
            EnrollmentUtils.zeroize(message);
            EnrollmentUtils.zeroize(signature);
            EnrollmentUtils.zeroizeKeys(k);
        }
    }

    // Returns an empty string for null and cuts the value to maxLength characters.
    private static String clip(String value, int maxLength) {
        if (value == null) return "";
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    // Exchanges the refresh token for new tokens. A rejected token or a failed
    // save clears the stored session.
    public AccountSession refreshSession() throws IOException, JSONException {
        // Works from a snapshot of the field; with no session it fails with the same 401
        // auth.required that withAccessToken uses.
        AccountSession current = session;
        if (current == null) throw new ApiException(401, "auth.required", "Войдите в аккаунт", false, 0);
        ChartReader refreshed;
        try {
            refreshed = store.refreshSession(current.refreshToken);
        } catch (IOException | JSONException failure) {
            // Only a token rejection clears the session; network or parse failures keep it, so a
            // later call can try the refresh again.
            if (failure instanceof ApiException) {
                ApiException rejected = (ApiException) failure;
                if (rejected.statusCode == 401
                        || "auth.access_invalid".equals(rejected.errorCode)
                        || "auth.access_expired".equals(rejected.errorCode)) {
                    session = null;
                    sessionStore.clear();
                }
            }
            throw failure;
        }
        // position is a lifetime in seconds, so 3600 gives now plus 3,600,000 ms; an overflow
        // throws ArithmeticException instead of wrapping around.
        long expiresAt = Math.addExact(System.currentTimeMillis(), Math.multiplyExact((long) refreshed.position, 1000L));
        String accessToken = (String) refreshed.data;
        String refreshToken = (String) refreshed.source;
        // Keeps the account id and email from the old session; only the tokens and the expiry
        // change.
        AccountSession updated = new AccountSession(expiresAt, current.accountId, current.email, accessToken, refreshToken);
        try {
            sessionStore.save(updated);
        } catch (GeneralSecurityException e) {
            session = null;
            sessionStore.clear();
            throw new IOException("Account session could not be protected", e);
        } catch (IOException e) {
            session = null;
            sessionStore.clear();
            throw e;
        }
        // The field is set only after a successful save, so memory and storage hold the same
        // tokens.
        session = updated;
        return updated;
    }

    public byte[] restoreLicense(String licenseId) throws IOException, JSONException, GeneralSecurityException {
        // enroll returns early when the account is already enrolled with both keys present;
        // otherwise it performs enrollment before the restore continues.
        AccountInfo account = enroll();
        // A new challenge is fetched with fetcher kind 4 for this restore.
        Challenge challenge = (Challenge) withAccessToken(new ServerRequestFetcher(this, 4));
        // One random key per call is both signed and sent with the request; UUID text is always 36
        // characters, so it passes the check below.
        String idempotencyKey = UUID.randomUUID().toString();
        String accountId = account.accountId;
        String challengeToken = challenge.challengeToken;
        String deviceKeyAlias = DeviceEnrollment.normalizeAlias("mfd_map_device_rsa_v1");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(deviceKeyAlias)) {
            throw new GeneralSecurityException("Device map key is not enrolled");
        }
        // Makes sure the install-proof key exists before it is loaded for signing below.
        DeviceEnrollment.ensureInstallProofKey(keyStore);
        EnrollmentData keys = DeviceEnrollment.loadDeviceKeyInfo(deviceKeyAlias);
        byte[] message = null, signature = null;
        String signatureBase64;
        try {
            EnrollmentUtils.validateField(accountId, 36, 36, "account id");
            EnrollmentUtils.validateField(licenseId, 36, 36, "license id");
            // Challenge tokens here accept 40 to 128 characters, unlike the strict 32-byte check
            // in enroll.
            EnrollmentUtils.validateField(challengeToken, 40, 128, "challenge token");
            EnrollmentUtils.validateField(idempotencyKey, 36, 36, "idempotency key");
            // The signature covers exactly these fields in this order, so reordering or adding a
            // field changes what is signed.
            message = EnrollmentUtils.canonicalBytes("LORDEVIO_LICENSE_RESTORE_V2", accountId, licenseId, challengeToken, idempotencyKey, EnrollmentUtils.toHex(keys.secondaryKey));
            KeyStore signingKeyStore = KeyStore.getInstance("AndroidKeyStore");
            signingKeyStore.load(null);
            PrivateKey proofKey = DeviceEnrollment.loadPrivateKey(signingKeyStore, DeviceEnrollment.normalizeAlias("mfd_install_proof_ec_v1"));
            Signature proofSignature = Signature.getInstance("SHA256withECDSA");
            proofSignature.initSign(proofKey);
            proofSignature.update(message);
            signature = proofSignature.sign();
            // Only the Base64 text survives the finally block, which wipes the message, the
            // signature and the key buffers.
            signatureBase64 = Base64.encodeToString(signature, Base64.NO_WRAP);
        } finally {
            EnrollmentUtils.zeroize(message);
            EnrollmentUtils.zeroize(signature);
            EnrollmentUtils.zeroizeKeys(keys);
        }
        // Returns the restore response as bytes, sent with the same challenge and idempotency key
        // that were signed.
        return (byte[]) withAccessToken(new LicenseRestoreRequest(this, licenseId, idempotencyKey, challenge, signatureBase64));
    }
}

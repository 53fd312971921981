package license;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lordevio.navigation.R;

/**
 * Checks the signature of a licence-status answer. The answer carries signed_payload_base64 (the
 * UTF-8 JSON payload), signing_key_id (hex SHA-256 of the signer's public key, which must be in the
 * licence issuer keyring) and signature (base64 raw r||s ECDSA P-256 over the label and the payload).
 */
public abstract class PublicConfigParser {
    public static final byte[] SIGN_LABEL = "LORDEVIO-LICENSE-STATUS-1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the verified payload. A non-null accountId or nonce must equal the payload's
     * account_id or nonce, which binds a fresh answer to this account and request.
     */
    public static JSONObject parseLicenseStatus(Context context, JSONObject response, String accountId,
            String nonce) throws IOException, JSONException {
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.decode(response.getString("signed_payload_base64"), Base64.DEFAULT);
            signature = Base64.decode(response.getString("signature"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Licence status encoding is invalid", e);
        }
        String keyIdHex = response.getString("signing_key_id");
        if (signature.length != 64 || !keyIdHex.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("Licence status signature is malformed");
        }
        byte[] keyId = new byte[32];
        for (int i = 0; i < 32; i++) keyId[i] = (byte) Integer.parseInt(keyIdHex.substring(i * 2, i * 2 + 2), 16);
        PublicKey signer = ProtectedMapRepository.loadKeyring(context, R.raw.mfd_license_issuer_keyring)
                .findKeyByDigest(keyId);
        if (signer == null) throw new IOException("Licence status signer is not trusted");
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(signer);
            verifier.update(SIGN_LABEL);
            verifier.update(payload);
            if (!verifier.verify(PremiumLicense.toDerSignature(signature))) {
                throw new IOException("Licence status signature verification failed");
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Licence status signature verification failed", e);
        }
        JSONObject status = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (accountId != null && !accountId.equals(status.getString("account_id"))) {
            throw new IOException("Licence status belongs to another account");
        }
        if (nonce != null && !nonce.equals(status.getString("nonce"))) {
            throw new IOException("Licence status does not answer this request");
        }
        return status;
    }
}

package app.commerce.fetch;

/**
 * Immutable validated credentials.
 */
public final class AccountSession {
    public final String accountId;
    public final String email;
    public final String accessToken;
    public final String refreshToken;
    public final long accessTokenExpiresAtUnixMilliseconds;

    public AccountSession(
            long accessTokenExpiresAtUnixMilliseconds,
            String accountId,
            String email,
            String accessToken,
            String refreshToken) {
        requireValidField(
                accountId, 36, 36, "account id");
        this.accountId = accountId;
        requireValidField(email, 3, 254, "email");
        this.email = email;
        requireValidField(
                accessToken, 32, 2_048, "access token");
        this.accessToken = accessToken;
        requireValidField(
                refreshToken, 32, 2_048, "refresh token");
        this.refreshToken = refreshToken;
        if (accessTokenExpiresAtUnixMilliseconds
                <= 0L) {
            throw new IllegalArgumentException(
                    "access expiry is invalid");
        }
        this.accessTokenExpiresAtUnixMilliseconds =
                accessTokenExpiresAtUnixMilliseconds;
    }

    public static void requireValidField(String value, int minimum, int maximum, String name) {
        if (value == null || value.length() < minimum
                || value.length() > maximum ||
                value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }
}

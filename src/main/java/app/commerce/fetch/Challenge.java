/*
 * Holds the challenge token string returned by a fetch.
 */
package app.commerce.fetch;

public final class Challenge {
    public final String challengeToken;

    public Challenge(String challengeToken) {
        this.challengeToken = challengeToken;
    }
}

/*
 * Holds two byte arrays as given, without copying them.
 */
package license;

public final class KeyPair2 {
    public final byte[] first, second;
    public KeyPair2(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}

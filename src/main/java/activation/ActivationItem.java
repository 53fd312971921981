package activation;

/** An installed licence or issuer file sent to the owner's phone: its file name and a copy of its bytes. */
public final class ActivationItem {
    public final String name;
    public final byte[] data;

    /** The bytes are copied, so the caller may wipe its array right away. */
    public ActivationItem(String name, byte[] data) {
        this.name = name;
        this.data = data.clone();
    }
}

package license;

/** Raw identifier of a licensed map container. */
public final class ContainerId {
  /**
   * The array is held by reference and compared bytewise against issuer lists.
   */
  public final byte[] id;

  public ContainerId(byte[] id) {
    this.id = id;
  }
}

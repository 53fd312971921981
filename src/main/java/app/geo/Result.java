/*
 * Immutable success flag with an arbitrary value; EMPTY is the failed, null-valued instance.
 */
package app.geo;

public final class Result {
    public static final Result EMPTY = new Result(false, null);

    public final boolean ok;
    public final Object value;

    public Result(boolean ok, Object value) {
        this.ok = ok;
        this.value = value;
    }
}

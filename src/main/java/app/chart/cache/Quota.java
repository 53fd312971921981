/*
 * Index with a limit clamped to at least 1, so a zero or negative limit becomes 1.
 */
package app.chart.cache;

public final class Quota {
    public final int index, limit;
    public Quota(int i,int n){ index=i; limit=Math.max(1,n); }
}

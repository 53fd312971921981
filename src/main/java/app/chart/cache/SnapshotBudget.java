/*
 * Counters for points, samples and hazards tagged with a kind. consume adds to points under a
 * fixed ceiling, and summary prints all three counters against fixed limits. Only kind 1 compares
 * and hashes by value.
 */
package app.chart.cache;

import app.actions.Helpers;
import app.gauge.GridCell;

import java.util.Locale;

public final class SnapshotBudget {
    public final int kind;
    public int points;
    public int samples;
    public int hazards;

    public SnapshotBudget(int points, int samples, int unused, int hazards) {
        // This form always sets kind 2, so such budgets keep identity equality; its third argument
        // is ignored.
        this.kind = 2;
        this.points = points;
        this.samples = samples;
        this.hazards = hazards;
    }

    public SnapshotBudget(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        // A kind-1 budget equals a GridCell whose x, y and size match points, samples and hazards,
        // and never equals another SnapshotBudget.
        if (this.kind != 1) {
            return super.equals(other);
        } else {
            return other instanceof GridCell && this.points == ((GridCell)other).x && this.samples == ((GridCell)other).y && this.hazards == ((GridCell)other).size;
        }
    }

    @Override
    public int hashCode() {
        return this.kind != 1 ? super.hashCode() : ((this.points * 31 + this.samples) * 31 + this.hazards);
    }

    public boolean consume(int delta) {
        // delta must be non-negative and fit the room left under 1500000: with points at 1499990,
        // delta 10 succeeds and 11 is refused with points unchanged; once points exceed the
        // ceiling only 0 is accepted.
        if (delta >= 0 && delta <= Math.max(0, 1500000 - this.points)) {
            this.points += delta;
            return true;
        } else {
            return false;
        }
    }

    public String summary() {
        Locale locale = Locale.US;
        return Helpers.buildString("snapshotBudget points=", this.points, "/1500000 samples=", this.samples, "/150000 hazards=").append(this.hazards).append("/75000").toString();
    }
}

package app.gauge;

public final class DelayedRedrawRunnable implements Runnable {
  public final MapView view;
  public final int generation;
  public int attempt;
  /**
   * Creates a bounded self-rescheduling callback for one redraw generation.
   *
   * @param view Owning map view.
   * @param generation Redraw generation that requested the pulse.
   */
  public DelayedRedrawRunnable(final MapView view, final int generation) {
    this.view = view;
    this.generation = generation;
  }

  /**
   * Re-posts itself, at most 12 times, while its redraw generation is still
   * current, a chart worker exists and the view reports no pending work.
   */
  @Override
  public void run() {
    // A newer generation or a cleared redrawScheduled ends the chain.
    if (generation != this.view.renderGeneration || !this.view.redrawPending) return;
    final var worker = this.view.chartState;
    if (worker == null || this.view.hasPendingWork()) {
      return;
    }
    if (attempt >= 12) {
      return;
    }
    attempt++;
    // Delays are 16 ms for the first two re-posts and 80 ms after that, e.g. 2×16 + 10×80 = 832 ms
    // at most.
    this.view.postDelayed(this, attempt < 3 ? 16L : 80L);
  }
}

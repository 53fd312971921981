package app.actions;

/** Size bookkeeping of one positioned dialog (PopupPositioner): the first width and the sizes applied so far. */
public final class DialogSizeState {
    public boolean initialized;
    public int initialWidth;
    public int maxMeasuredHeight;
    public int appliedWidth;
    public int appliedHeight;
}

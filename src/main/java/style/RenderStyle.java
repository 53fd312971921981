package style;

/**
 * How the chart renderer draws: simplified while the view moves or is seen in perspective.
 */
public final class RenderStyle {
    public boolean simplified;
}

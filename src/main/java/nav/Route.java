package nav;

public final class Route {
}

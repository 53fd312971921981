package nav;

public final class RouteInfo {
}

/*
 * Runs one route-menu step chosen by kind: 0 opens the last route point's menu, 1 asks to confirm
 * deletion, 2 clears the route, then redraws and reopens the menu, and any other kind only reopens
 * it.
 */
package app.actions;

import java.util.Collections;

import ru.lordevio.navigation.MainActivity;

public final class RouteAction implements Runnable {
  
  public final MainActivity activity;
  public final ActionRunnable5 waypoint;
  public final int kind;

  
  public RouteAction(MainActivity activity, ActionRunnable5 waypoint, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.waypoint = waypoint;
  }

  @Override
  public final void run() {
    switch (kind) {
    case 0:
      activity.showWaypointMenu(Collections.unmodifiableList(activity.route.routePoints).size() - 1, waypoint);
      return;
    case 1:
      // The dialog gets a kind-2 copy with the same activity and waypoint as its confirm action.
      activity.showDeleteDialog("Удалить маршрут?", "Все точки текущего маршрута будут удалены.", new RouteAction(activity, waypoint, 2));
      return;
    case 2:
      activity.route.clearRoute();
      activity.refreshMapView();
      activity.showRouteMenu(waypoint);
      return;
    default:
      activity.showRouteMenu(waypoint);
    }
  }
}

/*
 * Builds the detail screen of a saved route and handles its deletion, with kind choosing the step.
 * Kind 0 looks the route up again and fills a layout with summary, display, find, navigate and
 * delete rows. Kind 1 opens a confirmation dialog carrying a kind-2 action. Kind 2 removes the
 * route from the journal and its id from the enabled set, then rebuilds the saved-route list with
 * the same refresh callback.
 */
package app.actions;

import android.widget.LinearLayout;

import java.util.List;

import app.geo.LatLng;
import app.track.NavigationJournal;
import app.track.Route;
import ru.lordevio.navigation.MainActivity;

public final class RouteDetailsAction implements Runnable {
  
  public final MainActivity activity;
  public final Route route;
  public final ActionRunnable4 refresh;
  public final int kind;

  
  public RouteDetailsAction(MainActivity activity, Route route, ActionRunnable4 refresh, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.route = route;
    this.refresh = refresh;
  }

  @Override
  public final void run() {
    switch (kind) {
    case 0:
      // The creation time serves as the route's id. A null result means the route is gone, so the
      // saved-route list is shown instead of details.
      Route route = activity.findWaypointById(this.route.createdTime);
      if (route == null) {
        activity.buildSavedRoutes(refresh);
      } else {
        LinearLayout layout = activity.createContentLayout();
        String name = route.name;
        activity.addHeader(layout, name);
        List<LatLng> points = route.points;
        activity.addDetailItem(layout, "Сводка", points.size() + " точек, " + activity.formatPathLength(NavigationJournal.pathLength(points)), null);
        activity.addListRow(layout, "Отображение на карте", new RouteItemLabel(activity, route, 1), new RouteItemAction(activity, route, 1));
        activity.addChoice(layout, "Найти на карте", MainActivity.formatTimestamp(route.updatedTime), new RouteItemAction(activity, route, 2));
        // The closed flag switches both the title and the subtitle of the navigation row.
        boolean closed = route.isClosed;
        activity.addDetailItem(layout, closed ? "Проверить и начать навигацию" : "Начать навигацию", closed ? "По текущим параметрам судна и подробной карте" : "Ручной маршрут без проверки автопрокладки", new RouteItemAction(activity, route, 3));
        // The delete row gets a kind-1 action built on the route just looked up.
        activity.addActionRow(layout, "Удалить", name, new RouteDetailsAction(activity, route, refresh, 1));
        activity.addSection(name, layout, new ActionRunnable3(activity, refresh, 10), null);
      }
      return;
    case 1:
      RouteDetailsAction confirm = new RouteDetailsAction(activity, this.route, refresh, 2);
      activity.showDeleteDialog("Удалить маршрут?", this.route.name, confirm);
      return;
    default:
      // The same creation time is the id for both the journal removal and the enabled-POI set, so
      // neither keeps a stale entry.
      NavigationJournal journal = activity.route;
      long id = this.route.createdTime;
      journal.removeRoute(id);
      activity.enabledPoiIds.remove(id);
      activity.onSyncFinished();
      activity.buildSavedRoutes(refresh);
    }
  }
}

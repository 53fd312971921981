/*
 * Plans a route with RouteUtils and then posts the outcome to the UI thread through runOnUiThread.
 * It reads the session generation under the route's lock and opens a temporary RequestScope for
 * that generation. The run then calls planCompositeRoute when startPoint is a segment start and
 * planRouteWindows otherwise, with fastMode choosing the mode argument. The scope is closed in a
 * finally block, and after a normal run or a caught OutOfMemoryError or RuntimeException a
 * RouteCheckTask carries the checker, the alert and a message, which is empty on success.
 */
package app.actions;

import java.util.ArrayList;

import app.chart.cache.BottomSheet;
import app.chart.cache.RequestScope;
import app.diagnostics.DiagnosticsLog;
import app.route.NavAlert;
import app.route.RouteUtils;
import app.route.VesselSettings;
import ru.lordevio.navigation.MainActivity;

public final class RouteSafetyCheck implements Runnable {
    public final MainActivity activity;
    public final BottomSheet route;
    public final int index;
    public final RouteChangeChecker options;
    public final boolean fastMode;
    public final ArrayList points;
    public final VesselSettings profile;
    public final int startPoint;
    public final boolean optionFlag;
    public final ObjectCallback resultHandler;
    public final RestoredRouteListener finishCallback;

    public void run() {
        int limit = index;
        RouteChangeChecker initialChecker = options;
        RequestScope tempChart = null;
        String message = "";
        // No path reassigns checker to anything but options, so the UI task always receives the
        // original checker.
        RouteChangeChecker checker = initialChecker;
        NavAlert alert = null;
        try {
            // The session generation is read under the session lock so it is not read while
            // another thread changes it.
            synchronized (route.sessionLock) {
                limit = route.sessionGeneration;
            }
            // The temporary scope is tied to the generation just read and is closed in the finally
            // block.
            tempChart = new RequestScope(16, limit, 0, true, true);
            RouteBuilder source = new RouteBuilder(route, tempChart, 1);
            ResultForwarder writer = new ResultForwarder(activity, index, initialChecker, 0);
            // startPoint from 0 to size minus 2 is a segment start: with 5 points, 3 uses
            // planCompositeRoute while 4 or -1 uses planRouteWindows. fastMode only switches the
            // mode argument between 257 and 256.
            alert = fastMode
                    ? (startPoint >= 0 && startPoint < points.size() - 1
                            ? RouteUtils.planCompositeRoute(
                                    points,
                                    startPoint,
                                    source,
                                    profile,
                                    checker,
                                    writer,
                                    257,
                                    Double.NaN,
                                    9000.0,
                                    optionFlag)
                            : RouteUtils.planRouteWindows(
                                    points,
                                    source,
                                    profile,
                                    checker,
                                    writer,
                                    257,
                                    Double.NaN,
                                    9000.0,
                                    null,
                                    optionFlag))
                    : (startPoint >= 0 && startPoint < points.size() - 1
                            ? RouteUtils.planCompositeRoute(
                                    points,
                                    startPoint,
                                    source,
                                    profile,
                                    checker,
                                    writer,
                                    256,
                                    Double.NaN,
                                    9000.0,
                                    optionFlag)
                            : RouteUtils.planRouteWindows(
                                    points,
                                    source,
                                    profile,
                                    checker,
                                    writer,
                                    256,
                                    Double.NaN,
                                    9000.0,
                                    null,
                                    optionFlag));
        } catch (OutOfMemoryError ignored) {
            // Running out of memory gives a null alert and a user message and is logged, so the UI
            // task still runs.
            checker = initialChecker;
            message = "Недостаточно памяти для проверки маршрута.";
            DiagnosticsLog.logMessage("ROUTE_SAFETY_MEMORY_LIMIT");
            alert = null;
        } catch (RuntimeException ignored) {
            // Any RuntimeException from planning is handled the same way with its own message and
            // log tag.
            checker = initialChecker;
            message = "Не удалось завершить проверку маршрута.";
            DiagnosticsLog.logMessage("ROUTE_SAFETY_FAILED");
            alert = null;
        } finally {
            // tempChart stays null only if its constructor failed, so every scope that was opened
            // is closed.
            if (tempChart != null) {
                tempChart.closeRequest();
            }
        }
        // The outcome is posted with runOnUiThread, since activity views may only be changed on
        // the UI thread.
        activity.runOnUiThread(new RouteCheckTask(
                activity,
                index,
                checker,
                alert,
                message,
                resultHandler,
                finishCallback));
    }

    public RouteSafetyCheck(
            MainActivity activity,
            BottomSheet route,
            int index,
            RouteChangeChecker options,
            boolean fastMode,
            ArrayList points,
            VesselSettings profile,
            int startPoint,
            boolean optionFlag,
            ObjectCallback resultHandler,
            RestoredRouteListener finishCallback) {
        this.activity = activity;
        this.route = route;
        this.index = index;
        this.options = options;
        this.fastMode = fastMode;
        this.points = points;
        this.profile = profile;
        this.startPoint = startPoint;
        this.optionFlag = optionFlag;
        this.resultHandler = resultHandler;
        this.finishCallback = finishCallback;
    }
}

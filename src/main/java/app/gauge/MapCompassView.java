package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import ru.lordevio.navigation.MainActivity;

/**
 * The compass over the map (MainActivity.compassView): north as the map is turned, and the heading of the
 * chosen source while there is one. The map view redraws it when it turns, the activity when a heading arrives.
 */
public final class MapCompassView extends View {
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path needle = new Path();

    public MapCompassView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setContentDescription("Компас");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        MapView map = activity.mapView;
        float width = getWidth(), height = getHeight();
        if (map == null || width <= 0 || height <= 0) return;
        float cx = width * .5f, cy = height * .5f, r = Math.min(width, height) * .45f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(210, 248, 251, 252));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, r * .06f));
        paint.setColor(Color.rgb(80, 118, 132));
        canvas.drawCircle(cx, cy, r, paint);
        // The map turned by rotation puts north at that angle on the screen.
        canvas.save();
        canvas.rotate(map.rotation, cx, cy);
        needle.rewind();
        needle.moveTo(cx, cy - r * .8f);
        needle.lineTo(cx + r * .25f, cy);
        needle.lineTo(cx - r * .25f, cy);
        needle.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(205, 47, 42));
        canvas.drawPath(needle, paint);
        needle.rewind();
        needle.moveTo(cx, cy + r * .8f);
        needle.lineTo(cx + r * .25f, cy);
        needle.lineTo(cx - r * .25f, cy);
        needle.close();
        paint.setColor(Color.rgb(67, 94, 104));
        canvas.drawPath(needle, paint);
        if (activity.anchorState.useFiltered) {
            canvas.rotate(activity.anchorState.filteredSpeed, cx, cy);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0, 143, 190));
            canvas.drawLine(cx, cy - r, cx, cy - r * .55f, paint);
        }
        canvas.restore();
    }
}

/*
 * Handles the save button of the point dialog. It checks the name and the coordinates, then either
 * adds a new waypoint to the activity's route journal or replaces the edited one in place, keeping
 * its id. On success it redraws the map, closes the dialog and runs onSaved. Any invalid input, or
 * a point that cannot be saved, returns early and leaves the dialog open.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import app.geo.LatLng;
import app.track.NavigationJournal;
import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

public final class PointSaveListener implements View.OnClickListener {
        public final Runnable onSaved;
        public final Spinner zoneSpinner;
        public final EditText latInput;
        public final EditText nameInput;
        public final EditText lonInput;
        public final AlertDialog dialog;
        /**
         * Null for a new point. Otherwise it is the edited waypoint, matched in the journal by its
         * timestamp field.
         */
        public final Waypoint point;
        public final MainActivity activity;

        public PointSaveListener(AlertDialog dialog,EditText nameInput,EditText latInput, EditText lonInput, Spinner zoneSpinner, Runnable onSaved, Waypoint point, MainActivity activity) {
            this.activity = activity;
            this.nameInput = nameInput;
            this.latInput = latInput;
            this.lonInput = lonInput;
            this.zoneSpinner = zoneSpinner;
            this.point = point;
            this.dialog = dialog;
            this.onSaved = onSaved;
        }

        @Override
        public final void onClick(View ignored) {
            MainActivity a = activity;
            float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
            String name = nameInput.getText().toString().trim();
            if (name.length() == 0) { nameInput.setError("Введите название"); return; }
            Double latitude = MainActivity.parseValidDouble(latInput, -90.0, 90.0, "Широта от -90 до 90");
            // Both fields are parsed before the null check, so a bad latitude does not skip the
            // longitude check.
            Double longitude = MainActivity.parseValidDouble(lonInput, -180.0, 180.0, "Долгота от -180 до 180");
            if (latitude == null || longitude == null) return;
            int selectedMarker = zoneSpinner.getSelectedItemPosition();
            // The spinner position is clamped to 0..22 before it indexes markerNames. For example,
            // INVALID_POSITION (-1) becomes 0.
            selectedMarker = Math.max(0, Math.min(22, selectedMarker));
            Waypoint saved = null;
            LatLng position = new LatLng(latitude, longitude);
            if (point == null) saved = a.route.addWaypoint(name, position, MainActivity.markerNames[selectedMarker], System.currentTimeMillis());
            else {
                // --- Существующая точка заменяется на месте с тем же идентификатором и временем создания. ---
                NavigationJournal journal = a.route;
                String marker = MainActivity.markerNames[selectedMarker];
                String trimmed = name.trim();
                if (trimmed.length() != 0) {
                    for (int i = 0; i < journal.waypoints.size(); i++) {
                        ArrayList list = journal.waypoints;
                        Waypoint existing = (Waypoint) list.get(i);
                        long id = existing.timestamp;
                        if (id == point.timestamp) {
                            // The replacement keeps the id and existing.lastUpdated. saved is then
                            // looked up again by id. If no waypoint matches, saved stays null and
                            // the failure toast below runs.
                            list.set(i, new Waypoint(id, journal.uniqueWaypointName(trimmed, id), position, marker, existing.lastUpdated));
                            saved = a.findTrackById(point.timestamp);
                            break;
                        }
                    }
                }
            }
            if (saved == null) { android.widget.Toast.makeText(a, "Не удалось сохранить точку", android.widget.Toast.LENGTH_SHORT).show(); return; }
            a.refreshMapView();
            dialog.dismiss();
            android.widget.Toast.makeText(a, "Точка " + saved.name + " сохранена", android.widget.Toast.LENGTH_SHORT).show();
            // onSaved runs last, after the dialog is dismissed and the toast is shown.
            if (onSaved != null) onSaved.run();
        }
    }

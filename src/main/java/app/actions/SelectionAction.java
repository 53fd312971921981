/*
 * Acts on the activity's current selection for the given mode. Kind 0 exports the selected items,
 * kind 1 shares them as GPX, and any other kind asks for confirmation before deleting. When
 * nothing is selected, each path shows a toast and runs the callback instead. Kinds 0 and 1 build
 * a request named Selected- plus the formatted current time, and end the selection before handing
 * the request on.
 */
package app.actions;

import android.app.AlertDialog;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

/**
 * Exports, shares or deletes the currently selected objects.
 */
public final class SelectionAction implements Runnable {
    public final MainActivity activity;
    public final Runnable callback;
    public final int position;
    public final int kind;

    public SelectionAction(MainActivity activity, int position, Runnable callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity receiver = activity;
                int mode = position;
                Runnable continuation = callback;
                String stamp = MainActivity.formatDate(System.currentTimeMillis());
                LicenseRestoreRequest request = receiver.collectSelectedItems(mode, "Selected-" + stamp);
                // An empty request stops here: finishSelection and the export are skipped, and the
                // callback runs after the toast.
                if (request.size2() == 0) {
                    Toast.makeText(receiver, "Сначала выберите объекты", Toast.LENGTH_SHORT).show();
                    continuation.run();
                    break;
                }
                receiver.finishSelection(mode);
                receiver.startExport(request);
                break;
            }
            case 1: {
                MainActivity receiver = activity;
                int mode = position;
                Runnable continuation = callback;
                String stamp = MainActivity.formatDate(System.currentTimeMillis());
                LicenseRestoreRequest request = receiver.collectSelectedItems(mode, "Selected-" + stamp);
                if (request.size2() == 0) {
                    Toast.makeText(receiver, "Сначала выберите объекты", Toast.LENGTH_SHORT).show();
                    continuation.run();
                    break;
                }
                receiver.finishSelection(mode);
                receiver.shareGpx(request);
                break;
            }
            default: {
                MainActivity receiver = activity;
                int mode = position;
                Runnable continuation = callback;
                // Pruning runs first, so countSelected sees the selection only after stale keys
                // are dropped.
                receiver.pruneStaleKeys();
                int count = receiver.countSelected(mode);
                if (count == 0) {
                    Toast.makeText(receiver, "Сначала выберите объекты", Toast.LENGTH_SHORT).show();
                    continuation.run();
                    break;
                }
                // The count goes into the message, so 3 selected items give "3 объектов…". Cancel
                // runs the callback through RunnableClickListener kind 7, and Delete passes mode,
                // callback and activity to DeleteSelectionListener.
                receiver.showDialog(new AlertDialog.Builder(receiver)
                        .setTitle("Удалить выбранные объекты?")
                        .setMessage(count + " объектов будут удалены без изменения счётчика точек.")
                        .setNegativeButton("Отмена", new RunnableClickListener(7, continuation))
                        .setPositiveButton("Удалить", new DeleteSelectionListener(mode, continuation, receiver)));
                break;
            }
        }
    }
}

/*
 * Runnable that does one of four jobs, chosen by mode, using an owner Activity and three untyped
 * argument slots whose meaning depends on that mode. Mode 0 decrypts and unpacks a user-data vault
 * off the UI thread and posts the outcome back as a BackgroundTask with mode 1. Mode 1 reports the
 * result of GPX encryption and resets the activity's guide, dialog, track and menu state. Mode 2
 * toggles a route list and fills it the first time it opens. Any other mode runs a loader and
 * posts its result or exception to the UI thread. owner and each slot must hold the type its mode
 * casts to, or run throws ClassCastException.
 */
package app.actions;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import app.commerce.tasks.MapLoadTask;
import app.commerce.tasks.ThrowingTask;
import app.diagnostics.DiagnosticsLog;
import app.track.NavigationJournal;
import app.userdata.UserDataVault;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class BackgroundTask2 implements Runnable {
    public final int mode;
    public final Activity owner;
    /**
     * In mode 0, argOne is an optional source File, argTwo a Uri and argThree the password char[].
     * In mode 2 they are a one-element boolean[] fill flag, the list LinearLayout and the
     * ActionRunnable4. In other modes (3 and up) they are the loader, the success handler and the
     * failure handler.
     */
    public final Object argOne;
    public final Object argTwo;
    public final Object argThree;

    public BackgroundTask2(Activity owner, Object argOne, Object argTwo, Object argThree, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.argOne = argOne;
        this.argTwo = argTwo;
        this.argThree = argThree;
    }

    /**
     * Always selects mode 1. The journal goes in argTwo, and a null journal marks failure. The
     * archive File goes in argOne and is named in the success toast, and the error text goes in
     * argThree and is shown only on failure.
     */
    public BackgroundTask2(MainActivity owner, NavigationJournal journal, File archive, String errorMessage) {
        this.mode = 1;
        this.owner = owner;
        this.argTwo = journal;
        this.argOne = archive;
        this.argThree = errorMessage;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Decrypts and unpacks a user-data vault in a scratch directory, then reports on the UI thread
                final Uri uri = (Uri) this.argTwo;
                final char[] password = (char[]) this.argThree;
                float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
                final MainActivity activity = (MainActivity) this.owner;
                activity.getClass();
                String errorMessage = null;
                NavigationJournal restoredJournal = null;
                // Fixed scratch location in the cache. It is wiped before use so leftovers from an
                // earlier run cannot mix in, and wiped again in finally.
                File workDirectory = new File(activity.getCacheDir(), "user-data-vault-work");
                try {
                    UserDataVault.deleteRecursively(workDirectory);
                    // mkdirs also returns false when the directory already exists, so isDirectory
                    // accepts that case and fails only when nothing usable was created.
                    if (!workDirectory.mkdirs() && !workDirectory.isDirectory()) {
                        throw new IOException("Не удалось создать временное хранилище");
                    }
                    final File vaultFile = new File(workDirectory, "source.dcvault");
                    final File archiveFile = new File(workDirectory, "payload.bin");
                    final File extractedDirectory = new File(workDirectory, "restored");
                    final File sourceFile = (File) this.argOne;
                    // A local File takes precedence. Only when argOne is null is the vault read
                    // from the Uri.
                    if (sourceFile != null) {
                        MainActivity.copyFile(sourceFile, vaultFile);
                    } else {
                        activity.copyUriToFile(uri, vaultFile);
                    }
                    // Each step reads the previous one's output: copied vault, then decrypted
                    // payload.bin, then the unpacked restored folder, from which gpxStorage
                    // rebuilds the journal.
                    UserDataVault.unlockUserData(vaultFile, archiveFile, password);
                    UserDataVault.extractUserData(archiveFile, extractedDirectory);
                    restoredJournal = activity.gpxStorage.restoreFromDirectory(extractedDirectory);
                } catch (GeneralSecurityException exception) {
                    DiagnosticsLog.logMessage("USER_DATA_DECRYPT_REJECTED");
                    errorMessage = "Неверный пароль либо защищённый файл повреждён";
                } catch (Throwable failure) {
                    DiagnosticsLog.logMessage("USER_DATA_RESTORE_FAILED");
                    errorMessage = "Не удалось восстановить пользовательские данные";
                } finally {
                    UserDataVault.wipeChars(password);
                    UserDataVault.deleteRecursively(workDirectory);
                }
                // Posts either a journal with a null message or a null journal with a message,
                // never both.
                activity.runOnUiThread(new BackgroundTask(activity, restoredJournal, errorMessage, 1));
                return;
            }
            case 1: {
                float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) this.owner;
                NavigationJournal journal = (NavigationJournal) this.argTwo;
                // A non-null journal means encryption succeeded; argThree is read only otherwise.
                if (journal != null) {
                    activity.setActiveRoute(journal);
                    Toast.makeText(activity, "Все GPX зашифрованы в " + ((File) this.argOne).getName() + ". Исходные файлы удалены.", Toast.LENGTH_LONG).show();
                } else {
                    activity.getClass();
                    Toast.makeText(activity, (String) this.argThree, Toast.LENGTH_LONG).show();
                }
                // These resets run after both the success and the failure toast.
                activity.autoGuideEnabled = false;
                activity.dismissInfoDialog();
                activity.stopBackgroundTrack();
                activity.showEncryptionMenu();
                return;
            }
            case 2: {
                final MainActivity activity = (MainActivity) this.owner;
                // Each call flips the expansion state, so two calls restore the original
                // visibility.
                activity.isAnchorSet = !activity.isAnchorSet;
                LinearLayout listContainer = (LinearLayout) this.argTwo;
                // The list is filled only the first time it is expanded
                if (activity.isAnchorSet && !((boolean[]) this.argOne)[0]) {
                    ActionRunnable4 anchorAction = (ActionRunnable4) this.argThree;
                    activity.populateRouteList(listContainer, anchorAction);
                    ((boolean[]) this.argOne)[0] = true;
                }
                // Hidden with GONE, so the collapsed list takes no layout space.
                listContainer.setVisibility(activity.isAnchorSet ? View.VISIBLE : View.GONE);
                return;
            }
            default: {
                final ThrowingTask dataLoader = (ThrowingTask) this.argOne;
                final MapLoadTask onDataLoaded = (MapLoadTask) this.argTwo;
                int bgColor = CommerceActivity.bgColor;
                final CommerceActivity activity = (CommerceActivity) this.owner;
                activity.getClass();
                try {
                    // The loader runs on whatever thread runs this Runnable. Its result goes to
                    // onDataLoaded through BackgroundTask mode 12, while any Exception goes with
                    // argThree through mode 13. Errors are not caught.
                    final Object loadedData = dataLoader.run();
                    activity.runOnUiThread(new BackgroundTask(activity, onDataLoaded, loadedData, 12));
                } catch (Exception exception) {
                    activity.runOnUiThread(new BackgroundTask(activity, exception, (MapLoadTask) this.argThree, 13));
                }
            }
        }
    }
}

/*
 * Accepts only existing regular files, never null or directories, and picks the name test by kind.
 * Kind 0 needs a .dcvault suffix, 1 an audio extension, 2 and 7 a .mirror-pending suffix, 3 a GPX
 * name starting with Track-, and every other kind any GPX name. The .dcvault and .mirror-pending
 * suffix checks are case-sensitive, while the GPX and audio checks lower-case the name first.
 */
package app.actions;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * File filter whose accepted files depend on the kind: vault files, audio files, pending mirror
 * files, app-written tracks or any GPX file.
 */
public final class ExtensionFileFilter implements FileFilter {
    public final int kind;

    public ExtensionFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        boolean accepted = false;
        switch (kind) {
            case 0:
                accepted = file != null && file.isFile()
                        && file.getName().endsWith(".dcvault");
                break;
            case 1:
                // supported audio extensions
                if (file != null && file.isFile()) {
                    String name = file.getName();
                    String extension = "";
                    if (name != null) {
                        // The last dot decides, so "song.backup.mp3" yields "mp3". A name with no
                        // dot, or one ending in a dot, leaves the extension empty, and that
                        // matches no case below.
                        int dot = name.lastIndexOf('.');
                        if (dot >= 0) {
                            int start = dot + 1;
                            if (start < name.length()) {
                                extension = name.substring(start);
                            }
                        }
                    }
                    // Trimming and Locale.US lower-casing let "Song.MP3" match "mp3".
                    String value = extension.trim().toLowerCase(Locale.US);
                    switch (value) {
                        case "3gp": case "aac": case "m4a": case "mp3":
                        case "ogg": case "wav": case "flac":
                            accepted = true;
                            break;
                        default:
                            accepted = false;
                    }
                }
                break;
            case 2:
                accepted = file != null && file.isFile()
                        && file.getName().endsWith(".mirror-pending");
                break;
            case 3:
                // app-written GPX tracks starting with "Track-"
                accepted = file != null && file.isFile()
                        && file.getName().startsWith("Track-")
                        && file.getName().toLowerCase(Locale.ROOT).endsWith(".gpx");
                break;
            case 7:
                accepted = file != null && file.isFile()
                        && file.getName().endsWith(".mirror-pending");
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            // Kinds 4, 5, 6 and 8, and any unlisted value, all use the plain GPX suffix test.
            default:
                accepted = file != null && file.isFile()
                        && file.getName().toLowerCase(Locale.ROOT).endsWith(".gpx");
                break;
        }
        return accepted;
    }
}

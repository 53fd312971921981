/*
 * Checks under Robolectric how the app's share provider serves files through the content authority
 * ru.lordevio.navigation.share. The first test writes a file into the folder ensureShareDirectory
 * returns, turns it into a content URI, then asks the resolver for types and bytes. The second
 * shows that a file outside that folder gets no URI, and that an encoded name climbing out of the
 * folder is refused when opened.
 */
package ru.lordevio.navigation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationShareProviderTest {

    @Test
    public void sharedFileIsReadBackThroughTheManifestAuthority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file has to sit inside the share folder, because buildShareUri returns null for a
        // file anywhere else, as the second test shows.
        File file = new File(NavigationShareProvider.ensureShareDirectory(context), "report.txt");
        Files.write(file.toPath(), "events".getBytes(StandardCharsets.UTF_8));

        Uri uri = NavigationShareProvider.buildShareUri(context, file);
        assertEquals("content://ru.lordevio.navigation.share/report.txt", uri.toString());
        ContentResolver resolver = context.getContentResolver();
        assertEquals("text/plain", resolver.getType(uri));
        // These two names were never written, so the type comes from the extension alone and does
        // not need the file to exist.
        assertEquals("application/zip", resolver.getType(Uri.parse("content://ru.lordevio.navigation.share/b.zip")));
        assertEquals("application/gpx+xml", resolver.getType(Uri.parse("content://ru.lordevio.navigation.share/t.gpx")));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("events", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void namesThatLeaveTheShareFolderAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File outside = new File(context.getCacheDir(), "secret.gpx");
        Files.write(outside.toPath(), new byte[] {1});
        // A file outside the share folder gives null here rather than an exception.
        assertNull(NavigationShareProvider.buildShareUri(context, outside));
        try {
            // %2F decodes to a slash, so the provider sees the name ../secret.gpx and has to throw
            // FileNotFoundException; any other exception ends the test as an error instead.
            context.getContentResolver().openInputStream(
                    Uri.parse("content://ru.lordevio.navigation.share/..%2Fsecret.gpx"));
            fail("a name outside the share folder was served");
        } catch (FileNotFoundException expected) {
            // refused by the provider
        }
    }
}

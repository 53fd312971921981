/*
 * Checks that IntegrityGuard rejects the package and signing certificate of the test run, both
 * through verifyInstall's result and through enforce.
 */
package security.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import java.security.GeneralSecurityException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegrityGuardTest {

    @Test
    public void thisPackageAndSignerAreRejected() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(IntegrityGuard.verifyInstall(context).success);
        try {
            IntegrityGuard.enforce(context);
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("the integrity check passed");
        } catch (Exception rejected) {
            // The classes are compared exactly, so a subclass of GeneralSecurityException fails
            // here.
            assertEquals(GeneralSecurityException.class, rejected.getClass());
            assertEquals("Application integrity verification failed", rejected.getMessage());
        }
    }
}

package ru.lordevio.navigation.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    @Test
    public void guideEndsAtTheIntegrityCheck() {
        // The integrity guard rejects this package and signer, so the screen closes before any view exists.
        UserGuideActivity activity = Robolectric.buildActivity(UserGuideActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.contentLayout);
        assertTrue(activity.chapters.isEmpty());
    }
}

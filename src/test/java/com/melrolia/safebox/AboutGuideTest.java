/*
 * Drives the about and guide screens through helpers from the other start tests: the main screen's
 * drawer opens each entry, and the Settings screen's about row is clicked. Checks which activity
 * class answers and what text it shows, and that the drawer's choice of about screen follows the
 * device's manufacturer property.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.melrolia.safebox.activity.AboutActivity;
import com.melrolia.safebox.activity.EvenwellAboutActivity;
import com.melrolia.safebox.activity.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Job J16: main screen → drawer → about (by the phone's maker) and guide; Settings' About row. */
@RunWith(RobolectricTestRunner.class)
public class AboutGuideTest {

    @Before
    public void grant() {
        // Storage permission is granted first; without it the start path leads to the permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aboutShowsNameAndVersionAndGuideShowsPages() {
        Activity main = HideStartTest.mainScreen();
        Activity about = HideStartTest.drawer(main, "About");
        assertEquals(EvenwellAboutActivity.class, about.getClass());
        assertTrue(AppStartTest.hasText(about.findViewById(android.R.id.content), "Safebox"));
        assertTrue(AppStartTest.hasText(about.findViewById(android.R.id.content), "Version 1.0"));
        assertNotNull("Back shows", ((ImageView) about.getActionBar().getCustomView().findViewById(R.id.back)).getDrawable());
        Activity settings = HideStartTest.drawer(main, "Settings");
        SettingsTest.clickPreference(settings, "setting_about");
        // The Settings row is judged only by the intent it starts; that activity is never built
        // here.
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Overriding the manufacturer property makes the same drawer click yield the generic about
        // screen instead of the maker-specific one.
        ShadowSystemProperties.override("ro.product.manufacturer", "FIH");
        assertEquals(AboutActivity.class, HideStartTest.drawer(main, "About").getClass());

        Activity guide = HideStartTest.drawer(main, "Guide");
        assertEquals(TutorialActivity.class, guide.getClass());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        // The guide's pager holds four pages, and the motion-signature text must appear in the
        // page views it has built.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(AppStartTest.hasText(pager, "Motion signature"));
    }
}

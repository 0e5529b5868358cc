package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void upArrowOnlyForADeclaredParent() {
        Screen.parents = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), screen.swatch);
        assertTrue(screen.adLoaded);

        ActivityInfo parent = new ActivityInfo();
        parent.packageName = screen.getPackageName();
        parent.name = "com.Valrotro.DJ.Aisyah.Super.Bass.Parent";
        shadowOf(screen.getPackageManager()).addOrUpdateActivity(parent);
        Screen.parents = new String[] {"com.Valrotro.DJ.Aisyah.Super.Bass.Missing", parent.name};
        assertTrue(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        Screen.parents = new String[] {"com.Valrotro.DJ.Aisyah.Super.Bass.Missing"};
        assertFalse(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
    }

    public static class Screen extends AndromoActivity {
        static String[] parents;
        int swatch = -1;
        boolean adLoaded;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
            swatch = toolbarSwatchColor;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoaded = true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
        }
    }
}

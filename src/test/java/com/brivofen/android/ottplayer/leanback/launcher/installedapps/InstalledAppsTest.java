package com.brivofen.android.ottplayer.leanback.launcher.installedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ObjectAdapter;

import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.utils.ApplicationExtensionsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    private static final String GAMES = "com.example.games";
    private static final String MOVIES = "com.example.movies";
    private static final String TV_SETTINGS = "com.android.tv.settings";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    private void install(String packageName, String category, String... more) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = packageName;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        for (String c : more) {
            filter.addCategory(c);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The apps tab lists the installed leanback apps, last used first, and starts the one chosen. */
    @Test
    public void appsTabListsLeanbackAppsByLastUseAndLaunchesTheChosenOne() {
        install(GAMES, Intent.CATEGORY_LEANBACK_LAUNCHER);
        install(MOVIES, Intent.CATEGORY_LEANBACK_LAUNCHER);
        install(TV_SETTINGS, Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.example.phoneonly", Intent.CATEGORY_LAUNCHER);
        SharedPreferencesHelper.getAppPrefs().edit().putString("last_time_used_list",
                "[{\"packageName\":\"" + GAMES + "\",\"lastTimeUsed\":1000},"
                        + "{\"packageName\":\"" + MOVIES + "\",\"lastTimeUsed\":2000}]").commit();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerticalGridFragment fragment = new VerticalGridFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "TAG_APPS").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ObjectAdapter adapter = fragment.getAdapter();
        assertEquals(2, adapter.size());
        assertEquals(MOVIES, ((AppEntry) adapter.get(0)).getPackageName());
        assertEquals(GAMES, ((AppEntry) adapter.get(1)).getPackageName());

        View firstCard = ((androidx.leanback.widget.VerticalGridView) fragment.requireView()
                .findViewById(androidx.leanback.R.id.browse_grid)).getChildAt(0);
        assertNotNull(firstCard);
        firstCard.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(MOVIES, MOVIES + ".Main"), started.getComponent());
    }

    /** The app is the default launcher only when HOME resolves to its own package. */
    @Test
    public void defaultLauncherCheck() {
        install("com.example.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        assertFalse(ApplicationExtensionsKt.isDefaultLauncher(app));

        packages.removePackage("com.example.home");
        install(app.getPackageName(), Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        assertTrue(ApplicationExtensionsKt.isDefaultLauncher(app));
    }
}

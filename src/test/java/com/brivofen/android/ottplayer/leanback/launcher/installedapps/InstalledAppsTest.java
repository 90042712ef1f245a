/*
 * Tests the launcher's apps tab and its default-launcher check against Robolectric's
 * ShadowPackageManager. install() registers a package with one Main activity whose intent filter
 * has ACTION_MAIN and the given categories. The first test stores a last-use list in preferences
 * and attaches VerticalGridFragment to a bare FragmentActivity. It then lets the main looper run,
 * reads the adapter in order and clicks the first card. The second test sets the preferred HOME
 * activity two ways and reads ApplicationExtensionsKt.isDefaultLauncher after each.
 */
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
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.brivofen.android.ottplayer.R;

import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.utils.ApplicationExtensionsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    private static final String GAMES = "com.example.games";
    private static final String MOVIES = "com.example.movies";
    /**
     * Installed with the leanback category like the others, yet expected to be left off the list.
     */
    private static final String TV_SETTINGS = "com.android.tv.settings";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Packages added through this shadow are the ones app.getPackageManager() reports to the code
     * under test.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    private void install(String packageName, String category, String... more) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        // The activity is always the package name plus ".Main", which the click check rebuilds to
        // compare.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        // nonLocalizedLabel gives the activity a label without any string resource.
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
        // This app has only the plain launcher category, so the apps tab must leave it out.
        install("com.example.phoneonly", Intent.CATEGORY_LAUNCHER);
        // The last-use list is stored as JSON. MOVIES at 2000 is more recent than GAMES at 1000,
        // so MOVIES must come first.
        SharedPreferencesHelper.getAppPrefs().edit().putString("last_time_used_list",
                "[{\"packageName\":\"" + GAMES + "\",\"lastTimeUsed\":1000},"
                        + "{\"packageName\":\"" + MOVIES + "\",\"lastTimeUsed\":2000}]").commit();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerticalGridFragment fragment = new VerticalGridFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "TAG_APPS").commitNow();
        // Idling the main looper for 100 ms lets any posted loading finish before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The leanback apps in the order of last use, without the excluded ones and the apps
        // that have no leanback entry.
        List<String> listed = new ArrayList<>();
        ObjectAdapter adapter = fragment.getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            listed.add(((AppEntry) adapter.get(i)).getPackageName());
        }
        // Only the first two positions are compared, so whatever follows them is not checked by
        // this assertion.
        assertEquals(Arrays.asList(MOVIES, GAMES), listed.subList(0, 2));
        assertFalse(listed.contains(TV_SETTINGS));
        assertFalse(listed.contains("com.example.phoneonly"));

        VerticalGridView grid = fragment.requireView().findViewById(R.id.browse_grid);
        // This is null if the grid has not laid out position 0, and assertNotNull reports that
        // before the click.
        ItemBridgeAdapter.ViewHolder first = (ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        // Clicking the first card must start the MOVIES activity, because MOVIES is listed first.
        first.getViewHolder().view.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(MOVIES, MOVIES + ".Main"), started.getComponent());
    }

    /** The app is the default launcher only when HOME resolves to its own package. */
    @Test
    public void defaultLauncherCheck() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // Component in the app's own package under the LauncherActivity class name, given a HOME
        // filter below.
        ComponentName ours = new ComponentName(app, "com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity");
        packages.addActivityIfNotPresent(ours);
        packages.addIntentFilterForActivity(ours, home);
        install("com.example.home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Main");
        ComponentName[] both = {ours, other};
        PackageManager pm = app.getPackageManager();

        // With the other app preferred, HOME resolves outside the app's package, so the check is
        // false.
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, both, other);
        assertFalse(ApplicationExtensionsKt.isDefaultLauncher(app));

        // The other package's preference is cleared first, so that only the app's own preference
        // is left for HOME to resolve to.
        pm.clearPackagePreferredActivities("com.example.home");
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, both, ours);
        assertTrue(ApplicationExtensionsKt.isDefaultLauncher(app));
    }
}

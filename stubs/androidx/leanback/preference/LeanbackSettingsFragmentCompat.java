// Stand-in for androidx.leanback.preference.LeanbackSettingsFragmentCompat (leanback-preference
// is not served here): hosts the settings panes in a container of its own, child fragment
// manager; each pane after the first goes on the back stack, and the back key pops it.
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackSettingsFragmentCompat extends Fragment
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private static final String PREFERENCE_FRAGMENT_TAG =
            "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";
    /** Fixed id of the pane container, so panes restored after a re-creation find it again. */
    private static final int PREFERENCE_CONTAINER_ID = 0x0b5e0001;

    private final OnBackPressedCallback mBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };

    private final FragmentManager.OnBackStackChangedListener mBackStackListener =
            () -> mBackCallback.setEnabled(getChildFragmentManager().getBackStackEntryCount() > 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mBackCallback);
        getChildFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        mBackStackListener.onBackStackChanged();
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout panes = new FrameLayout(inflater.getContext());
        panes.setId(PREFERENCE_CONTAINER_ID);
        // The pane fills the whole root, where the library's layout holds preference panes in a
        // fixed-width panel at the screen's end.
        root.addView(panes, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    @Override
    public void onDestroy() {
        getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        super.onDestroy();
    }

    /** Shows the choices of a ListPreference or MultiSelectListPreference as a pane; other dialogs are not handled. */
    @Override
    public boolean onPreferenceDisplayDialog(@NonNull PreferenceFragmentCompat caller, Preference pref) {
        final Fragment f;
        if (pref instanceof ListPreference) {
            f = LeanbackListPreferenceDialogFragmentCompat.newInstanceSingle(pref.getKey());
        } else if (pref instanceof MultiSelectListPreference) {
            f = LeanbackListPreferenceDialogFragmentCompat.newInstanceMulti(pref.getKey());
        } else {
            // An EditTextPreference also lands here, where the library shows it as an edit pane.
            return false;
        }
        f.setTargetFragment(caller, 0);
        startPreferenceFragment(f);
        return true;
    }

    /** Called when the first pane is to be shown; it calls {@link #startPreferenceFragment}. */
    public abstract void onPreferenceStartInitialScreen();

    /** Shows a pane (preference fragment or list dialog fragment); the one shown before goes on the back stack. */
    public void startPreferenceFragment(@NonNull Fragment fragment) {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment prevFragment = fm.findFragmentByTag(PREFERENCE_FRAGMENT_TAG);
        if (prevFragment != null) {
            transaction.addToBackStack(null)
                    .replace(PREFERENCE_CONTAINER_ID, fragment, PREFERENCE_FRAGMENT_TAG);
        } else {
            transaction.add(PREFERENCE_CONTAINER_ID, fragment, PREFERENCE_FRAGMENT_TAG);
        }
        transaction.commit();
    }
}

// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragmentCompat (leanback-preference
// is not served here): a PreferenceFragmentCompat over the served androidx.preference whose view is,
// as in the library, the screen title above a "main_frame" FrameLayout that holds the preference
// list; it hands preference screens, dialogs and fragments to its parent fragment (the
// LeanbackSettingsFragmentCompat that hosts it).
package androidx.leanback.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is the default RecyclerView of PreferenceFragmentCompat, where the library's
        // fragment uses a leanback VerticalGridView.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout frame = new LinearLayout(inflater.getContext());
        frame.setOrientation(LinearLayout.VERTICAL);
        // Colors, text size and padding (in pixels) are fixed here, where the library takes them
        // from its layout and theme.
        frame.setBackgroundColor(Color.parseColor("#21272A"));
        TextView title = new TextView(inflater.getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTextColor(Color.WHITE);
        title.setPadding(48, 32, 48, 16);
        PreferenceScreen screen = getPreferenceScreen();
        CharSequence text = screen != null ? screen.getTitle() : null;
        title.setText(text);
        title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        frame.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout mainFrame = new FrameLayout(inflater.getContext());
        // The library's id, merged into the app's resources under the same name.
        int mainFrameId = inflater.getContext().getResources()
                .getIdentifier("main_frame", "id", inflater.getContext().getPackageName());
        mainFrame.setId(mainFrameId != 0 ? mainFrameId : View.generateViewId());
        mainFrame.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(mainFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return frame;
    }

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}

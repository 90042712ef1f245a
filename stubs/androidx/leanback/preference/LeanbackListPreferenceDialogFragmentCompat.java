// Stand-in for androidx.leanback.preference.LeanbackListPreferenceDialogFragmentCompat
// (leanback-preference is not served here): the choice list of a ListPreference or
// MultiSelectListPreference shown as a pane. Its view holds the dialog title, the dialog message
// (android.R.id.message) and the choices in a VerticalGridView (android.R.id.list); choosing an
// entry goes through the preference's change listener and closes the pane.
package androidx.leanback.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridView;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public class LeanbackListPreferenceDialogFragmentCompat extends LeanbackPreferenceDialogFragmentCompat {
    private static final String ARG_MULTI = "multi";

    private boolean mMulti;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private CharSequence mDialogTitle;
    private CharSequence mDialogMessage;
    private String mInitialSelection;
    private Set<String> mInitialSelections;

    public static LeanbackListPreferenceDialogFragmentCompat newInstanceSingle(String key) {
        return newInstance(key, false);
    }

    public static LeanbackListPreferenceDialogFragmentCompat newInstanceMulti(String key) {
        return newInstance(key, true);
    }

    private static LeanbackListPreferenceDialogFragmentCompat newInstance(String key, boolean multi) {
        final Bundle args = new Bundle(2);
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_MULTI, multi);
        final LeanbackListPreferenceDialogFragmentCompat fragment = new LeanbackListPreferenceDialogFragmentCompat();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DialogPreference preference = getPreference();
        mDialogTitle = preference.getDialogTitle();
        mDialogMessage = preference.getDialogMessage();
        if (preference instanceof MultiSelectListPreference) {
            mMulti = true;
            mEntries = ((MultiSelectListPreference) preference).getEntries();
            mEntryValues = ((MultiSelectListPreference) preference).getEntryValues();
            mInitialSelections = new HashSet<>(((MultiSelectListPreference) preference).getValues());
        } else if (preference instanceof ListPreference) {
            mMulti = false;
            mEntries = ((ListPreference) preference).getEntries();
            mEntryValues = ((ListPreference) preference).getEntryValues();
            mInitialSelection = ((ListPreference) preference).getValue();
        } else {
            throw new IllegalArgumentException("Preference must be a ListPreference or MultiSelectListPreference");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.parseColor("#21272A"));

        TextView titleView = text(view, 22, Color.WHITE);
        if (!TextUtils.isEmpty(mDialogTitle)) titleView.setText(mDialogTitle);
        else titleView.setVisibility(View.GONE);

        TextView messageView = text(view, 14, Color.LTGRAY);
        messageView.setId(android.R.id.message);
        if (!TextUtils.isEmpty(mDialogMessage)) messageView.setText(mDialogMessage);
        else messageView.setVisibility(View.GONE);

        VerticalGridView list = new VerticalGridView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        list.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ALIGNED);
        list.setAdapter(onCreateAdapter());
        view.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        list.requestFocus();
        return view;
    }

    private static TextView text(LinearLayout parent, int sp, int color) {
        TextView t = new TextView(parent.getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setPadding(48, 24, 48, 12);
        parent.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    public RecyclerView.Adapter onCreateAdapter() {
        return mMulti ? new AdapterMulti() : new AdapterSingle();
    }

    private int count() {
        return mEntries == null ? 0 : mEntries.length;
    }

    private void close() {
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    static class ChoiceHolder extends RecyclerView.ViewHolder {
        final CompoundButton button;

        ChoiceHolder(CompoundButton button) {
            super(button);
            this.button = button;
        }
    }

    private ChoiceHolder holder(ViewGroup parent, CompoundButton button) {
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setPadding(24, 16, 24, 16);
        button.setFocusable(true);
        button.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ChoiceHolder(button);
    }

    private class AdapterSingle extends RecyclerView.Adapter<ChoiceHolder> {
        @NonNull
        @Override
        public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return holder(parent, new RadioButton(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull final ChoiceHolder holder, int position) {
            holder.button.setText(mEntries[position]);
            holder.button.setChecked(TextUtils.equals(mEntryValues[position], mInitialSelection));
            holder.button.setOnClickListener(v -> {
                final int index = holder.getBindingAdapterPosition();
                if (index < 0) return;
                final String entry = mEntryValues[index].toString();
                final ListPreference preference = (ListPreference) getPreference();
                if (preference.callChangeListener(entry)) {
                    preference.setValue(entry);
                    mInitialSelection = entry;
                }
                close();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return count();
        }
    }

    private class AdapterMulti extends RecyclerView.Adapter<ChoiceHolder> {
        @NonNull
        @Override
        public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return holder(parent, new CheckBox(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull final ChoiceHolder holder, int position) {
            holder.button.setText(mEntries[position]);
            holder.button.setChecked(mInitialSelections.contains(mEntryValues[position].toString()));
            holder.button.setOnClickListener(v -> {
                final int index = holder.getBindingAdapterPosition();
                if (index < 0) return;
                final String entry = mEntryValues[index].toString();
                final Set<String> values = new HashSet<>(mInitialSelections);
                if (!values.remove(entry)) values.add(entry);
                final MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
                if (preference.callChangeListener(new HashSet<>(values))) {
                    preference.setValues(new HashSet<>(values));
                    mInitialSelections = values;
                }
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return count();
        }
    }
}

/*
 * Shows an error message with an exit button and a try-again button, driven by the remote's center
 * key. The factory stores the message and a kind string in the arguments. onCreateView reads the
 * message, and the key listener installed in onResume sends a center press to whichever button has
 * focus. A static flag shared by all instances lets only one such dialog be added at a time: show
 * sets it after a successful commit, and onDismiss clears it.
 */
package com.brivofen.android.ottplayer.dialogfragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;

public class ErrorDialogFragment extends DialogFragment {
    private static final String RECEIVER = "receiver";
    private static final String KIND = "kind";
    private static final String ERROR_MSG_KEY = "error_ms_key";
    public static final String ERROR = "error";
    /**
     * Static, so it spans every instance: while any error dialog is up, further show calls do
     * nothing until that dialog is dismissed.
     */
    private static boolean sIsShown;
    private Button exitButton;
    private Button tryAgainButton;
    private View.OnClickListener onErrorClickListener;

    /**
     * Message and kind are kept in the arguments bundle, which the framework restores with the
     * fragment, rather than in fields.
     */
    public static ErrorDialogFragment newInstance(String message, String kind) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_MSG_KEY, message);
        args.putString(KIND, kind);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_dialog_fragment, container, false);

        TextView message = view.findViewById(R.id.logout_message);
        exitButton = view.findViewById(com.bulsat.android.bbox.R.id.logout_btn_exit);
        tryAgainButton = view.findViewById(com.bulsat.android.bbox.R.id.logout_btn_ok);

        message.setText(getErrorMessage());
        // Focus starts on try again, so a center press right away retries rather than exits the
        // app.
        tryAgainButton.requestFocus();
        getArguments().getString(KIND);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set in onResume, when the dialog exists. It acts only on the key-up of a
        // press with no repeats, so the key-down and held-key repeats never fire a button.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                // The raw key code is first mapped per device by DPadKeyHelper, so a device whose
                // select key reports another code still counts as center.
                if (KeyEvent.KEYCODE_DPAD_CENTER
                        == DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(event.getKeyCode())) {
                    if (exitButton.hasFocus()) {
                        ExitAppUtil.INSTANCE.exitApp(getActivity());
                    } else if (tryAgainButton.hasFocus()) {
                        handleTryAgainBtnClicked();
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the dialog's normal key handling,
            // Back included, still runs.
            return false;
        });
    }

    /**
     * With an empty or missing kind the dialog stays open and nothing is called. With kind ERROR
     * the registered listener runs before dismissal, and any other kind just dismisses. The key
     * listener ignores the returned value.
     */
    private boolean handleTryAgainBtnClicked() {
        String kind = getArguments().getString(KIND);
        if (TextUtils.isEmpty(kind)) {
            return true;
        }
        if (kind.equals(ERROR)) {
            // Called without a null check, so setOnErrorClickListener must be called before a
            // dialog of kind ERROR can be confirmed.
            onErrorClickListener.onClick(tryAgainButton);
        }
        dismiss();

        return false;
    }

    private String getErrorMessage() {
        String errorMsg = "";
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default also gives "" when the key maps to null, so the text
            // view never receives null.
            errorMsg = args.getString(ERROR_MSG_KEY, "");
        }
        return errorMsg;
    }

    public void setOnErrorClickListener(View.OnClickListener listener) {
        onErrorClickListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (sIsShown) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        try {
            transaction.commit();
            // Set only after commit returns, so a failed commit leaves later show calls free to
            // try again.
            sIsShown = true;
        } catch (IllegalStateException ex) {
            // commit() can fail after the state was saved; the dialog is then simply not shown
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the static flag here lets the next error dialog be shown.
        ErrorDialogFragment.sIsShown = false;
        super.onDismiss(dialog);
    }

}

/*
 * Untitled dialog that offers a system update through an install button and a not-now button. The
 * host supplies the install action through setOnConfirmBtnClickListener, and the dialog dismisses
 * itself after either button is pressed.
 */
package com.brivofen.android.ottplayer.ota;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.brivofen.android.ottplayer.R;

public class SystemUpdateDialogFragment extends DialogFragment {

    private Button mCancel;
    private Button mUpdate;

    private View.OnClickListener onConfirmBtnClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.system_update_dialog, container, false);

        mCancel = view.findViewById(R.id.update_dialog_notnow_button);
        mUpdate = view.findViewById(R.id.update_dialog_install_button);

        // The not-now button is shown only when the dialog is cancelable, so a non-cancelable
        // dialog offers no way to decline.
        mCancel.setVisibility(isCancelable() ? View.VISIBLE : View.GONE);
        mCancel.setOnClickListener(button -> dismiss());
        // Without a listener set, install just dismisses the dialog, so the host must register the
        // action before the user taps.
        mUpdate.setOnClickListener(button -> {
            if (onConfirmBtnClickListener != null) {
                onConfirmBtnClickListener.onClick(button);
            }

            dismiss();
        });
        // Install takes the initial focus so a D-pad user lands on it.
        mUpdate.requestFocus();

        return view;
    }

    public void setOnConfirmBtnClickListener(View.OnClickListener listener) {
        onConfirmBtnClickListener = listener;
    }
}

/*
 * Shows a yes/no AlertDialog and forwards the tapped button to an optional listener. A caller
 * creates the fragment, sets title, message and listener, then shows it. onCreateDialog reads
 * those fields at that moment, and each button click goes through confirm, which passes true or
 * false.
 */
package pt.cytafen.core.ggutils.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pt.cytafen.core.ggstyles.R;

/**
 * Yes/no dialog. The answer goes to the listener as onConfirm(true) or onConfirm(false); idto is
 * -1, since no caller ties the dialog to a row.
 */
public class GGFragmentConfirm extends DialogFragment {

    /**
     * Kept only in instance fields, so they must be set before the dialog is created; a null title
     * or message shows none.
     */
    private String _title;
    private String _message;
    private OnConfirmListenner _listenner;

    public static GGFragmentConfirm newInstance() {
        return new GGFragmentConfirm();
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public void setOnConfirmListenner(OnConfirmListenner listenner) {
        _listenner = listenner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached when the dialog is built.
        return new AlertDialog.Builder(requireContext())
                .setTitle(_title)
                .setMessage(_message)
                .setPositiveButton(R.string.gg_confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm(true);
                    }
                })
                .setNegativeButton(R.string.gg_confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm(false);
                    }
                })
                .create();
    }

    /**
     * With no listener set, a tap only closes the dialog, since AlertDialog buttons dismiss it
     * after their click handler runs.
     */
    private void confirm(boolean isConfirm) {
        if (_listenner != null) {
            _listenner.onConfirm(isConfirm, -1);
        }
    }

    public interface OnConfirmListenner {
        void onConfirm(boolean isConfirm, long idto);
    }
}

/*
 * Keeps at most one choice dialog on screen through a lazily created singleton and passes its
 * button clicks to the caller's DialogCallback.
 */
package app.config;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import res.IdRes;
import res.LayoutIds;
import res.StyleIds;

import callback.DialogCallback;

public class DialogManager {

    private Dialog dialog;
    private static DialogManager instance;

    private DialogManager() {
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * A dialog that exists but is not showing is left in the field; the next showDialog overwrites
     * it.
     */
    public void dismissDialog() {
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes any dialog still showing first. The callback runs before the dismiss. Cancel closes
     * the dialog without calling the callback.
     */
    public void showDialog(Context context, DialogCallback callback) {
        dismissDialog();
        dialog = new Dialog(context, StyleIds.dialogStyle);
        dialog.setContentView(LayoutIds.choiceDialog);
        // Back presses and outside touches cannot close it, so the three buttons are the only way
        // out.
        dialog.setCancelable(false);
        dialog.findViewById(IdRes.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callback is first dereferenced here at click time, so a null callback fails on
                // the first click rather than in showDialog.
                callback.onPositive();
                dismissDialog();
            }
        });
        dialog.findViewById(IdRes.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onNegative();
                dismissDialog();
            }
        });
        dialog.findViewById(IdRes.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.show();
    }

}

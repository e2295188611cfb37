// Stand-in for the game's core UI kit: a dialog with a title, a message and two buttons, drawn by
// an AlertDialog; a button click hands its view to the listener, which dismisses the dialog itself.
package com.brineria.gwjniutils.gwcoreutils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaterialDialog {
    private final AlertDialog mDialog;
    private final Map<Integer, View.OnClickListener> mListeners = new LinkedHashMap<>();

    public MaterialDialog(Activity activity) {
        mDialog = new AlertDialog.Builder(activity).create();
    }

    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MaterialDialog setTitle(int resId) {
        mDialog.setTitle(resId);
        return this;
    }

    public MaterialDialog setMessage(int resId) {
        mDialog.setMessage(mDialog.getContext().getString(resId));
        return this;
    }

    public MaterialDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setButton(DialogInterface.BUTTON_POSITIVE, resId, listener);
    }

    public MaterialDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setButton(DialogInterface.BUTTON_NEGATIVE, resId, listener);
    }

    private MaterialDialog setButton(int which, int resId, View.OnClickListener listener) {
        mDialog.setButton(which, mDialog.getContext().getString(resId), (DialogInterface.OnClickListener) null);
        mListeners.put(which, listener);
        return this;
    }

    public void show() {
        mDialog.show();
        for (Map.Entry<Integer, View.OnClickListener> entry : mListeners.entrySet()) {
            mDialog.getButton(entry.getKey()).setOnClickListener(entry.getValue());
        }
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}

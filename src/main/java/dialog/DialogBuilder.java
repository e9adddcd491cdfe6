package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * An alert dialog put together step by step; what is set after show() still counts, since the
 * listeners are read when a button is pressed. In list mode it has a check box under the list
 * title, whose state the result carries.
 */
public class DialogBuilder {
    public static class Result {
        public final int buttonId;
        public final boolean checked;

        Result(int buttonId, boolean checked) {
            this.buttonId = buttonId;
            this.checked = checked;
        }
    }

    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private CheckBox checkBox;
    private boolean cancelable = true;
    private boolean autoDismiss = true;
    private Function1<Result, Unit> resultListener;
    private Function0<Unit> onConfirm;
    private Function0<Unit> onCancel;
    private Function0<Unit> onDismiss;

    public DialogBuilder(FragmentActivity activity, String message, String title, int type) {
        builder = new AlertDialog.Builder(activity).setMessage(message).setTitle(title);
        checkBox = new CheckBox(activity);
        checkBox.setVisibility(android.view.View.GONE);
        builder.setView(checkBox);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    public void setPositiveText(String text) {
        builder.setPositiveButton(text, null);
    }

    public void setIconRes(int res) {
        builder.setIcon(res);
        if (dialog != null) dialog.setIcon(res);
    }

    public void setResultListener(Function1<Result, Unit> listener) {
        resultListener = listener;
    }

    public void setCancelableOnTouch(boolean value) {
        if (dialog != null) dialog.setCanceledOnTouchOutside(value);
    }

    public void setAutoDismiss(boolean value) {
        autoDismiss = value;
    }

    public void setListMode(boolean value) {
        checkBox.setVisibility(value ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public void setListTitle(String title) {
        checkBox.setText(title);
    }

    public void setOnConfirm(Function0<Unit> listener) {
        onConfirm = listener;
    }

    public void setOnCancel(Function0<Unit> listener) {
        onCancel = listener;
    }

    public void setOnDismiss(Function0<Unit> listener) {
        onDismiss = listener;
    }

    public Dialog dialog() {
        return dialog;
    }

    public void show() {
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(d -> {
            if (onCancel != null) onCancel.invoke();
        });
        builder.setOnDismissListener(d -> {
            if (onDismiss != null) onDismiss.invoke();
        });
        dialog = builder.show();
        android.widget.Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setOnClickListener(v -> onButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void onButton(int buttonId) {
        if (resultListener != null) resultListener.invoke(new Result(buttonId, checkBox.isChecked()));
        if (buttonId == DialogInterface.BUTTON_POSITIVE && onConfirm != null) onConfirm.invoke();
        if (autoDismiss) dialog.dismiss();
    }
}

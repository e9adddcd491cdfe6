package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Signal;

/**
 * An alert dialog put together step by step; what is set after show() still counts, since the
 * listeners are read when a button is pressed. Under its message are its text, description and
 * trial days, each shown once set. In list mode it has a check box under the list title, whose
 * state the result carries. Its close is told by onClose().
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
    private final LinearLayout content;
    private final TextView description;
    private final TextView trialDays;
    private CheckBox checkBox;
    private final Signal<Object> onClose = new Signal<>();
    private boolean cancelable = true;
    private boolean autoDismiss = true;
    private Function1<Result, Unit> resultListener;
    private Function0<Unit> onConfirm;
    private Function0<Unit> onCancel;
    private Function0<Unit> onDismiss;

    public DialogBuilder(FragmentActivity activity, String message, String text, int type) {
        builder = new AlertDialog.Builder(activity).setMessage(message);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, 0, padding, 0);
        showLine(addLine(activity), text);
        description = addLine(activity);
        trialDays = addLine(activity);
        checkBox = new CheckBox(activity);
        checkBox.setVisibility(android.view.View.GONE);
        content.addView(checkBox);
        builder.setView(content);
    }

    private TextView addLine(FragmentActivity activity) {
        TextView line = new TextView(activity);
        line.setVisibility(android.view.View.GONE);
        content.addView(line);
        return line;
    }

    private static void showLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(text == null ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
        if (dialog != null) dialog.setTitle(title);
    }

    public void setDescription(String text) {
        showLine(description, text);
    }

    public void setIcon(int res) {
        setIconRes(res);
    }

    public void setTrialDays(int days) {
        showLine(trialDays, i18n.Strings.format("Trial days: {0}", days));
    }

    /**
     * The unlock button and what it does; the dialog closes after it.
     */
    public void setOnUnlock(Function0<Unit> listener) {
        builder.setPositiveButton(i18n.Strings.get("Unlock"), null);
        setOnConfirm(listener);
    }

    public Signal<Object> onClose() {
        return onClose;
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
            onClose.dispatch(null);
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

/*
 * Shows a one-time welcome dialog for an egg hunt as a guide step, logging a "welcome" analytics
 * event when it does. The dialog is closed from several places. Before the dialog is built, the
 * stage context is flagged as showing a dialog and registered with StageHelper. The dismiss
 * listener clears that flag and then runs the caller's callback. From doStart, that callback is
 * the step's stop.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import i18n.Strings;

import java.util.HashMap;
import java.util.Map;

import context.StageContext;

import analytics.Analytics;

import app.LandscapeApp;

import helper.StageHelper;

import yo.app.R;

public class EggHuntGuide extends GuideStep {
    public EggHuntGuide(GuideController guideHost) {
        super(guideHost);
    }

    private void finishWelcome() {
        stop();
    }

    private static void onOkClick(Dialog dialog, View view) { dialog.dismiss(); }

    private static void onImageClick(Dialog dialog, View view) { dialog.dismiss(); }

    /**
     * A null runnable is ignored, so showWelcomeDialog can be called without a completion action.
     */
    private static void onDialogDismiss(Runnable runnable, DialogInterface dialogInterface) {
        if (runnable != null) runnable.run();
    }

    @Override
    protected void doStart() {
        showWelcomeDialog(() -> finishWelcome());
    }

    /**
     * Public so the dialog can be shown outside the guide flow; onDismiss runs only after the
     * stage flag is cleared.
     */
    public void showWelcomeDialog(Runnable onDismiss) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("action", "welcome");
        Analytics.logEvent("eggHunt", paramMap);

        LandscapeApp landscapeApp = host.getMainFragment().getLandscapeApp();

        StageContext stageContext = landscapeApp.getStage().hud.getLandscapeContext().stageContext;
        // Marks the stage as showing a dialog before it is built; the dismissal clears the flag.
        stageContext.dialogShown = true;
        StageHelper.register(stageContext);

        String title = Strings.get("Easter egg hunt");
        // The {0} placeholder is filled with the literal count "15".
        String summary = Strings.format("Try to find {0} eggs we have hidden in YoWindow", "15");

        View dialogView = LayoutInflater.from(host.getMainFragment().getActivity()).inflate(R.layout.new_feature_dialog_layout, null);
        ((TextView)dialogView.findViewById(R.id.title)).setText(title);
        ((TextView)dialogView.findViewById(R.id.summary)).setText(summary);
        ((TextView)dialogView.findViewById(R.id.caption_text)).setVisibility(View.GONE);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(landscapeApp.getContext());
        alertBuilder.setView(dialogView)
                .setCancelable(true);
        // Created before the button and image listeners are attached, because both lambdas capture
        // this dialog to dismiss it.
        final Dialog dialog = alertBuilder.create();

        Button okButton = dialogView.findViewById(R.id.ok_button);
        okButton.setText(Strings.get("Start"));
        // The OK button and the image both only dismiss the dialog, so each click reaches the same
        // dismiss listener below.
        okButton.setOnClickListener((View view) -> onOkClick(dialog, view));

        ImageView image = dialogView.findViewById(R.id.image);
        image.setImageDrawable(ResourcesCompat.getDrawable(host.getMainFragment().getResources(), R.drawable.egg_hunt_512, null));
        image.setOnClickListener((View view) -> onImageClick(dialog, view));

        // Taps outside are ignored, but setCancelable(true) still lets the back action cancel,
        // which also dismisses.
        dialog.setCanceledOnTouchOutside(false);
        // The flag is cleared before the callback, so code run from onDismiss already sees the
        // stage without a dialog.
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            stageContext.dialogShown = false;
            onDialogDismiss(onDismiss, dialogInterface);
        });
        dialog.show();
    }
}

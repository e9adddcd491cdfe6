/*
 * Guide step that offers the full version. On entry it either opens the direct purchase flow or
 * shows a sale dialog with the discount, a feature summary, a localized image and a Remind Me
 * Later checkbox. The buttons open the store and stop the step. Cancelling records the checkbox
 * and, when it is checked, reschedules the next sale offer with a doubled interval. Dismissal
 * always tells the main fragment the dialog is gone, matching the onDialogShown call made before
 * show.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import app.logging.AppLog;

import engine.Engine;

import i18n.Strings;

import license.LicenseManager;

import settings.FeatureSchedule;
import settings.FeatureUtils;

import store.StoreLauncher;

import kotlin.collections.ArraysKt;

import yo.app.R;

/**
 * Shows the sale dialog step of the guide.
 */
public class SaleDialogGuide extends GuideStep {
    /**
     * Copied from the checkbox on cancel, on dismiss or on an image tap; read by onSkipSale.
     */
    private boolean remindMe = false;

    public SaleDialogGuide(GuideController host) {
        super(host);
    }

    /**
     * Store button path; it leaves remindMe as it was.
     */
    private void openStoreAndDismiss(Dialog dialog, View v) {
        openStorePage();
        dialog.dismiss();
        stop();
    }

    private void rememberAndOpenStore(CheckBox checkBox, Dialog dialog, View v) {
        remindMe = checkBox.isChecked();
        openStorePage();
        dialog.dismiss();
        stop();
    }

    private void onCancelRemind(CheckBox checkBox, DialogInterface dialog) {
        remindMe = checkBox.isChecked();
        this.onSkipSale();
    }

    private void onDismissSaveChoice(CheckBox checkBox, DialogInterface dialog) {
        remindMe = checkBox.isChecked();
        this.host.getMainFragment().onDialogDismissed();
    }

    /**
     * Reached through cancel, such as a back press or an outside touch. Example with remindMe
     * true, now 5000 and interval 1000: the next sale time becomes 6000 and the stored interval
     * 2000, so the following skip waits twice as long.
     */
    private void onSkipSale() {
        AppLog.info("skipped, remindMe=" + remindMe);
        if (remindMe) {
            long now = FeatureUtils.currentTimeMs();
            long interval = FeatureSchedule.getInterval("sale");
            FeatureSchedule.setInterval("sale", interval * 2);
            FeatureSchedule.setNextTime("sale", now + interval);
        }
        stop();
    }

    private void openStorePage() {
        StoreLauncher.openStore(host.getMainFragment().getActivity());
    }

    private void showSaleDialog() {
        // Marks the offer as shown and sets its next time to -1 before building the dialog.
        FeatureSchedule.markShown("sale");
        FeatureSchedule.setNextTime("sale", -1L);
        View dialogView = LayoutInflater.from(this.getMainActivity()).inflate(R.layout.sale_dialog_layout, null);
        long discount = Engine.getInstance().getSale().getDiscount();

        ((TextView) dialogView.findViewById(R.id.name)).setText("SkyView - " + Strings.get("Full Version"));
        ((TextView) dialogView.findViewById(R.id.sale)).setText(Strings.format("Sale! {0}% off", discount + ""));
        TextView summaryView = dialogView.findViewById(R.id.summary);
        String summary = Strings.get("No ads, no limitations, all landscapes available") + "\n- " + Strings.get("Forecast in notification area");
        // When a translation for the forecast line exists, the three features are listed as
        // separate bullet lines.
        if (Strings.lookup("Forecast in notification area") != null) {
            summary = "- " + Strings.get("No advertising") + "\n- " + Strings.get("All landscapes available") + "\n- " + Strings.get("Forecast in notification area");
        }
        summaryView.setText(summary);


        final CheckBox checkBox = dialogView.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // The checkbox starts checked, so cancelling without touching it reschedules the offer.
        checkBox.setChecked(true);
        checkBox.setText(Strings.get("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getLandscapeApp().getContext());
        builder.setView(dialogView).setCancelable(true);
        final Dialog dialog = builder.create();

        Button addButton = dialogView.findViewById(R.id.add_button);
        addButton.setText(Strings.get("Get Full Version"));

        addButton.setOnClickListener((v)-> this.openStoreAndDismiss(dialog, v));
        ImageView imageView = dialogView.findViewById(R.id.image);
        imageView.setOnClickListener((v)-> this.rememberAndOpenStore(checkBox, dialog, v));

        // The image path is built from the discount and a language code. Ukrainian uses the
        // Russian image, and any code outside the list falls back to English; e.g. fr gives
        // /fr.png and sv gives /en.png.
        String url = "http://skyview.example/img/forever/sale" + discount;
        String lang = Strings.getLocale();
        lang =  Strings.getLanguage(lang);
        if ("uk".equals(lang)) {
            lang = "ru";
        }
        String[] languages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
        if (!ArraysKt.contains(languages, lang)) {
            lang = "en";
        }
        url += "/" + lang + ".png";

        // Picasso fits the image to the view and shows a placeholder until it loads.
        Picasso.get().load(url).fit().placeholder(R.drawable.ic_yowindow).into(imageView);
        dialog.setCanceledOnTouchOutside(true);
        // On cancel, Android calls the cancel listener and then the dismiss listener; dismiss()
        // from a button triggers only the dismiss listener, so the button paths call stop
        // themselves.
        dialog.setOnCancelListener((d)->this.onCancelRemind(checkBox, d));
        dialog.setOnDismissListener((d)->this.onDismissSaveChoice(checkBox, d));
        host.getMainFragment().onDialogShown();
        dialog.show();
    }

    private void showSaleOrPurchase() {
        // A direct purchase license state opens purchase instead, without marking the sale as
        // shown.
        if (LicenseManager.INSTANCE.getState().isDirectPurchase()) {
            StoreLauncher.openPurchase(this.host.getMainFragment().getContext(), true);
            return;
        }
        showSaleDialog();
    }

    @Override
    protected void onEnter() {
        this.showSaleOrPurchase();
    }
}

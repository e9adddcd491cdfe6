/*
 * Stand-in for the app store (the full version's page and purchase), which can't be had here. It
 * shows the store's answer in a dialog: nothing is sold, so the app stays unpaid.
 */
package store;

import android.app.AlertDialog;
import android.content.Context;

import app.logging.AppLog;

public class StoreLauncher {
    public static void openStore(Context context) {
        show(context, "Full Version: the store is not reachable here, nothing was bought.");
    }

    public static void openPurchase(Context context, boolean sale) {
        show(context, "Purchase" + (sale ? " (sale)" : "") + ": the store is not reachable here, nothing was bought.");
    }

    private static void show(Context context, String message) {
        AppLog.info("StoreLauncher", message);
        new AlertDialog.Builder(context).setTitle("Store").setMessage(message).setPositiveButton("OK", null).show();
    }
}

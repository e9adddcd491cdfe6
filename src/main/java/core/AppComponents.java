package core;

import android.content.Context;

import app.logging.AppLog;
import rs.lib.mp.thread.ThreadController;

/**
 * The running application's components: its context and its main thread.
 */
public class AppComponents {
    private static Component instance;

    public static void init(Context context) {
        instance = new Component(context.getApplicationContext());
    }

    public static Component get() {
        return instance;
    }

    public static class Component {
        private final Context context;

        Component(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public ThreadController getThreadController() {
            return ThreadController.getMain();
        }

        public void refresh() {
            AppLog.info("AppComponents", "refresh");
        }
    }
}

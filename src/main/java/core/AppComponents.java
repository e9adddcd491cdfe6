package core;

import android.content.Context;

import app.logging.AppLog;
import rs.lib.mp.thread.ThreadController;

/**
 * The running application's components: its context and its main thread.
 */
public class AppComponents {
    public static Component instance;
    public static Component component;

    public static void init(Context context) {
        instance = new Component(context.getApplicationContext());
        component = instance;
    }

    public static Component get() {
        return instance;
    }

    public static Component getInstance() {
        return instance;
    }

    public static Component instance() {
        return instance;
    }

    public static class Component {
        private final Context context;

        Component(Context context) {
            this.context = context;
        }

        public Component get() {
            return this;
        }

        public Context getContext() {
            return context;
        }

        public Context context() {
            return context;
        }

        public ThreadController threads() {
            return ThreadController.getMain();
        }

        public ThreadController getThreadController() {
            return ThreadController.getMain();
        }

        public ThreadController getMainHandler() {
            return ThreadController.getMain();
        }

        public void refresh() {
            AppLog.info("AppComponents", "refresh");
        }
    }
}

package helper;

import context.StageContext;

/**
 * Holds the stage context that the app registered last: the one whose state counts.
 */
public class StageHelper {
    private static StageContext current;

    public static void register(StageContext context) {
        // Each call replaces the previous context; the older ones are not kept.
        current = context;
    }

}

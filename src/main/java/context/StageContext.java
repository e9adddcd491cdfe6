package context;

/**
 * What the stage shares with the code above it: whether a dialog is shown over it.
 */
public class StageContext {
    public boolean dialogShown;
}

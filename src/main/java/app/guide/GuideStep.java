package app.guide;

/**
 * A guide whose start enters its step: doStart() by default enters it (onEnter()), which by
 * default shows it (show()). On stop the step is released.
 */
public class GuideStep extends Guide {
    public GuideStep(GuideController host) {
        super(host);
    }

    @Override
    protected void onStart() {
        doStart();
    }

    protected void doStart() {
        onEnter();
    }

    protected void onEnter() {
        show();
    }

    public void show() {
    }

    public void release() {
    }

    @Override
    protected void onCleanup() {
        // Cleanup always calls release, so a subclass frees there what show() made.
        release();
    }
}

package eltabex.mv.displays;

/** What the display managers report back after handling a batch of model events. */
public class EventResult {
    /**
     * Both flags can be set but never cleared, so each batch needs a new instance.
     */
    private boolean d_repaint;
    private boolean d_boundsChanged;

    public void requestRepaint() {
        d_repaint = true;
    }

    public boolean needsRepaint() {
        return d_repaint;
    }

    public void setBoundsChanged() {
        d_boundsChanged = true;
    }

    public boolean isBoundsChanged() {
        return d_boundsChanged;
    }
}

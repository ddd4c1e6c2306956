package eltabex.domain.view;

/** The ways the model is shown in the main window. */
public enum ViewMode {
    MV_3D(true),
    MV_2D(true),
    RECORD(false);

    /** Whether this mode shows the model view (3D or 2D), as opposed to the record text. */
    public final boolean isModelView;

    ViewMode(boolean isModelView) {
        this.isModelView = isModelView;
    }

    public static ViewMode getDefault() {
        return MV_3D;
    }
}

package eltabex.mv.displays;

/** The scenes a display manager may draw into. */
public enum RenderTarget {
    /** The model view's main scene. */
    NORMAL,
    /** The scene holding the preview of a transform in progress. */
    TRANSFORM_PREVIEW
}

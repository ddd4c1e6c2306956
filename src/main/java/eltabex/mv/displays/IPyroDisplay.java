package eltabex.mv.displays;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.picking.IPickable;

/** A display of a model object: what it draws in each render target, and its bounds. */
public interface IPyroDisplay extends IPickable {
    /**
     * Adds to dOs what this display draws into the target; adds nothing if it draws nothing there.
     */
    void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> dOs);

    AABox getBounds();
}

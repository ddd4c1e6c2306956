package eltabex.mv.displays;

import java.util.Optional;
import java.util.function.Function;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** A manager of the displays of one kind of model object. */
public interface IPyroDisplayMgr<A> {
    /** The scene of each render target, if the manager draws into it. */
    Function<RenderTarget, Optional<ModelScene>> getScenes();

    /** Rebuilds every display from the model. */
    void updateAll();

    /** Removes every display of the manager. */
    void removeAll();
}

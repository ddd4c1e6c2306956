package eltabex.domain.rasterization;

/** What the rasterizer needs to know of an FDS object. */
public interface IFDSObjProps {
    /** @return the generator of the object's blocks under the given options. */
    IFragGenerator getFragGenerator(RasterizationOptions options);

    /** @return the props of face ix of the object's geometry. */
    FaceProps getFace(int ix);

    /** @return whether thin (shell) geometry is thickened to one cell rather than dropped. */
    boolean thickenEnabled();
}

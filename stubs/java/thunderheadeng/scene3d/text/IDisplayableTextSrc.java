// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Something that supplies text labels to a view.
package thunderheadeng.scene3d.text;

import java.util.List;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;

public interface IDisplayableTextSrc {
    List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay);

    default TextAttrs getTextDisplayAttrs() {
        return TextAttrs.DEFAULT;
    }
}

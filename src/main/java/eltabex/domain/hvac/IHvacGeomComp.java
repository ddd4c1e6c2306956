/*
 * Gives geometric HVAC components default label behaviour: one text label per component, built by
 * GeomUtil from the component and its display geometry. The label is anchored at the center and
 * drawn with GeomUtil's default text attributes.
 */
package eltabex.domain.hvac;

import java.util.List;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.IModelObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;

/**
 * Interface for geometric HVAC components that have display attributes
 */
public interface IHvacGeomComp extends IPyroGeomSrc, IModelObj, IDisplayableTextSrc
{
	//	IDisplayableTextSrc

	@Override
	default List<RenderString> getStrings(
			IDisplayProps displayProps, Object3D geomDisplay )
	{
		// List.of returns an unmodifiable single-element list.
		return List.of(GeomUtil.toRenderString(
				displayProps, geomDisplay, this, RenderString.Offset.CENTER));
	}

	@Override
	default TextAttrs getTextDisplayAttrs()
	{
		return GeomUtil.DEF_TEXT_ATTRS;
	}
}

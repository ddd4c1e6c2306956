/*
 * A device is something named, tagged, imprintable, able to hold custom FDS properties, a source
 * of geometry and a source of display text. The defaults report the custom record types, draw one
 * centered label and use the shared default text attributes.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.tags.ITaggable;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;

public interface IDevice extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer,
	ITaggable, IImprintable<IDevice>, IDisplayableTextSrc
{
	final static long serialVersionUID = 7440296582001614898L;

	Icon[] getIcons();

	/**
	 * Appends "DEVC" and then "PROP" to the caller's collection, keeping any entries already
	 * there.
	 */
	@Override
	default void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("DEVC");
		recTypes.add("PROP");
	}
	
	@Override
	default List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay)
	{
		// The returned list is unmodifiable and holds one string, centered on the device's
		// displayed geometry.
		return List.of(GeomUtil.toRenderString(displayProps, geomDisplay, this,
			RenderString.Offset.CENTER));
	}
	
	@Override
	default TextAttrs getTextDisplayAttrs()
	{
		return GeomUtil.DEF_TEXT_ATTRS;
	}
}

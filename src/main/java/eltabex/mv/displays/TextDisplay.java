/*
 * Shows a text source as a scene object by wrapping it in a geometry display whose geometry is an
 * empty node, so only the text is drawn. It joins the normal render target only and ignores every
 * picking query, so it never appears in ray, box or collect-all picks.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.GenericGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

public class TextDisplay
      extends GeomDisplay
      implements IPyroDisplay {

   private static final long serialVersionUID = 1L;

   public TextDisplay(IDisplayableTextSrc text, INativeDisplayProps props,
                      Object3D par) {
      // The empty geometry source gives the display no shape of its own to draw.
      super(props, new GenericGeomSrc("", GeomNodeLeaf.EMPTY_NODE, null),
            text, par);
   }

   @Override
   public void getDisplayObjs(RenderTarget c, Collection<? super IDisplayable> dOs) {
      // Other render targets receive nothing, so the text is absent from them.
      switch (c) {
      case NORMAL:
         Collections.addAll(dOs, this);
         break;
      default:
      }
   }

   @Override
   public AABox getBounds() {
      return getBoundingBox();
   }

   @Override
   public void pickPoints(IIsectCollector isects, IIsectFilter filter,
                          Point3d rayOrigin, Vector3d rayDirN, double maxDist,
                          ITest<AABox> tester) {
      // Do nothing
   }

   @Override
   public void pickBox(IBoxCollector result, IIsectFilter filter,
                       ConvexHull region) {
      // Do nothing
   }

   @Override
   public void getAll(Consumer<Object> result, IIsectFilter filter) {
      // Do nothing
   }
}

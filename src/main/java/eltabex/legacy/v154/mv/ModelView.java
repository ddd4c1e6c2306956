/*
 * Keeps legacy view-filter settings readable from saved streams. ModelViewFilterProps stores one
 * final boolean per filter, and readResolve swaps each deserialized instance for the current
 * eltabex.mv.ModelView.ModelViewFilterProps, which holds the enabled filters as a set of Filter
 * enum values. The outer class has no members of its own and only encloses the nested class.
 */
package eltabex.legacy.v154.mv;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.theUtil;

public class ModelView
{
  public static class ModelViewFilterProps implements Serializable
    //========================================================================
  {
    static final long serialVersionUID = 1;

    public final boolean showFdsPreview;
    public final boolean showObstructions;
    public final boolean showHoles;
    public final boolean showVents;
    public final boolean showInit;
    public final boolean showClouds;
    public final boolean showDevices;
    public final boolean showHvac;
    public final boolean showZones;
    public final boolean showSlices;
    public final boolean showLabels;
    public final boolean showCad;
    public final boolean showCameras;

    /**
     * Default settings turn on obstructions, holes, vents, init, clouds, devices, slices and
     * labels, and turn off FDS preview, HVAC, zones, CAD and cameras.
     */
    public ModelViewFilterProps()
      //---------------------------------------------------------------------
    {this(false,true,true,true,true,true,true,false,false,true,true,false,false);}

    /**
     * The arguments map one-to-one, in order, onto the fields; the last one, showCam, sets
     * showCameras.
     */
    public ModelViewFilterProps(boolean showFdsPreview,boolean showObstructions,
       boolean showHoles,boolean showVents,boolean showInit,boolean showClouds,
       boolean showDevices,boolean showHvac,boolean showZones,boolean showSlices,
       boolean showLabels,boolean showCad,boolean showCam)
    //-----------------------------------------------------------------------
    {
      this.showFdsPreview = showFdsPreview;
      this.showObstructions = showObstructions;
      this.showHoles = showHoles;
      this.showVents = showVents;
      this.showInit = showInit;
      this.showClouds = showClouds;
      this.showDevices = showDevices;
      this.showHvac = showHvac;
      this.showZones = showZones;
      this.showSlices = showSlices;
      this.showLabels = showLabels;
      this.showCad = showCad;
      this.showCameras = showCam;
    }// ModelViewFilterProps()


    /**
     * Equal only when all thirteen flags match; any other type, including null, gives false.
     */
    @Override
    public boolean equals(Object obj)
      //-----------------------------------------------------------------------
    {
    if(obj==this)return(true);

    if(!(obj instanceof ModelViewFilterProps))return(false);

    ModelViewFilterProps mvfObj = (ModelViewFilterProps)obj;

    return(showFdsPreview==mvfObj.showFdsPreview &&
           showObstructions==mvfObj.showObstructions &&
           showHoles==mvfObj.showHoles && showVents==mvfObj.showVents &&
           showInit==mvfObj.showInit && showClouds==mvfObj.showClouds &&
           showDevices==mvfObj.showDevices && showHvac==mvfObj.showHvac &&
           showZones==mvfObj.showZones && showSlices==mvfObj.showSlices &&
           showLabels==mvfObj.showLabels && showCad==mvfObj.showCad &&
           showCameras==mvfObj.showCameras
          );
    }// ModelViewFilterProps.equals()


    /**
     * Collects one filter for each true flag and returns a current ModelViewFilterProps built from
     * them through theUtil.toEnumSet, so the stream hands back the current type instead of this
     * one. For a default instance the result holds OBSTRUCTIONS, HOLES, VENTS, INIT, PARTCLOUDS,
     * DEVICES, SLICES and LABELS.
     */
    private Object readResolve()
      throws ObjectStreamException
    //------------------------------------------------------------------------
    {
      List<eltabex.mv.ModelView.Filter> filters = new ArrayList<>();

      if(showFdsPreview) filters.add(eltabex.mv.ModelView.Filter.FDSPREVIEW);
      if(showObstructions) filters.add(eltabex.mv.ModelView.Filter.OBSTRUCTIONS);
      if(showHoles) filters.add(eltabex.mv.ModelView.Filter.HOLES);
      if(showVents) filters.add(eltabex.mv.ModelView.Filter.VENTS);
      if(showInit) filters.add(eltabex.mv.ModelView.Filter.INIT);
      // The showClouds flag maps to PARTCLOUDS; every other flag maps to the filter of the same
      // name.
      if(showClouds) filters.add(eltabex.mv.ModelView.Filter.PARTCLOUDS);
      if(showDevices) filters.add(eltabex.mv.ModelView.Filter.DEVICES);
      if(showHvac) filters.add(eltabex.mv.ModelView.Filter.HVAC);
      if(showZones) filters.add(eltabex.mv.ModelView.Filter.ZONES);
      if(showSlices) filters.add(eltabex.mv.ModelView.Filter.SLICES);
      if(showLabels) filters.add(eltabex.mv.ModelView.Filter.LABELS);
      if(showCad) filters.add(eltabex.mv.ModelView.Filter.CAD);
      if(showCameras) filters.add(eltabex.mv.ModelView.Filter.CAMERAS);

      // The list becomes an array of exact length before conversion; with every flag false that
      // array is empty.
      return(new eltabex.mv.ModelView.ModelViewFilterProps(
        theUtil.toEnumSet(eltabex.mv.ModelView.Filter.class,
                          filters.toArray(new eltabex.mv.ModelView.Filter[0]))));
    }// readResolve()
  }// class ModelViewFilterProps
}

/*
 * Holds the surfaces of a solid measurement stat. Both the constructor and readObject call
 * initLegacy, so the field ends up as a LinkedIdentityHashSet either way.
 */
package eltabex.legacy.v172.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.LinkedIdentityHashSet;

public class SolidMsrStat extends AMsrStat
//==============================================================================
{
  static final long serialVersionUID = 1;
  
  public Set<Surface> d_surfaces;

  
  public SolidMsrStat()
  //------------------------------------------------------------------------
  {
    super();
    // The field has no initializer, so it is still null here and becomes an empty set.
    initLegacy();
  }// SolidMsrStat()
  
  
  private void readObject(ObjectInputStream in)
    throws IOException,ClassNotFoundException 
  //------------------------------------------------------------------------
  { // manual deserialization
    
  in.defaultReadObject();
  initLegacy();
  
  }// readObject()
  
  private void initLegacy()
  //------------------------------------------------------------------------
  {
  // A set of another type is copied into a new identity set; a set already of the right type is
  // kept as it is.
  if(!(d_surfaces instanceof LinkedIdentityHashSet))
    // may be null if transitioning from older version where field didn't exist
    d_surfaces = new LinkedIdentityHashSet<>(d_surfaces!=null?d_surfaces:List.of());
  }// initLegacy()
}// class SolidMsrStat

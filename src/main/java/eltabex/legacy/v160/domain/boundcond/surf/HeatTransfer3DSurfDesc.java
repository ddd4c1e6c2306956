/*
 * Describes a legacy surface whose material conducts heat in 3D, along with its reaction, species
 * and particle injection, burn-away flag, leak path, temperature regulation, cell size and
 * material. It takes part in dependency tracking: takeDepSnapshot registers a weak link to the
 * material, removeInvalidReplacements filters candidates against Material, and taskReplaceDep
 * swaps the material within an undo session. On deserialization, readResolve converts it into a
 * LayeredSurfDesc with a single layer of that material and a HeatTransfer3D setting, so the rest
 * of the program sees only the current type.
 */
package eltabex.legacy.v160.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.variant.Variant;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class HeatTransfer3DSurfDesc extends AOutFlowSurfDesc implements IDirectDependent
//==============================================================================
{
  static final long serialVersionUID = 1;
  
  public final double d_cellSize;
  public final TempRegulation d_temperature;
  public final Fuel.IReaction d_iReac;
  public final boolean d_burnAway;
  public final SpecInjList d_specInj;
  public final ZonePath d_leakPath;
  
  /**
   * Not final because taskReplaceDep reassigns it when the referenced material is replaced.
   */
  public Material d_material;


  public HeatTransfer3DSurfDesc(Fuel.IReaction reac,SpecInjList specInj,
    ParticleInjection partInj,boolean burnAway,ZonePath leakPath,
    TempRegulation tr,double cellSize,Material mat)
    //--------------------------------------------------------------------------
  {
    super(partInj);
    d_specInj = specInj;
    d_iReac = reac;
    d_burnAway = burnAway;
    d_leakPath = leakPath;
    d_temperature = tr;
    d_cellSize = cellSize;
    d_material = mat;
  }// HeatTransfer3DSurfDesc()


  @Override
  public int hashCode()
    //--------------------------------------------------------------------------
  {
    // A 31-multiplier chain seeded with 7 folds in the superclass hash and then each field in a
    // fixed order.
    int hash = 7;

    hash = 31 * hash + super.hashCode();
    hash = 31 * hash + theUtil.hashCode(d_iReac);
    hash = 31 * hash + theUtil.hashCode(d_specInj);
    hash = 31 * hash + theUtil.hashCode(d_burnAway);
    hash = 31 * hash + theUtil.hashCode(d_leakPath);
    hash = 31 * hash + theUtil.hashCode(d_temperature);
    hash = 31 * hash + theUtil.hashCode(d_cellSize);
    hash = 31 * hash + theUtil.hashCode(d_material);

    return(hash);
  }// hashCode()


  @Override
  public boolean equals(Object obj)
    //--------------------------------------------------------------------------
  {
    // Rejects null and other types before the cast. The superclass state is compared first and
    // then each field of this class, with cell sizes compared through theUtil.eq using a 1E-9
    // tolerance.
    if(!(obj instanceof HeatTransfer3DSurfDesc))return(false);

    HeatTransfer3DSurfDesc ht3dObj = (HeatTransfer3DSurfDesc) obj;

    return(super.equals(obj) &&
      d_iReac.equals((ht3dObj.d_iReac)) &&
      theUtil.equal(d_specInj,ht3dObj.d_specInj) &&
      d_burnAway==ht3dObj.d_burnAway &&
      theUtil.equal(d_leakPath,ht3dObj.d_leakPath) &&
      d_temperature.equals(ht3dObj.d_temperature) &&
      theUtil.eq(d_cellSize,ht3dObj.d_cellSize,1E-9) &&
      theUtil.equal(d_material,ht3dObj.d_material)
    );
  }// equals()

// serialization

  private void readObject(ObjectInputStream in)
    throws IOException,ClassNotFoundException {

      // Restores the fields by default deserialization; readResolve then performs the conversion.
      in.defaultReadObject();

  }// readObject()

//...dependency registration..................
  @Override
  public void takeDepSnapshot(DepList deps)
    //--------------------------------------------------------------------------
  {
    deps.add(DLink.WEAK,d_material);
  }// takeDepSnapshot()

//...duplication & group ops..................
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,
    Set<T> objs)
    //--------------------------------------------------------------------------
  {
    // Candidates are filtered against Material.class whatever old object is passed, since the
    // material is the only dependency this class registers.
    Util.keepIfNullOrMatchesType(objs,Material.class);
  }// removeInvalidReplacements()


  @Override
  public void taskReplaceDep(UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession undo,
                             IPyroObject old,IPyroObject replacement)
    //------------------------------------------------------------------------
  {
    // A null old reference is ignored. An undoable replacement runs only when old is the current
    // material by identity, and its callback assigns the new material.
    if(old==null) return;

    if(old==d_material)
    {
      Tasks.taskReplaceRef(undo,Material.class,old,replacement,
              obj -> d_material=obj);
    }// if old == d_material
  }// taskReplaceDep()


  //create a layered surf desc from other fields & surf layer
  private Object readResolve()
    throws ObjectStreamException
    //--------------------------------------------------------------------------
  {
    // The new surface uses the default internal temperature ramp and an exposed backing.
    Variant tf = SurfComposition.TEMP_RAMP_INTERNAL.getDefault();

    // One component at fraction 1.0 of the old material forms the only layer, so the layered
    // description reproduces a single-material solid.
    SurfComposition.SurfLayer.SurfComponent surfComponent =
      new SurfComposition.SurfLayer.SurfComponent(1.0,d_material);

    SurfComposition.SurfLayer layer =
      new SurfComposition.SurfLayer(null,Collections.singleton(surfComponent));

    SurfComposition sc =
      new SurfComposition(tf,new Backing.Exposed(),null,
                          Collections.singletonList(layer));

    // The stored cell size is read as meters, so 0.01 becomes a 0.01 m HeatTransfer3D setting.
    HeatTransfer3D ht3d =
      new HeatTransfer3D(new UnitDouble(d_cellSize,SI.METER));

    // The remaining legacy fields, including the inherited particle injection, pass through
    // unchanged, and the default geometry is used.
    return(new LayeredSurfDesc(IGeometry.DEFAULT,null,d_iReac,sc,
                               d_specInj,d_partInj,d_burnAway,
                               d_leakPath,d_temperature,ht3d));
  }// readResolve()
}// class HeatTransfer3DSurfDesc

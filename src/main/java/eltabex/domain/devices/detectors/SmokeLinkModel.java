/*
 * Holds a smoke link's settings: activation obscuration, an optional smoke species, a Heskestad or
 * Cleary parameter set, custom FDS properties and a free-text FYI, and every setter fires
 * changedEvt. propEquals and propHash cover the four physical settings but not the name or FYI,
 * while equals also needs the inherited equality. The smoke species is the only dependency
 * tracked, held weakly and replaceable inside an undo session.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Smoke detector link model: activation obscuration, an optional smoke
 * species and a Heskestad or Cleary parameter set.
 */
public class SmokeLinkModel extends NamedPyroObject
  implements IDeviceModel, IDirectDependent,
             IImprintable<SmokeLinkModel>
{

  static final long serialVersionUID=1;

  private String d_fyi;
  private UnitDouble d_actObsc;
  private ExSpec d_smokeSpecies;
  private ISpec d_spec;
  private CustomFDSProps d_customProps;

  /**
   * The default model has no smoke species and uses a Cleary set with its default parameters.
   */
  public SmokeLinkModel(String name)
  { this(name, SIUS.newud(3.24, 31), null, new Cleary()); }
  public SmokeLinkModel(
    String name, UnitDouble activationObscuration, ExSpec smokeSpec, ISpec spec
  )
  {
    super(name);
    d_actObsc=activationObscuration;
    d_smokeSpecies=smokeSpec;
    d_spec=spec;
    // The custom props start as the shared EMPTY value, so propEquals and propHash can call
    // methods on them without a null check.
    d_customProps=CustomFDSProps.EMPTY;
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // Default deserialization leaves d_customProps null when the stream has no value for it, and
    // resetting it to EMPTY keeps the non-null rule that equality and hashing rely on.
    if (d_customProps==null)
    { d_customProps=CustomFDSProps.EMPTY; }
  }

  /**
   * The record type is ignored, so one property set serves every record type.
   */
  @Override
  public CustomFDSProps getCustomFDSProps(String recType)
  { return d_customProps; }
  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props)
  { d_customProps=props; changedEvt(); }

  /**
   * A FYI that was never set reads as an empty string.
   */
  public String getFYI() { return (d_fyi==null)?"":d_fyi; }
  public void setFYI(String fyi) { d_fyi=fyi; changedEvt(); }

  public @Override boolean equals(Object obj)
  { if (obj==this) { return true; }
    return super.equals(obj) && propEquals(obj); }
  public boolean propEquals(Object obj)
  {
    if (obj==this) { return true; }
    if (!(obj instanceof SmokeLinkModel)) { return false; }
    SmokeLinkModel mod=(SmokeLinkModel)obj;
    // The species may be null, as in the default constructor, so it goes through theUtil.equal;
    // the other three fields are dereferenced directly.
    return d_actObsc.equals(mod.d_actObsc) &&
           theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies) &&
           d_spec.equals(mod.d_spec) &&
           d_customProps.equals(mod.d_customProps);
  }
  /**
   * Sums the hashes of the same four fields propEquals compares, so models with equal properties
   * hash alike.
   */
  public int propHash()
  {
    return 
      d_actObsc.hashCode()+theUtil.hashCode(d_smokeSpecies)+
      d_spec.hashCode()+d_customProps.hashCode();
  }

  @Override
  public void takeDepSnapshot(DepList deps)
  {
    // Only the species is listed, as a weak link, and no inherited dependencies are added.
    deps.add(DLink.WEAK, d_smokeSpecies);
  }
  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    // Any ExSpec passed as old retargets the species through setSmokeSpecies; other types are
    // ignored, and a null replacement is not rejected here.
    if (old instanceof ExSpec)
    { Tasks.taskReplaceRef(undo, ExSpec.class, old, replacement, this::setSmokeSpecies); }
  }
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    if (old instanceof ExSpec)
    { Util.keepIfNullOrMatchesType(objs, ExSpec.class); }
  }

  public UnitDouble getActivationObscuration() { return d_actObsc; }
  public void setActivationObscuration(UnitDouble actObs)
  { d_actObsc=actObs; changedEvt(); }

  public ExSpec getSmokeSpecies() { return d_smokeSpecies; }
  public void setSmokeSpecies(ExSpec spec)
  { d_smokeSpecies=spec; changedEvt(); }

  public ISpec getSpec() { return d_spec; }
  public void setSpec(ISpec spec)
  { d_spec=spec; changedEvt(); }

  @Override
  public SmokeLinkModel getRestoreObject()
  { return IImprintable.imprintOn(new SmokeLinkModel(getName()), this); }
  @Override
  public void imprint(SmokeLinkModel refObject)
  {
    // Each setter fires its own change event inside the paused span; the name and FYI are copied
    // along with the properties.
    pauseUpdates();
    setName(refObject.getName());
    setFYI(refObject.getFYI());
    setActivationObscuration(refObject.getActivationObscuration());
    setSmokeSpecies(refObject.getSmokeSpecies());
    setSpec(refObject.getSpec());
    setCustomFDSProps(refObject.getCustomFDSProps());
    changedEvt();
    resumeUpdates();
  }

  /**
   * A marker type for the two parameter sets; extending Serializable lets either set be stored
   * with the model.
   */
  public static interface ISpec extends Serializable {}
  public static class Heskestad implements ISpec
  {
    static final long serialVersionUID=1;

    public final UnitDouble d_length;

    public Heskestad() { this(new UnitDouble(1.8, SI.METER)); }
    public Heskestad(UnitDouble length) { d_length=length; }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Heskestad)) { return false; }
      Heskestad spec=(Heskestad)obj;
      return d_length.equals(spec.d_length);
    }
    @Override
    public int hashCode()
    {
      // Adds a fixed constant to the length's hash, which keeps equal specs at equal hashes.
      return 0x8347fefd+d_length.hashCode();
    }
  }
  public static class Cleary implements ISpec
  {
    static final long serialVersionUID=1;

    public final double d_cAlpha, d_cBeta, d_eAlpha, d_eBeta;

    public Cleary() { this(1.8, 1.0, 0, 1.0); }
    public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta)
    { d_cAlpha=cAlpha; d_cBeta=cBeta; d_eAlpha=eAlpha; d_eBeta=eBeta; }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Cleary)) { return false; }
      Cleary cleary=(Cleary)obj;
      // Each of the four doubles is compared exactly with ==, with no tolerance.
      return d_cAlpha==cleary.d_cAlpha &&
             d_cBeta==cleary.d_cBeta &&
             d_eAlpha==cleary.d_eAlpha &&
             d_eBeta==cleary.d_eBeta;
    }
    @Override
    public int hashCode()
    {
      // Only the sum is hashed, so reordered parameters collide: (1.8, 1.0, 0, 1.0) and (1.0, 1.8,
      // 0, 1.0) both sum to 3.8 and share a hash while equals tells them apart, which the hash
      // contract allows.
      return theUtil.hashCode(d_cAlpha+d_cBeta+d_eAlpha+d_eBeta);
    }
  }
}

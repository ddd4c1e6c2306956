package eltabex.domain;

import java.util.Map;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * An object can be imprinted with the properties of another object of the same type.
 *
 * @param <T> the type for imprinting
 */
public interface IImprintable<T extends IImprintable<T>> {
  /**
   * Create a clone of the object to be used for imprinting later.
   * 
   * @return the restore object
   */
  public T getRestoreObject();

  /**
   * Imprint an object's properties (including its name).
   * 
   * @param refObject the reference object to save
   */
  public void imprint(T refObject);

  /**
   * Convenience method to perform imprint operation.
   * 
   * @param target    the target object to imprint
   * @param refOjbect the reference imprint object
   * @return the target object that has been imprinted
   */
  public static <T extends IImprintable<T>, T2 extends IImprintable<T>> T2 imprintOn(T2 target,
      T refOjbect) {
    target.imprint(refOjbect);
    return target;
  }

  /**
   * Imprint this object in an undo task.
   * 
   * @param undo      the undo session that records the restore entry
   * @param refObject the object to imprint on this object
   */
  @SuppressWarnings("unchecked")
  public default void taskImprint(
      UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, T refObject) {
    // Imprinting across subclasses would copy only part of the state, so the exact classes must
    // match.
    assert getClass().equals(refObject.getClass()); // make sure reference object is the same class
                                                    // as this object

    assert EltaBex.getApp() != null;

    // The restore entry is recorded before imprinting, so undo brings back the pre-imprint state.
    // This cast requires the implementor to be an IPyroObject.
    assert (this instanceof IPyroObject); // this should always be true in actual use

    // Must come before imprint, because the restore entry captures the current state.
    undo.insertUndoEntry_restore((IPyroObject) this);
    imprint(refObject);
  }

  /**
   * Perform a set of object imprint operations in a task.
   * 
   * @param undo        the undo session
   * @param imprintObjs map of target objects to their reference objects
   */
  public static <T extends IImprintable<T>> void taskImprint(
      UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
      Map<T, T> imprintObjs) {
    // Each entry is imprinted in the same session, so one undo reverts them all. The order follows
    // the map's iteration order.
    imprintObjs.entrySet().stream()
        .forEach(kvPair -> kvPair.getKey().taskImprint(undo, kvPair.getValue()));
  }
}

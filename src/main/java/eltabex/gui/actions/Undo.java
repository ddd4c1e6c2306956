/*
 * Adapts the generic undo framework to PyroMod. A private callback answers the framework's
 * questions about the model: its events, write locking, parents, child indexes, adding and
 * removing children, and full restore by imprinting. Tree-specific questions are delegated to
 * TVEntryPoints. The public undo and redo methods run the framework's operations as named tasks on
 * the model's task manager. A nested observer applies the undo-stack-size preference at
 * construction and again after each prefs change. Sessions are opened with begin, while the
 * low-level push methods are exposed only as deprecated pass-throughs.
 */
package eltabex.gui.actions;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.InsertTask;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * Implement undo/redo for PyroMod. 
 */
public class Undo extends UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>
{
    
    
   /** Observer for prefs changes that applies the undo stack size. */
   public static class StackSizePrefObserver implements IEventObserver
   {
        private final EltaBex d_app;

        public StackSizePrefObserver(EltaBex app)
        {
            d_app = app;
            // Applied once immediately, so the preference holds before any prefs-change event
            // arrives.
            this.applyStackSize();
            d_app.getMediator().getEvents().addObserverInDomain(
                this,
                PyroMod.class,
                false,
                false,
                PyroMod.EVT_PREFS_CHANGED);
        }
        
        @Override
        public void update(Events events)
        {
            // Only the prefs-changed flag on this app's mediator triggers a reapply; other events
            // are ignored.
            if (events.isChanged(d_app.getMediator(), PyroMod.EVT_PREFS_CHANGED))
                this.applyStackSize();
        }
        
        
        private void applyStackSize()
        {
            final int stackSize = d_app.getPrefs().get(PyroPrefs.UNDO_STACK_SIZE).intValue();

            final Undo undo = d_app.getMediator().undoStack();
            // Both stacks get the same limits, the preference value and twice that value. For
            // example, a preference of 50 gives setLimit(50, 100) on each stack.
            undo.getUndoStack().setLimit(stackSize, stackSize * 2);
            undo.getRedoStack().setLimit(stackSize, stackSize * 2);
            // Fires a change event so listeners see the new limits.
            undo.fireChangeEvt();
        }
    }


   public Undo(final PyroMod md)
   {
       // The callback is bound to the same model that d_md holds.
       super(new PyroCallback(md));
       d_md = md;
   }


   final private PyroMod d_md;


   /**
    * Public entry point to the framework's breakChain.
    */
   public void insertEntry_breakChain()
   { breakChain(); }


   /**
    * Each deprecated override from here on only forwards to the framework with unchanged
    * arguments.
    */
   @Override
   @Deprecated
   public void pushEntry(UndoOp op)
   { super.pushEntry(op); }


   public UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession begin(final String actionName)
   { return beginSession(actionName); }


   /**
    * The record flag is ignored, so this behaves exactly like begin(actionName).
    */
   public UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession begin(final String actionName, final boolean record)
   { return beginSession(actionName); }


   @Override
   @Deprecated
   public void pushEntry_delete(IPyroObject parent, Collection<? extends IPyroObject> objs)
   { super.pushEntry_delete(parent, objs); }


   @Override
   @Deprecated
   public void pushEntry_delete(IPyroObject parent, IPyroObject... objs)
   { super.pushEntry_delete(parent, objs); }


   @Override
   @Deprecated
   public void pushEntry_add(PyroMod md, IPyroObject... objs)
   { super.pushEntry_add(md, objs); }


   @Override
   @Deprecated
   public void pushEntry_add(PyroMod md, Collection<? extends IPyroObject> objs)
   { super.pushEntry_add(md, objs); }


   @Override
   @Deprecated
   public void pushEntry_insert(PyroMod md, IPyroObject obj)
   { super.pushEntry_insert(md, obj); }


   @Override
   @Deprecated
   public void pushEntry_deletePreserveIx(IPyroObject parent, IPyroObject obj, int ix)
   { super.pushEntry_deletePreserveIx(parent, obj, ix); }


   @Override
   @Deprecated
   public void pushEntry_deletePreserveIx(IPyroObject parent, Collection<? extends IPyroObject> objs, int ix)
   { super.pushEntry_deletePreserveIx(parent, objs, ix); }


   @Override
   @Deprecated
   public void pushEntry_restore(Collection<? extends IPyroObject> objs)
   { super.pushEntry_restore(objs); }


   @Override
   @Deprecated
   public void pushEntry_restore(IPyroObject obj)
   { super.pushEntry_restore(obj); }


   @Override
   @Deprecated
   public void pushEntry_restore(IPyroObject obj, Object momento)
   { super.pushEntry_restore(obj, momento); }


   @Override
   @Deprecated
   public void pushEntry_propRestore(IPyroObject obj, TypedProp<?> prop)
   { super.pushEntry_propRestore(obj, prop); }


   @Override
   @Deprecated
   public void pushEntry_propRestore(IPyroObject obj, Collection<? extends TypedProp<?>> props)
   { super.pushEntry_propRestore(obj, props); }


   @Override
   @Deprecated
   public UndoOp getRestoreAll(IPyroObject obj)
   { return super.getRestoreAll(obj); }


   @Override
   @Deprecated
   public UndoOp getRestoreAll(IPyroObject obj, Object momento)
   { return super.getRestoreAll(obj, momento); }


   @Override
   @Deprecated
   public void pushEntry_restoreSelection(PyroMod md)
   { super.pushEntry_restoreSelection(md); }


   @Override
   @Deprecated
   public <PropT> UndoOp newPropRestoreOp(TypedProp<PropT> prop, IPyroObject ce)
   { return super.newPropRestoreOp(prop, ce); }
   
   
   /**
    * Callback through which the framework reads and changes the PyroMod tree.
    */
   private static class PyroCallback implements UndoFramework.ICallback<PyroMod, IPyroObject, IPyroObject>
   {
       private final PyroMod d_md;

       private PyroCallback(final PyroMod md)
       { d_md = md; }
       
       
       @Override
       public Events getEvents()
       { return d_md.getEvents(); }
       
       
       @Override
       public IWriteLock lockWrites()
       {
           // Undo and redo change the model, so a write protected model refuses them here.
           WriteProtect.checkEditable(d_md);
           // The returned lock closes the model's write lock, so the framework must close it to
           // end the write.
           final PyroMod.Lock l = d_md.beginWrite();
           return () -> l.close();
       }


       @Override
       public Class<IPyroObject> getGroupType()
       { return IPyroObject.class; }


       @Override
       public Class<IPyroObject> getObjType()
       { return IPyroObject.class; }


       @Override
       public Object getParent(final PyroMod md, final Object child_)
       {
           // Anything that is not an IPyroObject is reported as having no parent.
           if (child_ instanceof IPyroObject pyro)
               return pyro.getParent();
           else
               return null;
       }


       /**
        * Index lookup, removal, containment checks and naming are all delegated to the tree view
        * entry point for the object involved.
        */
       @Override
       public int indexOf(final PyroMod md, IPyroObject parent_, IPyroObject child_)
       { return TVEntryPoints.ep(parent_).indexOf(parent_, child_); }


       @Override
       public void removeAll(IPyroObject parent_, Collection<? extends IPyroObject> children_)
       { TVEntryPoints.ep(parent_).removeAll(parent_, children_); }


       @Override
       public void addAll(IPyroObject group, Collection<? extends IPyroObject> objs, OptionalInt ix_)
       {
           // With an index present the objects are inserted at that position; otherwise they are
           // appended through AddTask.
           if (ix_.isPresent())
               InsertTask.insertImpl(group, ix_.getAsInt(), objs);
           else
               AddTask.addImpl(group, objs);
       }


       @Override
       public boolean contains(IPyroObject parent_, IPyroObject child_)
       {
           // We don't have recursive groups in the domain
           return child_.getParent() == parent_;
       }


       @Override
       public boolean canAdd(IPyroObject group_, IPyroObject obj_)
       { return TVEntryPoints.ep(group_).isContainer(group_, obj_); }


       @Override
       public String getName(final IPyroObject obj_)
       { return TVEntryPoints.ep(obj_).getName(obj_); }


       @Override
       public Object getRestoreObj(final IPyroObject obj)
       {
           // Only IImprintable objects can supply a full restore snapshot. Any other object trips
           // an assertion when assertions are enabled and otherwise yields null.
           if (obj instanceof IImprintable imprintable)
               return imprintable.getRestoreObject();

           assert false : String.format(
               "Full restore not yet supported for objects of type, %s.",
               (obj != null) ? obj.getClass().getSimpleName() : "null");

           return null;
       }


       @Override
       public void restoreFrom(IPyroObject obj_, Object memento_)
       {
           // A restore imprints the memento onto the object. Both must be IImprintable; otherwise
           // an assertion fires, if enabled, and the object is left unchanged.
           if ((obj_ instanceof IImprintable target) && (memento_ instanceof IImprintable src))
               target.imprint(src);
           else {
               assert false : String.format(
                   "Full restore not yet supported on objects of type, %s, from "
                   + "mementos of type, %s.",
                   (obj_ != null) ? obj_.getClass().getSimpleName() : "null",
                   (memento_ != null) ? memento_.getClass().getSimpleName() : "null");
           }
       }


       /**
        * Property-level restore is not provided here: no undo op is offered, reads report
        * unsupported, and set does nothing.
        */
       @Override
       public Optional<UndoOp> getUndoOpPropRestore(IPyroObject obj, Collection<? extends TypedProp<?>> props)
       { return Optional.empty(); }


       @Override
       public <T> PropValue<T> getWithDetails(final IPyroObject obj, final TypedProp<T> prop)
       { return PropValue.unsupported(); }


       @Override
       public <T> void set(final IPyroObject obj, final TypedProp<T> prop, final T value)
       { }
       
       /**
        * The model's selection model serves as the selection object for the framework.
        */
       @Override
       public IPyroObject getSelection(final PyroMod md)
       { return md.getSelectionModel(); }
   }
   
   
   // Phantom sessions run against a temporary, throwaway model
   public static UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession beginPhantomSession()
   {
        // Creates a fresh PyroMod and opens phantom ops on that model's own undo stack, so its
        // operations are recorded there and not on the calling model's history.
        final PyroMod tempMod = new PyroMod(null, false, false);
        return tempMod.undoStack().beginPhantomOps();
   }
    
    
    public void undo()
    {
        final Task task = () -> { performUndo(); };
        // Undo runs as a task named "Undo" on the model's task manager, with the same trailing
        // argument of 0 used by all four methods.
        d_md.getTaskManager().exec(task, "Undo", 0);
    }
   
   
    public void undoMajor()
    {
        // Undoes back through the entry returned by lastMajorUndo, which can cover several steps
        // at once.
        final Task task = () -> { performUndoThrough(this.lastMajorUndo()); };
        d_md.getTaskManager().exec(task, "Undo to last major", 0);
    }
    
    
    public void redo()
    {
        final Task task = () -> { performRedo(); };
        d_md.getTaskManager().exec(task, "Redo", 0);
    }
   
   
    public void redoMajor()
    {
        // The mirror of undoMajor: redoes forward through the entry returned by lastMajorRedo.
        final Task task = () -> { performRedoThrough(this.lastMajorRedo()); };
        d_md.getTaskManager().exec(task, "Redo to last major", 0);
    }
}

/*
 * Builds and drives a dialog that adds one new model object or edits a selection of existing ones
 * (d_type is ADD or EDIT). The constructor sets up the shared fields (ID, description, tags,
 * group, color and control inputs). It then picks a type-specific IEditor and a geometry editor
 * from the flattened selection, arranges them into tabs and loads the current values. validateData
 * runs the editors' checks, the group-move check and the name check. doSaveValues writes the
 * fields into the objects themselves (ADD) or into their restore copies (EDIT), then runs one task
 * inside a single undo session that adds, or imprints and moves, the objects.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.SignalsUtil;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.TextFldNameSource;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.CollectionMetrics;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ModelObjectDialog extends guiDialog
{
   private static final long serialVersionUID = 1921931658608874407L;

   public static final String EDITOR_PROPS_TAB = Intl.intl("General");
   public static final String GEOMETRY_PROPS_TAB = Intl.intl("Geometry");

   /**
    * Values for the type argument and d_type; they decide the group preselection, how names are
    * validated, and whether saving adds a new object or imprints restore copies back onto existing
    * ones.
    */
   public static final int ADD = 0;
   public static final int EDIT = 1;

   private final PyroMod d_mediator;
   /**
    * The selection as passed in, possibly holding composites; most methods flatten it with
    * Hierarchy.flatten to reach the nested IModelObj members, called deep objects here.
    */
   private final Collection<? extends IPyroObject> d_objs;
   /**
    * Group preselected in ADD mode, or in EDIT mode when every selected object already has this
    * parent.
    */
   private final ModelComposite d_parent;
   private final JTabbedPane d_tabbedPane;
   private final guiTextField d_id;
   private final guiTextField d_desc;
   private final TagEditor d_tags;
   private final CompositeComboBox<IModelObj> d_group;
   private final ControlSelPnl d_controlPnl;

   private final guiMultiStateCheckBox d_cbSpecifyColor;
   private final ColorButton d_cbColor;
   /**
    * Null when exactly one of the counted kinds is present but it does not cover the whole
    * flattened selection; every use is null-checked.
    */
   private final IEditor d_objEditor;
   /**
    * May be null; then no Geometry tab is built and d_geomPanel is an empty placeholder.
    */
   private final IGeomEditor d_geomEditor;
   private final AABoxGeomEditor d_boundsPanel;
   private final CustomFDSPanel d_customFDSPanel;
   private final guiPanel d_geomPanel;
   private int d_type;

   public ModelObjectDialog(JFrame owner,
                              PyroMod mod,
                              Collection<? extends IPyroObject> objs,
                              ModelComposite parent,
                              final int type)
   {
      super(owner, null, 9);

      d_objs = objs;
      d_parent = parent;
      d_type = type;
      d_mediator = mod;

      d_id = new guiTextField();
      // The ID is editable only if every selected object may be renamed; allMatch on an empty
      // selection yields true.
      d_id.setEditable(objs.stream().allMatch(obj -> TVEntryPoints.ep(obj).canRename(mod, obj)));
      d_desc = new guiTextField();
      d_tags = new TagEditor();
      d_group = new CompositeComboBox<>(d_mediator.getObstructions());
      d_cbSpecifyColor = new guiMultiStateCheckBox(Intl.intl("Specify Color"), false);
      d_cbColor = new ColorButton();
      LinkStatus.link(d_cbSpecifyColor, d_cbColor);
      d_controlPnl = new ControlSelPnl(mod.getControls());

      Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);
      d_controlPnl.setNameSrc(d_id, deepObjs);
      // The geometry editor and d_controlPnl must exist before createObjEditor runs, because
      // ObstructionEditor and NodeEditor receive the geometry editor and ObstructionEditor also
      // receives the control panel.
      d_geomEditor = GeomGuiUtil.newEditor(deepObjs);
      d_objEditor = createObjEditor(d_mediator, objs, d_geomEditor);
      d_boundsPanel = new AABoxGeomEditor(false, true, true);
      // Read-only display of the combined bounds of the selection, filled in by loadValues.
      d_boundsPanel.setEnabled(false);
      d_customFDSPanel = new CustomFDSPanel(6);

      // Two columns: labels on the left and a right column that fills and grows with the dialog
      // width.
      guiPanel descPanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 2", "[][fill, grow]"));

      descPanel.add(new guiLabel(Intl.intl("ID:")), "grow");
      descPanel.add(d_id, "span, grow");
      descPanel.add(new guiLabel(Intl.intl("Description:")), "grow");
      descPanel.add(d_desc, "span, grow");

      descPanel.add(new guiLabel(Intl.intl("Tags:")), "grow");
      descPanel.add(d_tags.getEditor(), "span, grow");

      descPanel.add(new guiLabel(Intl.intl("Group:")), "grow");
      descPanel.add(d_group, "grow 0");

      // The type editor appends its own rows under the Group row and gets this dialog so it can
      // call addColor, addControlInput or the tab methods; at this point d_tabbedPane is still
      // null.
      if (d_objEditor != null) d_objEditor.add(this, descPanel);

      guiPanel boundsPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
      TitleSeparator boundingBoxLab = new TitleSeparator(Intl.intl("Bounding Box"));

      boundsPanel.add(boundingBoxLab, "span, grow, wrap");
      boundsPanel.add(d_boundsPanel, "span, grow");

      guiPanel basePanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 1", "[fill, grow]"));

      basePanel.add(descPanel, "span, grow");
      basePanel.add(boundsPanel, "span, grow");

      d_tabbedPane = new JTabbedPane();

      // Tab order is General first, then Geometry if there is a geometry editor, then the type
      // editor's extra tabs, and Advanced last when loadValues adds it.
      d_tabbedPane.add(EDITOR_PROPS_TAB, createTab(basePanel));

      if (d_geomEditor != null)
      {
         d_geomPanel = new guiPanel(new GridBagLayout());

         TitleSeparator title =
            new TitleSeparator(String.format(Intl.intl("%s Properties"),
                                             d_geomEditor.getGeomName()));

         GridBagUtil.add(d_geomPanel, title,
               0, 0, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
               GridBagConstraints.WEST);
         GridBagUtil.add(d_geomPanel, d_geomEditor.getPanel(),
               0, 1, 2, 1, 0, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
               GridBagConstraints.WEST);

         d_tabbedPane.add(GEOMETRY_PROPS_TAB, createTab(d_geomPanel));
      } else {
         d_geomPanel = new guiPanel();
      }

      if (d_objEditor != null)
      {
         List<Pair<String, guiPanel>> pairs = d_objEditor.getExtraTabs();

         for (Pair<String, guiPanel> pair : pairs)
            d_tabbedPane.add(pair.v1, createTab(pair.v2));
      }

      guiPanel mainPanel = getDialogPane();

      mainPanel.add(d_tabbedPane, BorderLayout.CENTER);
      setTitle(determineTitle(d_objEditor, objs));
      // Runs after all tabs exist because it may append the Advanced tab, and it ends by clearing
      // the modified flag so the loaded values do not count as user edits.
      loadValues(d_objs);
      // Each time the window gains focus, the cursor is put back in the ID field.
      addWindowFocusListener(new WindowFocusListener()
      {
         @Override public void windowGainedFocus(WindowEvent e)
         {
            d_id.requestFocusInWindow();
         }

         @Override public void windowLostFocus(WindowEvent e)
         {
            // ignore
         }
      });
   }

   /**
    * Returns a new wrapper around the ID field on every call.
    */
   public ControlSelPnl.INameSource getNameSource()
   {
      return new TextFldNameSource(d_id);
   }

   public int getMode()
   {
      return d_type;
   }

   protected void removeExtraTab(String name)
   {
      // Guards calls made while the constructor is still running the type editor's add method,
      // before the tab pane exists.
      if (d_tabbedPane == null)
         return;

      int ix = d_tabbedPane.indexOfTab(name);

      if (ix < 0)
         return;
      d_tabbedPane.removeTabAt(ix);
   }

   protected void addExtraTab(String name, guiPanel panel)
   {
      // A tab whose title is already present is not added again; new tabs go at the end.
      int ix = d_tabbedPane.indexOfTab(name);

      if (ix >= 0)
         return;
      d_tabbedPane.addTab(name, createTab(panel));
   }

   /**
    * Hiding the Geometry tab also changes saving, because doSaveValues saves geometry only while
    * that tab is present. Showing it again appends it after the other tabs.
    */
   public void setGeomTabVis(boolean enable)
   {
      if (d_geomEditor == null)
         return;
      if (enable)
         addExtraTab(GEOMETRY_PROPS_TAB, d_geomPanel);
      else
         removeExtraTab(GEOMETRY_PROPS_TAB);
   }

   public ControlSelPnl getControlPanel()
   {
      return d_controlPnl;
   }

   /**
    * Counts each object kind in the flattened selection. numGroups is the number of kinds with a
    * nonzero count; FDSObject is not one of them and only turns on the control inputs. With no
    * counted kind, a plain group editor without color or control is used; with two or more kinds,
    * a multi-select editor is used. With exactly one kind, a specific editor is used only if that
    * kind covers every object. For example, 3 obstructions plus 1 uncounted object give numGroups
    * 1, but 3 != 4, so the result is null.
    */
   private IEditor createObjEditor(PyroMod domain,
                                   Collection<? extends IPyroObject> objs,
                                   IGeomEditor geomEditor)
   {
      Collection<IModelObj> coll = Hierarchy.flatten(objs, IModelObj.class);
      CollectionMetrics<IModelObj> metrics = new CollectionMetrics<>(coll);
      final int numHoles = metrics.getNum(IHole.class);
      final int numObsts = metrics.getNum(IObstruction.class);
      final int numClouds = metrics.getNum(PartCloud.class);
      final int numVents = metrics.getNum(Vent.class);
      final int numInit = metrics.getNum(InitRegion.class);
      final int numGeneric = metrics.getNum(GenericGeomSrc.class);
      final int numHvacNodes = metrics.getNum(HvacNode.class);
      final int numHvacDucts = metrics.getNum(HvacDuct.class);
      final int numFDS = metrics.getNum(FDSObject.class);
      final boolean color = true;
      final boolean control = numFDS > 0;
      final int numGroups =
         (int)IntStream.of(numHoles, numObsts, numClouds, numVents,
                           numInit, numGeneric, numHvacNodes, numHvacDucts)
         .filter(i -> i != 0).count();

      if (numGroups == 0)
         return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Group Properties"), false, false);
      if (numGroups > 1)
         return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Multi-select Properties"), color, control);

      int collSize = coll.size();

      // The checks run in this fixed order, so if an object matched more than one kind, the first
      // kind covering the whole selection would decide the editor.
      if (isExclusive(numObsts, collSize))
         return new ObstructionEditor(domain, geomEditor, d_controlPnl);
      else if (isExclusive(numVents, collSize))
         return new VentEditor(this, domain);
      else if (isExclusive(numHoles, collSize))
         return new HoleEditor(domain);
      else if (isExclusive(numClouds, collSize))
         return new PartCloudEditor(this, domain);
      else if (isExclusive(numInit, collSize))
         return new InitEditor(domain);
      else if (isExclusive(numGeneric, collSize))
         return new GenericEditor();
      else if (isExclusive(numHvacNodes, collSize))
         return new NodeEditor(this, domain, geomEditor);
      else if (isExclusive(numHvacDucts, collSize))
         return new DuctEditor(domain, d_id);

      return null;
   }

   /**
    * True only for a nonzero count that equals the total; for example, (2, 2) is exclusive but (0,
    * 0) and (2, 3) are not.
    */
   private static boolean isExclusive(int count, int totalCount)
   {
      return count != 0 && count == totalCount;
   }

   /**
    * Checks run in this order and stop at the first failure: the base dialog, the type editor, the
    * geometry editor, the group move (EDIT only) and then the name. showWarn controls whether a
    * message is shown, and allowModify whether focus is moved to the offending field.
    */
   @Override public boolean validateData(boolean showWarn, boolean allowModify)
   {
      if (!super.validateData(showWarn, allowModify)) {
         return false;
      }

      Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);

      if (d_objEditor != null && !d_objEditor.validateData(this, deepObjs, showWarn, allowModify))
         return false;
      if (d_geomEditor != null && !d_geomEditor.validateData(deepObjs, showWarn, allowModify))
         return false;

      // Only edits can move objects to another group; a new object is simply added under the
      // selected group in doSaveValues. A null group selection means the parents are left
      // unchanged.
      if (d_type == EDIT)
      {
         Composite<IModelObj> newParent = d_group.getSelectedItem();

         if (newParent != null)
         {
            IPyroObject commonParent = Hierarchy.getCommonParent(d_objs);
            // The selection is passed as an identity set together with its common parent, so the
            // drop check compares the objects by reference.
            boolean canDrop = TVEntryPoints.ep(newParent).canDrop(
                  d_mediator, newParent, new IdentityHashSet<>(d_objs), commonParent);

            if (!canDrop)
            {
               if (allowModify)
                  d_group.requestFocusInWindow();
               if (showWarn)
               {
                  String msg = String.format(
                        Intl.intl("Cannot move selected objects to group, \"%s.\""),
                        newParent.getName());
                  showInvalidEntryMessage(this, msg);
               }
               return false;
            }
         }
      }

      try
      {
         // The second argument is true except in EDIT mode. Any exception thrown here is treated
         // as an invalid name, and its localized message is shown as the warning.
         ModelDialogsUtil.validateName(d_mediator, d_type != EDIT, d_objs, d_id);
         return true;
      }
      catch (Exception e)
      {
         if (showWarn)
            showInvalidEntryMessage(this, e.getLocalizedMessage());
         return false;
      }
   }

   /**
    * Places the color checkbox in column 0 and the color button in column 1 of the given grid row,
    * then returns the next free row; for example, row 3 returns 4.
    */
   protected int addColor(guiPanel panel, int row)
   {
      GridBagUtil.add(panel, d_cbSpecifyColor, 0, row,
                      1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_cbColor, 1, row++,
                      1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
                      GridBagConstraints.WEST);
      return row;
   }

   /**
    * The MigLayout variant: it gives the button a fixed 70 by 25 size and ends the row with wrap.
    */
   protected void addColor(guiPanel basePanel)
   {
      basePanel.add(d_cbSpecifyColor, "grow");
      basePanel.add(d_cbColor, "width 70:70:70, height 25:25:25, wrap");
   }

   /**
    * Returns the row number reported back by the control panel after it adds its components.
    */
   protected int addControlInput(guiPanel panel, int row)
   {
      return d_controlPnl.addToGridBag(panel, 0, row, 0, 0, 6, 0);
   }

   protected void addControlInput(guiPanel basePanel)
   {
      d_controlPnl.addToMig(basePanel);
   }

   /**
    * Changes and returns the same panel, replacing any existing border with a 12-pixel empty
    * margin on all four sides.
    */
   private static guiPanel createTab(guiPanel panel)
   {
      guiPanel tab = panel;
      tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      return tab;
   }

   private static String determineTitle(IEditor editor,
                                        Collection<? extends IPyroObject> objs)
   {
      if (editor != null)
         return editor.getDialogTitle();
      else
         return Intl.intl("Object Properties");
   }

   private void loadValues(Collection<? extends IPyroObject> objs)
   {
      // sameParent uses Objects.equals, so in EDIT mode a null d_parent matches objects that have
      // no parent; any mismatch leaves the group combo empty.
      if (d_type == ADD || sameParent(d_parent, objs))
         d_group.setSelectedComposite(d_parent);
      else
         d_group.setSelectedComposite(null);
      d_group.setEnabled(true);

      Collection<IModelObj> deepObjs = Hierarchy.flatten(objs, IModelObj.class);

      ModelDialogsUtil.loadName(objs, d_id);
      ModelDialogsUtil.loadString(deepObjs, d_desc, IModelObj.descProp);
      ModelDialogsUtil.loadColor(deepObjs, d_cbSpecifyColor, d_cbColor);

      d_tags.initTags(Hierarchy.flatten(deepObjs, ITaggable.class));

      // Give the bounding box
      {
         // Combined bounds of all deep objects, computed by GeomUtil and shown only for display.
         AABox bounds = GeomUtil.getBounds(deepObjs);
         d_boundsPanel.load(new AABoxGeom(bounds));
      }

      if (d_geomEditor != null)
         d_geomEditor.load(deepObjs);
      if (d_objEditor != null)
         d_objEditor.load(d_mediator, deepObjs);

      // The control panel shows the OneLogicInPin inputs of every deep object that is a signal
      // sink.
      d_controlPnl.load(getEventPins(deepObjs));

      // Prevent the Advanced tab from being viewed if the selection has
      // no elements of type ICustomFDSPropsContainer. Don't need to worry
      // about edit vs add for this check.
      //--------------------------------------------------
      Collection<ICustomFDSPropsContainer> customFDSObjs =
         theUtil.filter(deepObjs, ICustomFDSPropsContainer.class);

      if (customFDSObjs.isEmpty())
      {
         d_tabbedPane.remove(d_boundsPanel);
      }
      else
      {
         // The custom FDS panel loads only the objects that carry custom FDS properties, not the
         // whole selection.
         d_tabbedPane.addTab(Intl.intl("Advanced"), d_customFDSPanel);
         d_customFDSPanel.load(customFDSObjs);
      }

      setModified(false);
   }

   /**
    * Builds a map from each deep object to the object the dialog will write into. In ADD mode that
    * is the object itself. In EDIT mode it is the object's restore copy, which
    * IImprintable.taskImprint later copies onto the original inside the undo session, so all
    * changes are undoable together. The linked identity map keeps insertion order and compares
    * keys by reference.
    */
   public void doSaveValues(final Collection<? extends IPyroObject> shallowObjs)
   {
      Map<IModelObj, IModelObj> imprintableObjs = new LinkedIdentityHashMap<>();

      Hierarchy.flatten(shallowObjs, IModelObj.class).forEach(modelObj -> {
         if (d_type == ADD)
            imprintableObjs.put(modelObj, modelObj);
         else
            imprintableObjs.put(modelObj, modelObj.getRestoreObject());
      });

      Collection<IPyroObject> shallowCopies = new ArrayList<>();

      // Only shallow objects that also appear as keys among the flattened model objects are
      // swapped for their edit objects and passed to saveName.
      for (IPyroObject obj : shallowObjs)
         if (imprintableObjs.containsKey(obj))
            shallowCopies.add(imprintableObjs.get(obj));

      List<IActionOp> additionalOps = new ArrayList<>();
      Collection<IModelObj> allEditObjs = imprintableObjs.values();

      ModelDialogsUtil.saveName(d_mediator, d_type == ADD, shallowCopies, d_id);
      ModelDialogsUtil.saveString(allEditObjs, d_desc, IModelObj.descProp);
      ModelDialogsUtil.saveColor(d_mediator, allEditObjs, d_cbSpecifyColor, d_cbColor);

      // Update control inputs
      //--------------------------------------------------
      {
         // v1 holds the objects the type editor allows to be controlled, and each of them gets the
         // control panel's pins; v2 holds all other objects, and their event pins are
         // disconnected.
         Pair<Collection<IModelObj>, Collection<IModelObj>> controllableObjs =
            filterControllableObjs(allEditObjs);

         d_controlPnl.save(getEventPins(controllableObjs.v1));

         // Disconnect any control objects in the objs that were
         // disallowed to be controlled.
         //--------------------------------------------------
         for (OneLogicInPin pin : getEventPins(controllableObjs.v2))
            pin.disconnectAll();
      }

      if (d_geomEditor != null)
      {
         // Geometry is saved and its transforms baked only while the Geometry tab is shown, so
         // hiding the tab through setGeomTabVis leaves geometry untouched.
         if (d_tabbedPane.indexOfTab(GEOMETRY_PROPS_TAB) >= 0)
         {
            d_geomEditor.save(allEditObjs);
            ModelDialogsUtil.bakeTransforms(d_mediator, allEditObjs);
         }
      }
      if (d_objEditor != null)
      {
         // The editor's owner component is this dialog while it is visible, otherwise the
         // application's active frame.
         Optional<IActionOp> additionalOp =
            d_objEditor.save(isVisible() ? this : EltaBex.getApp().getActiveFrame(),
                             d_mediator,
                             d_type,
                             allEditObjs);

         // The editor must return an Optional rather than null; any operation it returns is held
         // and run later inside the undo session.
         assert additionalOp != null;
         additionalOp.ifPresent(additionalOps::add);
      }

      d_customFDSPanel.save(theUtil.filter(allEditObjs, ICustomFDSPropsContainer.class));

      // Read once, before the tasks are built, so each task uses this selection when it runs.
      final Composite<IModelObj> newParent = d_group.getSelectedItem();

      if (d_type == ADD)
      {
         // ADD mode adds a single object: the first edit object in the map's insertion order.
         IModelObj editObj = imprintableObjs.values().iterator().next();
         // All model changes happen inside one undo session, so a single undo reverts them. The
         // order is: add with automatic renaming under the chosen group, update the tags, run the
         // editor's extra operations, then select the new object.
         Task task = () ->
         {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                    d_mediator.undoStack().begin(Intl.intl("Add Object")))
            {
               AddTask.addAutoRename(undo, newParent, List.of(editObj));
               if (editObj instanceof ITaggable)
                  d_tags.taskUpdateTags(d_mediator, undo, List.of((ITaggable)editObj));
               additionalOps.forEach(op -> op.accept(undo));
               SelectTask.select(undo, d_mediator, editObj);
            }
         };

         d_mediator.getTaskManager().exec(task);
      }
      else if (d_type == EDIT)
      {
         Task task = () ->
         {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                    d_mediator.undoStack().begin(Intl.intl("Edit Obstructions")))
            {
               // Imprints the edited copies onto the originals first, then runs the editor's
               // operations and updates the tags of the taggable objects under the original
               // selection.
               IImprintable.taskImprint(undo, imprintableObjs);
               additionalOps.forEach(op -> op.accept(undo));
               d_tags.taskUpdateTags(d_mediator, undo, Hierarchy.flatten(shallowObjs, ITaggable.class));

               // Objects whose parent is already the chosen group are not moved. The others are
               // appended at index members().size(); for example, with a 5-member group, two moved
               // objects go to the end starting at index 5.
               if (newParent != null)
               {
                  List<IPyroObject> moveObjs = new ArrayList<>();

                  for (IPyroObject shallowObj : shallowObjs)
                     if (shallowObj.getParent() != newParent)
                        moveObjs.add(shallowObj);
                  if (!moveObjs.isEmpty())
                     ReorderObjectsTask.reorderObjects(undo, newParent, newParent.getMembers().size(), moveObjs);
               }
            }
         };

         d_mediator.getTaskManager().exec(task);
      }
   }

   /**
    * Returns false at the first object whose parent differs from parent; an empty collection
    * returns true, since 0 equals its size.
    */
   private boolean sameParent(Composite<? extends IPyroObject> parent,
                              Collection<? extends IPyroObject> objs)
   {
      int numEqual = 0;

      for (IPyroObject o : objs)
      {
	 IPyroObject p = o.getParent();

	 if (Objects.equals(p, parent))
	    ++numEqual;
	 else
	    return false;
      }
      if (numEqual == objs.size())
	 return true;
      else
	 return false;
   }

   /**
    * Returns the controllable objects as v1 and all others as v2; because v2 uses the negated
    * predicate, every object lands in exactly one of the two lists.
    */
   private Pair<Collection<IModelObj>,
                Collection<IModelObj>>
      filterControllableObjs(Collection<? extends IModelObj> deepObjs)
   {
      if (d_objEditor == null)
         return new Pair<>(new ArrayList<>(), new ArrayList<>());

      Predicate<IModelObj> controlFilter = new Predicate<IModelObj>()
      {
         @Override public boolean test(IModelObj o)
         {
            // An object counts as controllable only if it has the editor's exact type and the
            // editor allows control for it. Without an object editor no object is sorted either
            // way, so existing control connections are kept.
            return d_objEditor.getType().isInstance(o) && d_objEditor.isControllable(o);
         }
      };

      return new Pair<>(theUtil.filter(deepObjs, controlFilter),
                        theUtil.filter(deepObjs, controlFilter.negate()));
   }

   /**
    * Keeps the objects that are signal sinks, gathers their input pins and returns only those that
    * are OneLogicInPin.
    */
   private Collection<OneLogicInPin> getEventPins(Collection<? extends IModelObj> deepObjs)
   {
      return theUtil.filter(SignalsUtil.getInputPins(theUtil
                                                        .filter(deepObjs, ISignalSink.class)
                                                        .iterator()),
                            OneLogicInPin.class);
   }

   /**
    * Contract for the type-specific editors created by createObjEditor. The dialog calls add and
    * getExtraTabs while building itself, load in loadValues, validateData in validateData, and
    * save in doSaveValues. getType must be the editor's object class, because the control filter
    * uses it for an isInstance check.
    */
   public interface IEditor<T extends IModelObj>
   {
      String getDialogTitle();
      Class<T> getType();
      void add(ModelObjectDialog dialog, guiPanel basePanel);
      List<Pair<String, guiPanel>> getExtraTabs();

      boolean isControllable(T obj);
      boolean validateData(Component owner, Collection<? extends T> objs,
                           boolean showWarn, boolean allowModify);

      void load(PyroMod mediator, Collection<? extends T> objs);
      Optional<IActionOp> save(Component owner, PyroMod mediator, int type,
                               Collection<? extends T> objs);
   }
}

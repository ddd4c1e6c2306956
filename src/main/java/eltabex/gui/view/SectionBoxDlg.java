/*
 * Dialog for editing the color and geometry of every SectionBox found by flattening the given
 * objects. The constructor builds the geometry editor from those boxes and lays out the rows,
 * omitting the geometry section when no editor is returned. It then loads the current values.
 * taskSave writes them back inside an undo session. Color goes through the shared colorProp
 * adapter, so Composite reads and writes it across all boxes at once.
 */
package eltabex.gui.view;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.SectionBox;
import eltabex.gui.actions.Undo;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;

public class SectionBoxDlg extends guiDialog
{
	private static final long serialVersionUID = 7868312739617375409L;
	private final ColorButton d_colorEditor;
	private final IGeomEditor<IGeom> d_geomEditor;

	public SectionBoxDlg(Window owner, Collection<? extends IPyroGeomSrc> objs)
	{
		super(owner, Intl.intl("Section Box Properties"), 9);

		Collection<? extends SectionBox> boxes = Hierarchy.flatten(objs, SectionBox.class);
		d_geomEditor = GeomGuiUtil.newEditor(boxes);
		d_colorEditor = new ColorButton();
		
		GridBagHelper gb = new GridBagHelper(this.getDialogPane());
		gb.addRow(Intl.intl("Color:"), d_colorEditor);
		
		// newEditor may return null; every later use of d_geomEditor checks for this.
		if(d_geomEditor != null)
		{
			gb.addFilledRow(new TitleSeparator(Intl.intl("Geometry")));
			gb.indent();
			gb.addFilledRow(d_geomEditor.getPanel());
		}
		gb.finalizeRows();

		load(objs);
	}

	private void load(Collection<? extends IPyroGeomSrc> objs)
	{
		Collection<? extends SectionBox> boxes = Hierarchy.flatten(objs, SectionBox.class);
		if(d_geomEditor != null)
			d_geomEditor.load(boxes);
		// The color is loaded whether or not a geometry editor exists.
		loadColor(d_colorEditor, boxes);
	}

	public void taskSave(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		Collection<? extends IPyroGeomSrc> objs)
	{
		// The flattened boxes are copied into a new list before any save runs.
		Collection<? extends SectionBox> boxes =
			new ArrayList<>(Hierarchy.flatten(objs, SectionBox.class));

		// The chain break is inserted before any edit, so it precedes both saves in the session.
		undo.insertEntry_breakChain();

		if(d_geomEditor != null)
			d_geomEditor.save(boxes);

		saveColor(d_colorEditor, boxes);
	}
	
	/**
	 * Adapter that lets Composite get and set the color of any SectionBox generically.
	 */
	public static final Composite.IObjectProp<SectionBox, Color> colorProp
		= new Composite.AObjectProp<SectionBox, Color>(SectionBox.class)
	{
		@Override
		public void set(SectionBox obj, Color prop) { obj.setColor(prop); }

		@Override
		public Object get(SectionBox obj) { return obj.getColor(); }
	};
	
	private void loadColor(
		ColorButton btn,
		Collection<? extends SectionBox> boxes)
	{
		Object result = Composite.getProperty(colorProp, boxes);
		// Any result other than a Color, including null, clears the button.
		if(result instanceof Color)
			btn.setColor((Color)result);
		else
			btn.setColor(null);
	}
	
	private void saveColor(ColorButton btn, Collection<? extends SectionBox> boxes)
	{
		Color color = btn.getColor();
		// A null color leaves every box's color unchanged rather than clearing it.
		if(color != null)
			Composite.setProperty(colorProp, color, boxes);
	}
}

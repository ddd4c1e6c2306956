/*
 * Modal dialog for listing and editing the meshes and mesh refinements held in a GridList. The
 * owner must call init with the list before the New, Rename and Delete actions can enable. The
 * inner GridEditor fills its form from the selected object. It copies edits into a clone and
 * applies them through the domain's task manager inside an undo session. Its spinner moves the
 * selected object within the flattened list, and each load, commit or move reruns the mesh
 * alignment check against all meshes in the list.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridRefinement;
import eltabex.domain.IGridObj;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Undo;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.GeomUtil;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;

public class GridManagerDlg extends ManagerDlg<IGridObj,GridList> {

	private static final long serialVersionUID = 3083871787606522107L;
	/**
	 * Positions matter: updateActions treats index 0 as new, 1 as rename and 2 as delete, matching
	 * the order built in the constructor.
	 */
	private final Action[] d_actions;
	private final IEditor<IGridObj> d_editor = new GridEditor();
	/**
	 * Stays null until init runs; while it is null updateActions disables every action.
	 */
	private GridList d_mgr;

	public GridManagerDlg( JFrame owner )
	{
		super(owner, Intl.intl("Edit Meshes"), true);

		d_actions = new Action[]{
				new NewAction(),
				new RenameAction<IGridObj>(this),
				new DeleteAction()
		};

		d_mgr = null;

		updateActions();
	}

	/**
	 * Creating needs only a list, while renaming and deleting also need a selected row (an index
	 * above -1).
	 */
	public void updateActions() {
		d_actions[0].setEnabled( d_mgr != null );
		d_actions[1].setEnabled( d_mgr != null && getList().getSelectedIx() > -1 );
		d_actions[2].setEnabled( d_mgr != null && getList().getSelectedIx() > -1 );
	}

	@Override
	protected Collection<? extends IGridObj> getModelColl(GridList manager) {
		return manager.flatten();
	}

	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}

	@Override
	public void update(Observable o, Object evt) {
		super.update(o, evt);
	}

	/**
	 * Must run before the dialog is shown, since NewAction, the editor, the spinner and
	 * updateActions all read the list stored here.
	 */
	public void init( GridList mgr, IGridObj init )
	{
		d_mgr = mgr;

		// grids
		((RenameAction)d_actions[1]).init(mgr);

		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();		
	}
	
	private class NewAction extends guiAction {
		private static final long serialVersionUID = -8901054711690594357L;

		public NewAction()
		{
			super(Intl.intl("New..."));
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			if( !preSave() )
				return;	// need to resolve editor changes first
			
			PyroMod domain = d_mgr.getDomain();
				
			boolean resolution = false;
			double defCellSz = Grid.DEFAULT_CELL_SIZE; // enlarged on each failed attempt
			// Each pass shows the name dialog. A throwable while building or adding the mesh sets
			// resolution to false and multiplies the cell size by 1.5 (default, then 1.5x, then
			// 2.25x), so the user is asked again with coarser cells. Cancelling leaves resolution
			// true and ends the loop.
			while (!resolution) {

				resolution = true;
				NewDlg<Grid> dlg = new NewDlg<Grid>(d_mgr, Grid.class, Intl.intl("mesh"));

				try {
					if (dlg.doModal() == 1) {
						Grid grid = null;
						// Only the first mesh is sized from the model geometry. If meshes already
						// exist, or the bounds are invalid, or any side is 0.01 or less, the fixed
						// 10 x 10 x 3 m mesh with 50 x 50 x 15 cells is used instead.
						if(d_mgr.flatten().isEmpty()) {
							// default size
							AABox box = GeomUtil.getBounds( domain.getAllGeom()) ;
							if(box.isValid()) {
								// populate default values
								double dx = box.getWidth();
								double dy = box.getDepth();
								double dz = box.getHeight();

								// make sure the dimensions are not too small
								double tol = 0.01; // default minimum floor size
								if(dx > tol && dy > tol && dz > tol) {
									// if there are no grids, the mesh is sized to the model bounds
									// rounds box limits outward to integer values and creates box
									AABox rounded = new AABox(new Point3d(Math.floor(box.getMinX()), Math.floor(box.getMinY()), Math.floor(box.getMinZ())),
											new Point3d(Math.ceil(box.getMaxX()), Math.ceil(box.getMaxY()), Math.ceil(box.getMaxZ())));
									// Counts round to the nearest integer and never go below 1.
									// For example, bounds from -0.3 to 6.2 round out to -1 to 7,
									// and that 8 m width at a cell size of 0.5 gives 16 cells.
									int nx = Math.max((int) Math.round(rounded.getWidth() / defCellSz), 1);
									int ny = Math.max((int) Math.round(rounded.getDepth() / defCellSz), 1);
									int nz = Math.max((int) Math.round(rounded.getHeight() / defCellSz), 1);
									// create grid
									grid = new Grid(dlg.getName(), new UnitPoint3D(rounded.getMin(), SI.METER), new UnitPoint3D(rounded.getMax(), SI.METER), nx, ny, nz);
								}
							}
						}
						if (grid == null)
							grid = new Grid(dlg.getName(), new UnitPoint3D(new Point3d(0.0, 0.0, 0.0), SI.METER), new UnitPoint3D(new Point3d(10.0, 10.0, 3.0), SI.METER), 50, 50, 15);
						
						try
						{
							PyroTaskManager tMan = domain.getTaskManager();
							// The lambda needs an effectively final copy of grid.
							Grid finalGrid = grid;
							tMan.exec(() -> {
								try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("New Mesh"))) {
									// add new grid
									AddTask.add(undo, d_mgr, new Grid[]{finalGrid});
								}
							});

							// refresh the model/view
							getList().updateModelView(d_mgr);

							// select the new grid
							getList().select(grid);

							updateActions();
						} catch (Throwable t) {
							// If adding or refreshing throws, the undo stack is stepped back and
							// the error is rethrown, so the outer catch retries with a larger cell
							// size.
							domain.undoStack().undo();
							throw t;
						}
					}
				} catch (Throwable t) {
					resolution = false;
					defCellSz *= 1.5;
				}

			}
		}
	}
	
	/**
	 * Form for the selected mesh or refinement. A shared header (type, description, tags, order,
	 * color, alignment) sits above tabs, and the Properties tab swaps between a mesh panel and a
	 * refinement panel.
	 */
	public class GridEditor implements IEditor<IGridObj>, ChangeListener {

		private final JTabbedPane d_tabs;
		private final guiPanel d_editorPanel;
		private final guiTextField d_type;	// grid type
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final guiLabel d_labSpinner;
		private final JSpinner d_spinner;
		private final guiCheckBox d_colorCB;
		private final ColorButton d_colorBtn;
		private final guiLabel d_labAlignQ;
		private final guiLabel d_alignQ;
		private final CustomFDSPanel d_advancedPanel;

		// data presentation
		private final guiPanel d_typePanel;
		/**
		 * Cards are keyed by the class names of Grid and GridRefinement, so init can show the card
		 * matching the object's class.
		 */
		private final CardLayout d_typeCards = new CardLayout(0,0);
		private final GridPanel d_gridPanel;
		private final GridRefinementPanel d_refinementPanel;

		public GridEditor()
		{
			// customize sub-panels
			d_typePanel = new guiPanel(d_typeCards);
			d_gridPanel = new GridPanel(0, 1);
			d_refinementPanel = new GridRefinementPanel();
			d_typePanel.add(d_gridPanel, Grid.class.getName());
			d_typePanel.add(d_refinementPanel, GridRefinement.class.getName());
			
			d_advancedPanel = new CustomFDSPanel(6);

			// object panels
			d_tabs = new JTabbedPane();
			d_tabs.addTab(Intl.intl("Properties"), d_typePanel);
			d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
			
			d_editorPanel = new guiPanel(new MigLayout(
				"insets 0, gapx 12, gapy 6, hidemode 3"
			));
			
			// object name
			d_type = new guiTextField();
			d_type.setEditable(false);
			d_fyi = new guiTextField();
			d_tags = new TagEditor();
			
			d_spinner = new JSpinner();
			d_spinner.addChangeListener(this);
			// Sizes the spinner like a one-letter button.
			d_spinner.setPreferredSize(new JButton("M").getPreferredSize());
			d_labSpinner = new guiLabel(Intl.intl("Order / Priority:"));
			
			d_colorCB = new guiCheckBox(Intl.intl("Specify Color:"));
			d_colorBtn = new ColorButton(1);
			d_colorBtn.addObserver(d_editorPanel.getComm());
			
			d_labAlignQ = new guiLabel(Intl.intl("Mesh Alignment Test:"));
			d_alignQ = new guiLabel();
			d_alignQ.setFont(d_alignQ.getFont().deriveFont(Font.BOLD));

			guiLabel typeLbl = new guiLabel(Intl.intl("Type:"));
			d_editorPanel.add(typeLbl);
			d_editorPanel.add(d_type, "span 2, growx, wrap");
			
			guiLabel fyiLbl = new guiLabel(Intl.intl("Description:"));
			d_editorPanel.add(fyiLbl);
			d_editorPanel.add(d_fyi, "span 2, growx, wrap");
			
			guiLabel tagLbl = new guiLabel(Intl.intl("Tags:"));
			d_editorPanel.add(tagLbl);
			d_editorPanel.add(d_tags.getEditor(), "span 2, growx, wrap");

			d_editorPanel.add(d_labSpinner);
			d_editorPanel.add(d_spinner, "span 2, pushx, wrap");
			
			d_editorPanel.add(d_colorCB);
			d_editorPanel.add(d_colorBtn, "span 2, pushx, wrap");
			
			d_editorPanel.add(d_labAlignQ);
			d_editorPanel.add(d_alignQ, "wrap 8");
			
			d_editorPanel.add(d_tabs, "span");

			// link enable controls
			LinkStatus.link(d_colorCB, new Component[]{d_colorBtn});

			// Starts with no object, which leaves the form disabled and empty.
			init(null);
		}

		@Override
		public void init(IGridObj grid)
		{
			// A null object disables the form. The text fields are cleared first so stale text
			// never shows. An object that is neither a Grid nor a GridRefinement leaves the last
			// shown type card in place.
			d_editorPanel.setEnabled(grid != null);

			d_type.setText("");
			d_fyi.setText("");

			if( grid != null ) {
				// top level properties
				d_type.setText(TVEntryPoints.ep(grid).getCategoryName(grid));
				d_fyi.setText(grid.getFYI());
				d_tags.initTags(Collections.singleton(grid));

				updateSpinner(grid);

				Color color = grid.getColor();
				d_colorCB.setSelected(color != null);
				if(color != null) {
					d_colorBtn.setColor(color);
				}

				updateAlignmentQuality(grid);

				// custom FDS properties
				d_advancedPanel.load(Collections.singleton(grid));
			}

			if( grid instanceof Grid ) {
				Grid mesh = (Grid)grid;
				d_typeCards.show(d_typePanel, Grid.class.getName());
				d_gridPanel.setValues(mesh);
			}
			else if( grid instanceof GridRefinement ) {
				GridRefinement gridRef = (GridRefinement)grid;
				d_typeCards.show(d_typePanel, GridRefinement.class.getName());
				d_refinementPanel.setValues(gridRef);
			}

			// Filling the controls is not a user edit, so the flag is reset only after every
			// setter has run.
			d_editorPanel.setModified(false);
		}

		@Override
		public IGridObj preview(IGridObj grid) {
			// validate editor data
			if( !validateData(false, false) )
				return null;

			// apply and return changes
			saveGrid(grid);
			return grid;
		}

		private void updateAlignmentQuality(IGridObj g) {

			// The order spinner and alignment row apply only to meshes; for refinements they are
			// hidden, and hidemode 3 also removes their space.
			boolean isGrid = g instanceof Grid;
			d_labSpinner.setVisible(isGrid);
			d_spinner.setVisible(isGrid);
			d_labAlignQ.setVisible(isGrid);
			d_alignQ.setVisible(isGrid);

			if (!(g instanceof Grid)) {
				return;
			}
			Grid grid = (Grid)g;
			if (!g.isEnabled()) {
				d_alignQ.setForeground(new Color(100, 100, 100));//gray
				d_alignQ.setText(Intl.intl("Mesh Disabled, Test Skipped"));
				d_alignQ.setToolTipText("");
			}
			else {

				List<Grid> gs = new ArrayList<>(d_mgr.flatten(Grid.class));
				// Tests this mesh against every mesh in the list. A failure reports aligned
				// overlaps apart from unaligned meshes, which may be touching or overlapping.
				Validator.Alignment iResult = Validator.getValidity(gs, grid);

				if (iResult.isValid()) {
					d_alignQ.setForeground(new Color(0, 124, 36));//green
					d_alignQ.setText(Intl.intl("Passed"));
					d_alignQ.setToolTipText("");
				}
				else {
					List<Grid> unaligned = new ArrayList<>(iResult.unalignedTouch);
					unaligned.addAll(iResult.unalignedOverlap);

					String shrtMsg = Intl.intl("Failed: ");
					String longMsg = "";
					// The label names at most two meshes and then adds ",...", while the tooltip
					// names them all. For example, overlaps A, B, C and D give the label "A,B,..."
					// and the tooltip "A,B,C,D".
					int maxNumToPrint = 2;
					if(!iResult.alignedOverlap.isEmpty()) {
						String shrtOverlapStr = "";
						String longOverlapStr = "";
						for(int m=0;m<iResult.alignedOverlap.size();m++) {
							String append = "";
							if(m!=0) {
								append += ",";
							}
							append += iResult.alignedOverlap.get(m).getName();
							longOverlapStr += append;
							if(m<maxNumToPrint) {
								shrtOverlapStr += append;
							}
							else if(m==maxNumToPrint) {
								shrtOverlapStr += ",...";
							}
						}

						String formatString = Intl.intl("Overlaps with %s");
						shrtMsg += String.format(formatString, shrtOverlapStr);
						longMsg += String.format(formatString, longOverlapStr);

					}
					if(!unaligned.isEmpty())  {
						String shrtOverlapStr = "";
						String longOverlapStr = "";
						for(int m=0;m<unaligned.size();m++) {
							String append = "";
							if(m!=0) {
								append += ",";
							}
							append += unaligned.get(m).getName();
							longOverlapStr += append;

							if(m<maxNumToPrint) {
								shrtOverlapStr += append;
							}
							else if(m==maxNumToPrint) {
								shrtOverlapStr += ",...";
							}
						}

						// Spaces separate the overlap and unaligned parts only when both are
						// present.
						if(!iResult.alignedOverlap.isEmpty()) {
							shrtMsg += "    ";
							longMsg += "    ";
						}

						String formatString = Intl.intl("Unaligned with %s");
						shrtMsg += String.format(formatString, shrtOverlapStr);
						longMsg += String.format(formatString, longOverlapStr);

					}
					
					d_alignQ.setForeground(new Color(217,128,13));//orange
					d_alignQ.setText(shrtMsg);
					d_alignQ.setToolTipText( longMsg);
				}
			}
		}

		private void updateSpinner(IGridObj g) {
			// The position is 1-based and the range allows one step either way, clamped to the
			// list. For example, item 3 of 5 gets 2..4, and the first item gets 1..2. The step of
			// -1 makes the spinner's up arrow lower the number, moving the mesh earlier.
			int order = Util.indexOf(d_mgr.flatten(), g) + 1;
			int min = Math.max(1, order - 1);
			int max = Math.min(d_mgr.flatten().size(), order + 1);

			SpinnerNumberModel spinMdl = new SpinnerNumberModel(order, min, max, -1);
			d_spinner.setModel(spinMdl);
		}

		@Override
		public boolean isModified()
		{
			return d_editorPanel.isModified();
		}

		/**
		 * Builds a fresh object from the type panel, carries over dest's name and the form's
		 * description, color and advanced settings, then imprints it onto dest. dest must be a
		 * Grid or a GridRefinement for src to be set.
		 */
		public void saveGrid(final IGridObj dest)
		{
			IGridObj src = null;

			if( dest instanceof Grid ) {
				src = d_gridPanel.getGrid();
			}
			else if( dest instanceof GridRefinement ) {
				src = d_refinementPanel.getGridRefinement();
			}

			src.setName(dest.getName());
			src.setFYI(d_fyi.getText());

			// An unchecked box stores null for no color, which init reads back as an unchecked
			// box.
			Color color = d_colorCB.isSelected() ? d_colorBtn.getColor() : null;
			src.setColor(color);

			// dest's existing custom properties are copied onto src before the advanced panel
			// saves its values into it.
			src.setCustomFDSProps(dest.getCustomFDSProps());
			d_advancedPanel.save(Collections.singleton(src));

			dest.imprint(src);
		}

		@Override
		@SneakyThrows
		public IGridObj commit( IGridObj dataObj )
		{
			assert(dataObj != null);

			final IGridObj dest = dataObj;

			// Edits go into a clone, so the real object changes only inside the undoable task,
			// where the imprint and the tag update form one undo entry.
			final IGridObj tmp = (IGridObj)dataObj.clone();	// will update this

			saveGrid(tmp);

			PyroMod domain = d_mgr.getDomain();			
			domain.getTaskManager().exec(() -> {
				try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Apply Mesh Changes"))) {
					dest.taskImprint(undo, tmp);
					d_tags.taskUpdateTags(domain, undo, List.of(dest));		
				}
			});

			d_editorPanel.setModified(false);

			// Bounds may have changed, so the alignment result is recomputed for the committed
			// object.
			updateAlignmentQuality(dest);

			return dest;
		}

		@Override
		public guiPanel getEditorPanel()
		{
			return d_editorPanel;
		}

		@Override
		public void addObserver( Observer o )
		{
			d_editorPanel.addObserver(o);
		}

		@Override
		public void removeObserver( Observer o )
		{
			d_editorPanel.removeObserver(o);			
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Spinner values are 1-based, so one is subtracted to get a 0-based target position.
			int newIx = (Integer)d_spinner.getValue() - 1;
			IGridObj g = getList().getItem(getList().getSelectedIx());
			PyroMod domain = d_mgr.getDomain();
			PyroTaskManager tMan = domain.getTaskManager();

			// determine desired insertion position and parent
			IGridObj before = null;
			// Walks the flattened list, skipping the moved object, until newIx other items have
			// passed; the last item passed is the one to insert after. For example, with A, B, C
			// and B moved to 3, newIx 2 passes A and C, so B goes right after C in C's parent.
			// With newIx 0, before stays null, meaning index 0 of the top-level list.
			int ix = 0;
			for( Iterator<IGridObj> it = d_mgr.flatten().iterator();
				it.hasNext() && ix < newIx; ) {
				IGridObj next = it.next();
				if( next != g ) {
					before = next;
					ix++;
				}
			}
			final Composite<IGridObj> parent = (before == null) ? d_mgr :
				((Composite<IGridObj>)before.getParent());
			final int index = (before == null) ? 0 : parent.indexOf(before) + 1;
			
			tMan.exec(() -> {
				try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Reorder Meshes"))) {
					ReorderObjectsTask.reorderObjects(undo, parent, index, List.of(g));
				}
			});
				
			// update the editor
			d_edix = newIx;

			getList().updateModelView(d_mgr);

			// The range is rebuilt around the new position, and the alignment check is rerun
			// because the order has changed.
			updateSpinner(g);
			updateAlignmentQuality(g);
		}
	}
}

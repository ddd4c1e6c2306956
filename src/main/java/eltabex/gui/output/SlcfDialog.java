package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 *  SlcfDialog defines a dialog which allows PlanarSlice values to be modified.
 */
public class SlcfDialog extends guiDialog {
    private static final long serialVersionUID = -281526882433842190L;
    /**
     * Top level Mediator
     */
    private final PyroMod d_pyroMod;
    /**
     * The editor
     */
    private final guiTableEditor d_editor;
    /**
     * The encapsulated table
     */
    private final guiTable d_table;
    /**
     * UOM for Length
     */
    private Unit d_lengthUnit;
    /**
     * Map from the slice being displayed in the table, to the actual PlanarSlice being modified
     */
    private final Map<PlanarSlice, PlanarSlice> d_cloneToOGSliceMap;
    /**
     * (bilingualized) string indicating an option of yes
     */
    private static final String OPT_YES = Intl.intl("YES");
    /**
     * (bilingualized) string indicating an option of no
     */
    private static final String OPT_NO = Intl.intl("NO");

    /**
     * Constructor for a SlcfDialog
     * @param parent Frame over which to center this
     */    
    public SlcfDialog(JFrame parent) {
        // The trailing 9 is passed to the guiDialog constructor unchanged; its meaning is defined
        // there.
        super( parent, Intl.intl("Animated Planar Slices"), 9 );
        // get access to the encapsulating application
        EltaBex app = EltaBex.getApp();
        // get access to the actively displayed Document
        d_pyroMod = app.getMediator();
        // get the unit system
        UnitSystem system = ((EltaBex)Application.getApp()).getUnitSystem();
        d_lengthUnit = system.getLengthUnit();
        // Identity map because table rows are clones keyed by object identity; two clones with
        // equal fields must still map back to their own original slice.
        d_cloneToOGSliceMap = new IdentityHashMap<>();
        // get access to the dialog pane
        guiPanel dlgPanel = getDialogPane();
        // put a GridBagLayout on it
        dlgPanel.setLayout(new GridBagLayout());

        // define a QuantityComboBox to be embedded into the table column editor
        QuantityComboBox qCombo = new QuantityComboBox(128L, new QuantityType[] {QuantityType.GAS});
        // create an editor and renderer for that combo box
        ComboBoxTableCell<IQuantity> quantComboCell = new ComboBoxTableCell<>(qCombo);
        
        // create the slice table and model
        Pair<guiTable, ObjectTableModel<PlanarSlice>> tableAndModelPair =
            guiTableUtil.objectTable(
                () -> new PlanarSlice( 0, new UnitDouble(0.0, SI.METER), null, true, true, ""),
                List.of(
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("Name" ),
                        Intl.intl("Name"),
                        String.class,
                        (slice) -> slice.getName(),
                        (slice, val) -> slice.setName(val instanceof String ? (String)val : ""),
                        new DefaultCellEditor(new JTextField()),
                        new DefaultTableCellRenderer() ),
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("XYZ Plane"),
                        Intl.intl("XYZ Plane"),
                        String.class,
                        (slice) -> {
                            // Plane indices 0, 1 and 2 show as "X", "Y" and "Z"; any other stored
                            // index shows as an empty string.
                            String s;
                            switch (slice.getPlane()){
                                case 0:
                                    s =  "X";
                                    break;
                                case 1:
                                    s = "Y";
                                    break;
                                case 2:
                                    s = "Z";
                                    break;
                                default:
                                    s = "";
                            }
                            return s;
                        },
                        (slice, val) -> {
                            // Values that are not strings are ignored, leaving the plane
                            // unchanged.
                            if(val instanceof String){
                                String planeName = (String)val;
                                int plane;
                                switch(planeName){
                                    case "X": plane = 0;
                                        break;
                                    case "Y": plane = 1;
                                        break;
                                    case "Z": plane = 2;
                                        break;
                                    // An unrecognized plane name falls back to plane 0, the X
                                    // plane.
                                    default: plane = 0;
                                }
                                slice.setPlane(plane);
                            }
                        },
                        null,
                        new DefaultTableCellRenderer() ),
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("Plane Value"),
                        Intl.intl("Plane Value"),
                        UnitDouble.class,
                        (slice) -> slice.getLocation(),
                        (slice, val) -> {
                            // Only UnitDouble values are applied, so a failed or null edit keeps
                            // the previous location.
                            if( val instanceof UnitDouble ){
                                slice.setLocation( (UnitDouble)val );
                            }
                        },
                        new guiTable.UnitDoubleEditor( d_lengthUnit ),
                        new guiTable.UnitDoubleRenderer( d_lengthUnit ) ),
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("Gas Phase Quantity" ),
                        Intl.intl("Gas Phase Quantity" ),
                        IQuantity.class,
                        (slice) -> slice.getQuantity() ,
                        (slice, val) -> { if( val instanceof IQuantity ) slice.setQuantity((IQuantity)val); },
                        quantComboCell,
                        quantComboCell ),
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("Use Vector?" ),
                        Intl.intl("Use Vector?" ),
                        String.class,
                        (slice) -> slice.includeFlowVector() ? OPT_YES : OPT_NO,
                        (slice, val) -> { if( val != null ) slice.setIncludeFlowVector(val.equals(OPT_YES )); },
                        null,
                        new DefaultTableCellRenderer() ),
                    // define each column
                    new TableColProp<>( 
                        Intl.intl("Cell Centered?" ),
                        Intl.intl("Cell Centered?" ),
                        String.class,
                        (slice) -> slice.isCellCentered() ? OPT_YES : OPT_NO,
                        (slice, val) -> { if( val != null ) slice.setCellCentered(val.equals(OPT_YES )); },
                        null,
                        new DefaultTableCellRenderer() ) ), 
                24 );
        // Only the table half of the pair is kept; the model is later reached through
        // d_table.getModel().
        d_table = tableAndModelPair.v1;
        // The editor is built with 22 when any top-level slice has members and 30 otherwise;
        // doSaveData also skips reordering in the grouped case.
        d_editor = hasSubGroup() ? new guiTableEditor(d_table, 22) :  new guiTableEditor(d_table, 30);
        // Rows must not hold nulls; noTwoPointsSame casts and compares column values and relies on
        // them being present.
        d_table.setNullValuesAllowed( false );
        // define the custom string list option for the 1st column displaying a string list closed option
        d_table.setColumnOptions( 1, new String[] {"X", "Y", "Z"} );
        // define the custom clipboard for copy and slice list paste
        Predicate<Quantity> qFilter = new QuantityUtil.TypeFilter( 128L, QuantityType.GAS );
        // Column 3 is the quantity column; the paste filter uses the same 128L flag and GAS type
        // as the combo box, so pasted values stay within the editor's choices.
        d_table.setClipboard(3, new QuantityClipboard( qFilter ));
        // define the custom string list option for the 4th column displaying a string list closed option
        d_table.setColumnOptions( 4, new String[] {OPT_YES, OPT_NO} );
        // Column 5, Cell Centered, offers the same yes/no choice as column 4; the setters compare
        // against OPT_YES, so any other text reads as false.
        d_table.setColumnOptions( 5, new String[] {OPT_YES, OPT_NO} );
        
        // load the data into the table/model
        loadData();
        
        // slightly push row heights so as to prevent bottom row clipping.
        int height = d_table.getRowHeight();
        // One extra pixel per row keeps the bottom row from being clipped.
        d_table.setRowHeight( height+1 );
        d_table.autoSizeColumns(200);

        // add the table to the panel
        GridBagUtil.add(dlgPanel,d_editor,0,0,2,1,
            0,0,0,0,
            GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.WEST);

        // Resizing is enabled so the size saved in doModal can be restored next time.
        setResizable(true);
        setMinimumSizeEnabled(true);

        // apply preferred size
        loadPreferredSize(   
            PyroPrefs.LastSlcfDlgSizeX.key.toString(), 
            PyroPrefs.LastSlcfDlgSizeY.key.toString() 
        );

    }

    /**
     * Validate the user inputs on the dialog.
     * return whether the current data on the dialog are valid.
     */
    @Override
    public boolean validateData( boolean showWarn, boolean allowModify ){
        // Base validation runs first; the duplicate check runs only when it passes.
        if( !super.validateData(showWarn, allowModify) ){
            return false;
        }
        // check for duplicate entries
        if( !noTwoPointsSame() ){
            String msg = Intl.intl("Error: Duplicate values of the same quantity are not permitted.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        return true;
    }
    
    /**
     * Get all the slices from the model
     * @return the slices
     */
    private Collection<PlanarSlice> getAllSlices(){
        // Flattened so the table lists nested group members as well as top-level slices, in model
        // order.
        return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
    }
    
    /**
     * check if there is a sub-slice group
     * @return whether any top level slice entry has members
     */
    private boolean hasSubGroup() {
        for (IPyroObject slice : d_pyroMod.getSlcfList().getChildren()) {
            // Any top-level entry with members means the list is grouped, which disables the flat
            // reorder on save.
            if (slice.getMembers().size() != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * set selected slices in the table
     * @param slices slices to select
     */
    public void setInitialSel(Collection<? extends PlanarSlice> slices) {
        // Set selections.
        d_table.clearSelection();
        // Selecting every column makes each added row interval highlight the full row.
        d_table.setColumnSelectionInterval(0,d_table.getColumnCount() - 1);
        for(Slice slice : slices) {
            // Row index equals the slice's position in the flattened model list, which is the
            // order loadData used to fill the table.
            int ix = Util.indexOf(getAllSlices(), slice);
            // Slices not in the model are skipped and not selected.
            if (ix < 0) {
                continue;
            }
            d_table.addRowSelectionInterval(ix,ix);
        }
    }
    
    /**
     * Creates a deep copy of each of the actual PlanarSlices.
     * Adds each of them to a map serving to link them with their copy.
     * @param ogSlices
     * @return list of copied PlanarSlices
     */
    private List<PlanarSlice> initCloneMap(Collection<PlanarSlice> ogSlices){
        List<PlanarSlice> copies = new ArrayList<>(ogSlices.size());
        for(PlanarSlice og : ogSlices){
            // The table edits copies, so cancelling leaves the model untouched; changes reach the
            // originals only in doSaveData.
            PlanarSlice copy = (PlanarSlice)og.clone();
            copies.add(copy);
            d_cloneToOGSliceMap.put(copy, og);
        }
        return copies;
    }

    /**
     * Load the table and model from the PyroMod
     */
    public void loadData(){
        Collection<PlanarSlice> slices = getAllSlices();
        int numRows = slices.size();
        // With no slices the model keeps its empty row list and the clone map stays empty.
        if( numRows > 0 ){
            ObjectTableModel<PlanarSlice> tableMod = (ObjectTableModel<PlanarSlice>)d_table.getModel();
            // create clones of the slices and add them to the map
            List<PlanarSlice> clones = initCloneMap(slices);
            // set the created clones into table
            tableMod.setRows(clones);
        }
    }

    /**
     * saves the data on the dialog back to the actual EltaBex Model.
     */
    public void doSaveData() {
        // map --> { actual  -->  copy of actual, pre-edit }
        Map<PlanarSlice,PlanarSlice> refToPreEditProps = new HashMap<>();
        // Identity set, so each table row is kept once by reference and table order is preserved
        // for the reorder step.
        Set<PlanarSlice> enteredSlices = new LinkedIdentityHashSet<>(getTableEntries());
        List<PlanarSlice> modelSlices = new ArrayList<>();
        List<PlanarSlice> addSlices = new ArrayList<>();
        List<PlanarSlice> deleteSlices = new ArrayList<>();
        // determine which slices were added, and the resulting order of the model slices
        for(PlanarSlice entered : enteredSlices){
            // A row with no original was created in the dialog and becomes a new model object; a
            // mapped row stands in for its original in the final order.
            if (!this.d_cloneToOGSliceMap.containsKey(entered)) {
                addSlices.add(entered);
                modelSlices.add(entered);
            }
            if (this.d_cloneToOGSliceMap.containsKey(entered)) {
                modelSlices.add(this.d_cloneToOGSliceMap.get(entered));
            }
        }
        // determine which slices were deleted
        for(Map.Entry<PlanarSlice,PlanarSlice> kvPair : this.d_cloneToOGSliceMap.entrySet()){
            // Originals whose clone is no longer in the table are deleted; the others are
            // snapshotted before edits so undo can restore them.
            if(!enteredSlices.contains(kvPair.getKey())){
                deleteSlices.add(kvPair.getValue());
            }else{
                // if it wasn't deleted, we must store its pre-edit state for undo
                PlanarSlice og = kvPair.getValue();
                refToPreEditProps.put(og, (PlanarSlice)og.clone());
            }
        }
        // Create Task
        Task task = () -> {
            // Each step records into one undo session, so the whole save undoes as a single
            // action.
            try(var undo = d_pyroMod.undoStack().begin(Intl.intl("Save Slices"))) {
                var op = new Object() {
                    private void undo(){
                        for(var kvPair : refToPreEditProps.entrySet()){
                            kvPair.getKey().restoreFrom(kvPair.getValue());
                        }
                    }
                    private void run(){
                        for(PlanarSlice entered : enteredSlices){
                            if(d_cloneToOGSliceMap.containsKey(entered)){
                                // replace properties of actual slice using the corresponding entered slice
                                d_cloneToOGSliceMap.get(entered).restoreFrom(entered);
                            }
                        }
                    }
                };
                // Properties are copied onto originals first, before deletion and addition change
                // the list.
                Tasks.taskConvertToUndoOpAndPerform(undo, op::run, op::undo);
                // Delete.
                Tasks.taskDelete(undo, deleteSlices);
                // Add
                AddTask.add(undo, d_pyroMod.getSlcfList(), addSlices);
                // Reorder.
                if(!hasSubGroup()) {
                    // The reorder puts originals and new slices in table order, replacing the
                    // current children; it is skipped for grouped lists, where modelSlices holds
                    // flattened members.
                    ChangeOrderTask.changeOrder(undo, d_pyroMod.getSlcfList(), (children) -> modelSlices);
                }
            }
        };
        // Exec Task
        d_pyroMod.getTaskManager().exec(task);
    }
    
    /**
     * Returns all slices currently entered in the table
     * @return list of table slices
     */
    private List<PlanarSlice> getTableEntries(){
        // Rows come from the editor's table, the same table as d_table.
        return ((ObjectTableModel<PlanarSlice>)d_editor.getTable().getModel()).getRows();
    }
    
    /**
     * Uses the PlanarSliceHash adapter to ensure no two PlanarSlices with same parameters exists in entered data.
     * @return Whether no two points are same.
     */
    private boolean noTwoPointsSame(){
        
        Set<PlanarSlice.PlanarSliceHash> hashes = new HashSet<> ();
        TableModel model = d_editor.getTable().getModel();
        // Two rows clash when plane, location, quantity and name all match; the first repeat ends
        // the check.
        for(int m = 0; m < model.getRowCount(); m++){
            String name = (String)model.getValueAt(m, 0);
            String strplane = (String)model.getValueAt(m, 1);
            int plane;
            if( strplane.equals("X") ){ 
                plane = 0;
            }else if ( strplane.equals("Y") ){
                plane = 1;
            }else {
                // Any plane text other than "X" or "Y" counts as Z, matching the table's three
                // choices.
                plane = 2;
            }
            PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash( plane, (UnitDouble)model.getValueAt(m, 2),
                                        (IQuantity)model.getValueAt(m, 3), name );
            if(!hashes.add(hash)){
                return false;
            }
        }
        return true;
    }

    @Override
    public int doModal(){
        int result = super.doModal();
        // save the new preferred size
        savePreferredSize(  
            PyroPrefs.LastSlcfDlgSizeX.key.toString(), 
            PyroPrefs.LastSlcfDlgSizeY.key.toString() 
        );
        // Only a result of 1 saves changes; the window size is saved whatever the result.
        if( result == 1  ){
            doSaveData();
        }
        return result;
    }
}

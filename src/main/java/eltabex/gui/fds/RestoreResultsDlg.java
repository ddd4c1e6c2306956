/*
 * Lets the user pick one archived results record from a single-selection table, a destination
 * directory, and whether to keep the chosen archive. The caller fills the table with load, shows
 * the dialog with doModal, and then reads getSelectedRecord, getDestinationDir and
 * getRetainArchive. doModal loads the retain preference before showing and saves it only when the
 * dialog returns 1. validateData needs a destination, a selected row, and, for a non-empty
 * existing directory, the user's consent to delete its files. RecordVal wraps each record once per
 * column, so the table sorts and renders each column by name or by date.
 */
package eltabex.gui.fds;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;
import eltabex.io.IOUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTFWithButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class RestoreResultsDlg extends guiDialog{
    private static final long serialVersionUID = 1209299358363477267L;
    
    public static final TypedProp<Boolean> PREF_RETAIN = 
        TypedProps.newProp("RestoreResultsDlg.retainArchive", true);
    
    private final guiCheckBox d_retainArchiveCB;
    /**
     * Both columns hold RecordVal cells that wrap the same record, so each cell carries its own
     * field for sorting and display.
     */
    private final guiTable d_recordTbl = guiTableUtil.fixedColumnTable(
                    new String[]{Intl.intl("FDS Results"), Intl.intl("Date Created")},
                    new Class[]{RecordVal.class, RecordVal.class},
                    0,
                    0,
                    6);
    private final guiTFWithButton d_dstChooser;
    
    public RestoreResultsDlg(Window parent){
        super(parent,Intl.intl("Restore Archived Results"),9);
        
        d_recordTbl.setRowSelectionAllowed(true);
        d_recordTbl.setColumnSelectionAllowed(false);
        d_recordTbl.setColumnEditable(0,false);
        d_recordTbl.setColumnEditable(1,false);
        d_recordTbl.setPreferredScrollableViewportSize(new Dimension(300, 200));
        d_recordTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows start out sorted on the Date Created column, and the order comes from
        // RecordVal.compareTo for the DATE field.
        d_recordTbl.setSortColumn(1);
        d_recordTbl.setSortOrder(2);
        JScrollPane sp = new JScrollPane(d_recordTbl);
        
        d_retainArchiveCB = new guiCheckBox(Intl.intl("Retain selected archive."),true);
        
        d_dstChooser = new guiTFWithButton();
        // The browse command writes into the same text field that validateData and
        // getDestinationDir read.
        guiTFWithButton.BrowseFileCmd browseCmd = new guiTFWithButton.BrowseFileCmd(d_dstChooser.getTextField());
        d_dstChooser.setButtonCommand(browseCmd);
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Destination directory:"),d_dstChooser,1.0,0);
        gb.addRow(d_retainArchiveCB,0);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Available Archives (choose one)")));
        
        gb.addIdentRow(sp,new double[]{1.0,1.0},new int[]{0,0});
        
        gb.finalizeRows();
        
        setResizable(true);
    }
    
    @Override
    public int doModal() {
        loadPrefs();
        
        int result = super.doModal();
        
        if(result == 1)
            savePrefs();
        
        return result;
    }
    
    private void loadPrefs(){
        d_retainArchiveCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
    }
    
    private void savePrefs(){
        PyroPrefs.set(PREF_RETAIN,d_retainArchiveCB.isSelected(),true);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if(!super.validateData(showWarn,allowModify))
            return false;
        
        // The destination is checked first, and a value made only of spaces counts as empty.
        if(d_dstChooser.getTextField().getText().trim().isEmpty()){
            String msg = Intl.intl("You must specify a destination directory for the restored results.");
            return invalidateFld(showWarn,allowModify,d_dstChooser.getTextField(),msg);
        }
        
        int selRow = d_recordTbl.getSelectedRow();
        // No single field can be marked for a missing selection, so the message is shown directly
        // and only when showWarn is set.
        if(selRow == -1){
            if(showWarn)
                showInvalidEntryMessage(this,Intl.intl("Select an archive from the table to restore."));
            return false;
        }
        
        File outputDir = getDestinationDir();
        // The delete confirmation appears only when showWarn is true, so a silent validation
        // passes without asking. A missing or empty directory skips the question. Any answer other
        // than Yes fails validation.
        if(outputDir.isDirectory() && IOUtil.listFiles(outputDir).size() > 0 && showWarn){
            String msg = Intl.intl("All existing files in the destination directory will be deleted.\nWould you like to continue?");
            int option = JOptionPane.showConfirmDialog(this,msg,Intl.intl("Delete Existing Files?"),JOptionPane.YES_NO_OPTION);
            if(option != JOptionPane.YES_OPTION)
                return false;
        }
        
        return true;
    }
    
    /**
     * dstDir must not be null, because its absolute path is taken at once.
     */
    public void setDefaultDestination(File dstDir){
        d_dstChooser.getTextField().setText(dstDir.getAbsolutePath());
    }
    
    public File getDestinationDir(){
        // The text is trimmed. An empty value would give a File with an empty path, but
        // validateData rejects that before acceptance.
        return new File(d_dstChooser.getTextField().getText().trim());
    }
    
    /**
     * The row count is set to the list size and each row gets a NAME cell and a DATE cell for the
     * same record. The first row is then preselected so the dialog can pass validation without a
     * click. An empty list leaves nothing selected, so validateData fails until a row exists.
     */
    public void load(List<ResultsArchive.Record> records){
        guiDefaultTableModel model = (guiDefaultTableModel)d_recordTbl.getModel();
        model.setRowCount(records.size());
        
        for(int row = 0; row < records.size(); ++row){
            ResultsArchive.Record rec = records.get(row);
            model.setValueAt(new RecordVal(rec,RecordVal.Type.NAME), row, 0);
            model.setValueAt(new RecordVal(rec,RecordVal.Type.DATE), row, 1);
        }
        
        d_recordTbl.autoSizeColumns(true);
        
        if(records.size() > 0){
            d_recordTbl.setRowSelectionInterval(0,0);
            d_recordTbl.setColumnSelectionInterval(0,1);
        }
    }
    
    public boolean getRetainArchive(){
        return d_retainArchiveCB.isSelected();
    }
    
    /**
     * Valid only when a row is selected, which validateData ensures. The record is taken from the
     * column 0 cell, and both cells of a row wrap the same record.
     */
    public ResultsArchive.Record getSelectedRecord(){
        RecordVal val = (RecordVal)d_recordTbl.getValueAt(d_recordTbl.getSelectedRow(),0);
        return val.record;
    }
    
    /**
     * Pairs a record with the column it is shown in, so one type serves as the cell value for both
     * columns.
     */
    private static class RecordVal implements Comparable<RecordVal>{
        public enum Type { DATE, NAME };
        
        public final Type field;
        public final ResultsArchive.Record record;
        
        public RecordVal(ResultsArchive.Record record, Type field){
            this.field = field;
            this.record = record;
        }
        
        @Override
        public int compareTo(RecordVal o) {
            switch(field){
                case DATE:
                    // The sign of the millisecond difference orders records: 5000 against 2000
                    // gives a difference of 3000 and returns 1.
                    return Long.signum(record.dateCreated - o.record.dateCreated);
                case NAME:
                    // Names are ordered without regard to case, so "run" and "Run" compare equal.
                    return record.name.compareToIgnoreCase(o.record.name);
                default:
                    return 0;
            }
        }
        
        @Override
        public String toString(){
            switch(field){
                case DATE:
                    String s;
                    {
                    // dateCreated is read as epoch milliseconds and formatted as a short date and
                    // time in the default locale.
                    Date date = new Date(record.dateCreated);
                    s = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
                    }
                    return s;
                case NAME:
                    return record.name;
                default:
                    return super.toString();
            }
        }
        
    }
    
}

/*
 * Shows a modal dialog that gathers an archive name, whether to keep the current results, and
 * whether to compress the archive. doModal fills the two checkboxes from stored preferences before
 * showing, and writes them back only when the dialog returns 1. After the dialog closes, callers
 * read the choices through getName, getMethod, getOptions and getRetainCurrentResults.
 * validateData keeps the dialog from accepting a blank name.
 */
package eltabex.gui.fds;

import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class ArchiveResultsDlg extends guiDialog{
    private static final long serialVersionUID = -3281200301754176316L;
    
    public static final TypedProp<Boolean> PREF_RETAIN = 
        TypedProps.newProp("ArchiveResultsDlg.retainResults",true);
    
    public static final TypedProp<Integer> PREF_METHOD =
        TypedProps.newProp("ArchiveResultsDlg.method",0);
    
    /**
     * Stored one higher than the value getOptions returns, so the default of 9+1 gives 9.
     */
    public static final TypedProp<Integer> PREF_COMPRESSION =
        TypedProps.newProp("ArchiveResultsDlg.compression",9+1);
    
    private final guiTextField d_nameFld = new guiTextField();
    private final guiCheckBox d_retainOldCB;
    private final guiCheckBox d_compressCB;
    
    public ArchiveResultsDlg(Window parent){
        super(parent,Intl.intl("Archive FDS Results"),9);
        
        d_nameFld.setColumns(30);
        
        d_retainOldCB = new guiCheckBox(Intl.intl("Retain current results"),true);
        
        d_compressCB = new guiCheckBox(Intl.intl("Compress to a ZIP file"),true);
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        
        gb.addRow(Intl.intl("Archive name:"),d_nameFld,1.0,0);
        gb.addRow(d_retainOldCB,0);
        gb.addRow(d_compressCB,0);
        gb.finalizeRows();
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
        d_retainOldCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
        
        int selMethod = PyroPrefs.getInt(PREF_METHOD);
        // Any nonzero stored method checks the box, while savePrefs only ever writes 0 or 2.
        d_compressCB.setSelected(selMethod != 0);
    }
    
    private void savePrefs(){
        PyroPrefs.set(PREF_RETAIN,d_retainOldCB.isSelected(),false);
        
        PyroPrefs.set(PREF_METHOD,
                (d_compressCB.isSelected()) ? 2 : 0,
                true);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if(!super.validateData(showWarn,allowModify))
            return false;
        
        // Trimming means a name made only of spaces is also rejected.
        if(d_nameFld.getText().trim().isEmpty())
            return invalidateFld(showWarn,allowModify,d_nameFld,
                    Intl.intl("You must specify an archive name."));
        return true;
    }
    
    /**
     * These overrides send the component's name accessors to the archive name field, so they no
     * longer set or return the Swing component name.
     */
    @Override
    public void setName(String name){
        d_nameFld.setText(name);
    }
    
    @Override
    public String getName(){
        return d_nameFld.getText();
    }
    
    public ResultsArchive.IMethod getMethod(){
        return (d_compressCB.isSelected()) ? ResultsArchive.COMPRESSED :
                                             ResultsArchive.DIRECTORY;
    }
    
    public Object getOptions(){
        // The stored value minus one must land in 0..9, otherwise 9 is used: a stored 10 gives 9,
        // a stored 1 gives 0, and a stored 0 gives -1, which becomes 9.
        int compression = PyroPrefs.getInt(PREF_COMPRESSION) - 1;
        if(compression < 0 || compression > 9)
            compression = 9;
        
        // When compression is unchecked the result is null and the stored compression value plays
        // no part.
        return (d_compressCB.isSelected()) ? new ResultsArchive.CompressedOptions(compression)
                                           : null;
    }
    
    public boolean getRetainCurrentResults(){
        return d_retainOldCB.isSelected();
    }
    
}

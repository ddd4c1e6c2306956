package eltabex.gui.auditing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * ModelCheckEditor is a panel that is used to create and edit model checks.
 */
public class ModelCheckEditor extends guiPanel implements IEditor<ModelCheck>
{
    /**
     * Serial UID
     */
    private static final long serialVersionUID = 1274617741602977042L;

    // --- BEGIN Fields ---

    /**
     * Input panel for the check ID.
     */
    private final guiTextField d_checkID;

    /**
     * Input panel for the check description.
     */
    private final guiTextField d_desc;

    /**
     * Input panel for the list of tags.
     */
    private final TagEditor d_tags;

    /**
     * The combo box which controls the type of check to use.
     * Includes String representations of the possible checks.
     */
    private final guiComboBox<String> d_checkType;

    /**
     * Function to update the panel to show the relevant check rows.
     */
    private final Consumer<String> d_updateCheckType;

    /**
     * RecordCheckRenderer which renders the record check rows.
     */
    private final RecordCheckRenderer d_recordCheckPanel;

    /**
     * SurfaceCheckRenderer which renders the surface check rows.
     */
    private final SurfaceCheckRenderer d_surfaceCheckPanel;

    /**
     * String representation for a surface type check.
     */
    public static final String SURFACE_CHECK = Intl.intl("Surface");

    /**
     * String representation for a record type check.
     */
    public static final String RECORD_CHECK = Intl.intl("Record");

    // ---- END Fields ----

    /**
     * Constructs a new ModelCheckEditor.
     */
    public ModelCheckEditor()
    {
        // setup layout
        setLayout(new MigLayout("hidemode 3, fillx, insets 0, gap 6",
            "[min!][]"));

        // create/add check id label
        guiLabel checkIDLabel = new guiLabel(Intl.intl("Check ID:"));
        // The ID field is read-only. The check name is shown but never saved by saveCheck.
        checkIDLabel.setToolTipText(Intl.intl("ID"));

        // create/add check id entry
        d_checkID = new guiTextField();
        d_checkID.setEditable(false);

        // create/add description label
        guiLabel descriptionLabel = new guiLabel(Intl.intl("Description:"));
        descriptionLabel.setToolTipText(Intl.intl("Description"));

        // create/add description entry
        d_desc = new guiTextField();

        // create/add tags entries
        guiLabel tagsLbl = new guiLabel(Intl.intl("Tags:"));
        d_tags = new TagEditor();

        // create/add check type label
        guiLabel checkTypeLabel = new guiLabel(Intl.intl("Check Type:"));
        checkTypeLabel.setToolTipText(Intl.intl("Type of Model Check"));

        // create/add check type combo box
        d_checkType = new guiComboBox<>(new String[]
        {
            SURFACE_CHECK, RECORD_CHECK
        });

        add(checkIDLabel);
        add(d_checkID, "growx, wrap");
        add(descriptionLabel);
        add(d_desc, "growx, wrap");
        add(tagsLbl);
        add(d_tags.getEditor(), "growx, wrap");
        add(checkTypeLabel);
        add(d_checkType, "wrap, width 100");

        // create surface check panel
        d_surfaceCheckPanel = new SurfaceCheckRenderer();
        d_surfaceCheckPanel.render(this);

        // create record check panel
        d_recordCheckPanel = new RecordCheckRenderer();
        d_recordCheckPanel.render(this);

        // function to update display on check change
        d_updateCheckType = (check) -> {
            d_surfaceCheckPanel.setVisible(false);
            d_recordCheckPanel.setVisible(true);

            // update based on check type
            if(check.equals(SURFACE_CHECK))
            {
                d_surfaceCheckPanel.setVisible(true);
                d_recordCheckPanel.setVisible(false);
            }
        };

        // add item listener for check change
        d_checkType.addItemListener((e) -> {
            // Changing the type drops record rows. This fires on programmatic selection too, such
            // as during init.
            d_updateCheckType.accept((String) e.getItem());
            d_recordCheckPanel.clearRows();
        });
        // Syncs the panel visibility with the initial combo selection, which is the surface check.
        d_updateCheckType.accept(d_checkType.getSelectedItem());

        // disable
        setEnabled(false);
        setModified(false);
    }

    @Override
    public void init(ModelCheck mc)
    {
        // enable or disable
        setEnabled(mc != null);

        // update fields
        if (mc != null)
        {
            // update check type
            if (mc.getCheckDesc() instanceof SurfaceCheckDesc surfaceCheckDesc)
            {
                d_checkType.setSelectedItem(SURFACE_CHECK);
            }
            else
            {
                d_checkType.setSelectedItem(RECORD_CHECK);
            }

            // Both renderers are initialised after the type is selected, so the item listener
            // cannot clear the rows just loaded.
            d_surfaceCheckPanel.init(mc);
            d_recordCheckPanel.init(mc);

            // update boxes
            d_checkID.setText(mc.getName());
            d_desc.setText(mc.getDescription());
            d_desc.setEnabled(true);
            d_tags.initTags(mc);
        }
        else
        {
            d_checkID.setText("");
            d_desc.setText("");
            d_tags.clear();
        }

        // reset modified flag
        setModified(false);
    }

    /**
     * Writes the edits into the given check without undo. Returns null when validation fails.
     */
    @Override
    public ModelCheck preview(ModelCheck check)
    {
        // check for errors
        if(!validateData(false, false))
        {
            return null;
        }

        // update check
        saveCheck(check);
        return check;
    }

    /**
     * Edits a clone and then imprints it onto dest inside one undo session. This keeps the
     * description, check and tag changes as a single undo step named "Edit Check".
     */
    @Override
    public ModelCheck commit(ModelCheck dest)
    {
        assert dest != null;
        assert isModified();
        assert EltaBex.getApp() != null;
        PyroMod domain = EltaBex.getApp().getMediator();

        // clone dest
        ModelCheck tmp = dest.clone();

        // update tmp
        saveCheck(tmp);

        // modify dest from the edits to tmp
        domain.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Edit Check")))
            {
                dest.taskImprint(undo, tmp);    // update dest from tmp

                // update tags on target
                d_tags.taskUpdateTags(domain, undo, List.of(dest));
            }
        });

        // This is cleared immediately, even though the task may still be running.
        setModified(false);
        return dest;
    }

    /**
     * Update the supplied ModelCheck to match the settings of the editor.
     * 
     * @param modelCheck - ModelCheck to write changes to.
     */
    protected void saveCheck(ModelCheck modelCheck)
    {
        // save the description
        modelCheck.setDescription(d_desc.getText());

        // save the check
        String checkType = d_checkType.getSelectedItem();
        if(checkType != null)
        {
            // update the check surface
            if(checkType.equals(SURFACE_CHECK))
            {
                if (modelCheck.getCheckDesc() instanceof RecordCheckDesc)
                {
                    modelCheck.setCheckDesc(new SurfaceCheckDesc());
                }
                d_surfaceCheckPanel.updateCheck(modelCheck);
            }

            // update the check record
            if(checkType.equals(RECORD_CHECK))
            {
                if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc)
                {
                    modelCheck.setCheckDesc(new RecordCheckDesc(new ArrayList<>()));
                }
                d_recordCheckPanel.updateCheck(modelCheck);
            }
        }
    }

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
}

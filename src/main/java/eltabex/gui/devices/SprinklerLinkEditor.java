/*
 * Device editor for sprinkler links, built around one combo box of the sprinkler link models taken
 * from the PyroMod passed in. The combo box sits on a data panel with an Edit button that opens
 * the model editor for the chosen entry. load fills the combo from the models of the given links.
 * create builds one new link from the current choice at a fresh free point. save writes the choice
 * onto the given links. The editor and its panel share that single combo box, so save uses
 * whatever load or the user left selected.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/**
 * DeviceEditor for Sprinkler Link types
 */
public class SprinklerLinkEditor extends ADevcEditor<SprinklerLink> {
    /**
     * Static member class to provide the data panel for sprinkler link editing.
     */
    public static class SprinklerLinkDataPanel extends guiPanel {
        private static final long serialVersionUID = 7485619082615631763L;
        
        /**
         * Holds the chosen model. It is written only through setSprinklerLinkModel and read only
         * through getSprinklerLinkModel.
         */
        private final guiComboBox<SprinklerLinkModel> d_typeCombo;
        
        /**
         * <strong>Yikes!</strong> non-static inner class for action listener
         * 
         */
        public SprinklerLinkDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());            
            d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            // Pins the minimum size to the preferred size so GridBagLayout cannot shrink the combo
            // below its content width when space is short.
            d_typeCombo.setMinimumSize(d_typeCombo.getPreferredSize());
            JButton d_editSprinkLink = new JButton(Intl.intl("Edit")+"...");
            d_editSprinkLink.addActionListener(new ActionListener() {
                {
                    Objects.requireNonNull(SprinklerLinkDataPanel.this);
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Opens the model editor on whatever model is selected at the moment of the
                    // click, not at construction time.
                    Actions.editSprinklerLinkModels(d_typeCombo.getSelectedItem());
                }
            });
            GridBagHelper gb = new GridBagHelper(this);
            // Row 0
            gb.addRow(Intl.intl("Type:"), d_typeCombo, d_editSprinkLink, 0);
            gb.finalizeRows();
        }
        
        public Optional<SprinklerLinkModel> getSprinklerLinkModel() {
            // An empty result is how callers tell that there is no usable choice: save then
            // changes nothing, and create uses a null model.
            return DeviceEditorUtil.getSelectedItemOrEmpty(d_typeCombo);
        }

        /**
         * In case of heterogeneous set of sprinkler links, set combo box selection to "Various"
         * @param spl collection of sprinkler link models
         */
        public void setSprinklerLinkModel( Collection<SprinklerLinkModel> spl ) {
            DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_typeCombo, spl);
        }
    }
    
    private final SprinklerLinkDataPanel d_dataPanel;
    
    /**
     * Constructor
     */
    public SprinklerLinkEditor(PyroMod pyMod) {
        // One panel per editor instance, reused for every load, create and save.
        d_dataPanel = new SprinklerLinkDataPanel(pyMod);
    }
    
    @Override
    public String getDesc() {
        return Intl.intl("Sprinkler Link");
    }
    
    @Override
    public String getDefName() {
        return Intl.intl("SLINK");
    }
    
    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }
    
    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }
    
    @Override
    public Collection<SprinklerLink> create() {
        // The new link gets an empty name, the selected model (null when none is selected) and a
        // default free point. It is returned as a fixed-size single-element list.
        return Arrays.asList( new SprinklerLink("", d_dataPanel.getSprinklerLinkModel().orElse(null), new FreePointLoc()) );
    }

    @Override
    public void load(Collection<SprinklerLink> sl) {
        // Passes one model per link in link order, duplicates kept, so the panel can tell a
        // uniform set from a mixed one.
        d_dataPanel.setSprinklerLinkModel( sl.stream().map(s -> s.getModel()).toList() );
    }

    @Override
    public void save(Collection<SprinklerLink> link) {
        Optional<SprinklerLinkModel> mod = d_dataPanel.getSprinklerLinkModel();
        // With no model from the panel, every link keeps its existing model instead of being
        // cleared.
        if (mod.isPresent()) {
            for (SprinklerLink s : link) {
                s.setModel(mod.get());
            }
        }
    }

}

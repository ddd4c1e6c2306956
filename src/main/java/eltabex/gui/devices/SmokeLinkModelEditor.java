/*
 * Builds a two-tab Swing editor for one smoke detector link model. The Properties tab has the
 * description, obscuration threshold and smoke species, plus a combo box that switches a card
 * layout between Heskestad and Cleary parameter panels; the Advanced tab holds a CustomFDSPanel.
 * init copies a model into the fields and clears the modified flag. preview and commit both read
 * the fields back through save, and commit writes into the restore object and applies it inside
 * one undo step. The outer panel d_edPanel carries the modified flag, the observers and the
 * validation for the whole editor.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel.Cleary;
import eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad;
import eltabex.domain.devices.detectors.SmokeLinkModel.ISpec;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

public class SmokeLinkModelEditor implements IEditor<SmokeLinkModel> {
	/**
	 * Outer BorderLayout panel returned by getEditorPanel; it is built last in the constructor,
	 * but the combo listener only reaches it after construction, when the field is already set.
	 */
	private final guiPanel d_edPanel;
	
	private final guiTextField d_fyi;
	private final ValueField<UnitDouble> d_ot;
	private final ExSpecComboBox d_smokeSpecies;

	private final guiComboBox<String> d_cb;
	private final ValueField<UnitDouble> d_hlen;

	private final ValueField<Double> d_cAlphaC;
	private final ValueField<Double> d_cBetaC;
	private final ValueField<Double> d_cAlphaE;
	private final ValueField<Double> d_cBetaE;
	private final CustomFDSPanel d_customPanel;

	/**
	 * These translated strings serve both as combo items and as card keys, and save compares the
	 * selection by reference, so the combo must hold these exact instances.
	 */
	private static final String HESKESTAD = Intl.intl("Heskestad Model");
	private static final String CLEARY = Intl.intl("Cleary Model");
	

	private static UnitSystem getUnits() {
		return EltaBex.getApp().getUnitSystem();
	}

    @SuppressWarnings("serial")
	public SmokeLinkModelEditor() {
		final GridBagLayout           gbl = new GridBagLayout();
		final guiPanel ed = new guiPanel(gbl);

		// Text field description
		final guiLabel     fyiLbl = new guiLabel(Intl.intl("Description:"));
		d_fyi = new guiTextField();
		d_customPanel = new CustomFDSPanel(6);
		d_ot = ValueFields.udFld(UnitSystem.getSource(31));
		
		// Row counter for the Properties grid; it advances after each label and field pair and is
		// reset to 0 for each card panel below.
		int r = 1;
		GridBagUtil.add(ed,
			fyiLbl, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(ed,
			d_fyi,  1, r, 5, 1, 0, 0, 6,  6, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		r++;
		
		Component otLab = new guiLabel(Intl.intl("Obscuration Threshold") + ":");
		GridBagUtil.add(ed,
			otLab,   0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(ed,
			d_ot,    1, r, 1, 1, 0, 0, 6,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		r++;
		
		// Next row
		final guiLabel smokeSpecLbl = new guiLabel(Intl.intl("Smoke Species:"));
		d_smokeSpecies = new ExSpecComboBox(EltaBex.getApp().getMediator().getExSpecList(), null, Intl.intl("Default"));
		GridBagUtil.add(ed,
			smokeSpecLbl,     0, r, 1, 1, 0, 0, 6,6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(ed,
			d_smokeSpecies,   1, r, 2, 1, 0, 0, 6,0, GridBagConstraints.NONE, 1, 0, GridBagConstraints.WEST);
		r++;
		
		// Next row
		Component optLab = new guiLabel(Intl.intl("Detector Specification") + ":");
		String[] options = {HESKESTAD,CLEARY};
		d_cb = new guiComboBox<>(options);
	    final CardLayout cards = new CardLayout(0,0);
	    final guiPanel cardPanel = new guiPanel(cards);
	    final guiPanel	hPanel = new guiPanel(new GridBagLayout());
	    final guiPanel	cPanel = new guiPanel(new GridBagLayout());
	    

	    // Each card is keyed by the same string the combo shows, so cards.show can be driven
	    // straight from the selected item's text.
	    cardPanel.add(hPanel,  HESKESTAD);
	    cardPanel.add(cPanel,  CLEARY);
	    cards.addLayoutComponent(hPanel,  HESKESTAD);
	    cards.addLayoutComponent(cPanel,  CLEARY);
	    
	    GridBagUtil.add(ed,
				optLab,   0, r, 1, 1, 0, 0, 12,12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(ed,
				d_cb,  1, r, 2, 1, 0, 0, 12,6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		r++;
		
		GridBagUtil.add(ed,
				cardPanel,     0, r, 3, 1, 0,30, 0,0,  GridBagConstraints.BOTH, 1, 1, GridBagConstraints.NORTHWEST);
		
	    d_cb.addActionListener(new ActionListener() {
	    	// Starts at HESKESTAD because that is both the combo's first item and the first card
	    	// added, so the initial view needs no switch.
	    	private Object last = HESKESTAD;
			public void actionPerformed(ActionEvent evt) {
				Object cur = d_cb.getSelectedItem();
				// The reference comparison ignores events that reselect the current item; a real
				// switch shows the matching card and flags the editor as modified.
				if (cur != last)	{
					cards.show(cardPanel, d_cb.getSelectedItem().toString() );
					d_edPanel.setModified(true);
					last = cur;
				}
			}
		});
	    
	    // Heskestad 
	    d_hlen = ValueFields.udFld(UnitSystem.getSource(0));
	    Component hlenLab = new guiLabel(Intl.intl("Characteristic Length") + ":");
	    r = 0;
	    GridBagUtil.add(hPanel,
	    		hlenLab,   0, r, 1, 1, 0, 0, 0,12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	    GridBagUtil.add(hPanel,
	    		d_hlen,    1, r, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.EAST);
	    
	    GridBagUtil.addGlue(hPanel);
	    
	    //Cleary
	    d_cAlphaC = ValueFields.doubleFld();
	    d_cBetaC  = ValueFields.doubleFld();
	    d_cAlphaE = ValueFields.doubleFld();
	    d_cBetaE  = ValueFields.doubleFld();
	    
	    Component alphaCLab = new guiLabel("Alpha C:");
	    Component betaCLab  = new guiLabel("Beta C:");
	    Component alphaELab = new guiLabel("Alpha E:");
	    Component betaELab  = new guiLabel("Beta E:");
	    
	    // The Cleary panel is a 2x2 grid: the C coefficients fill columns 0-1 and the E
	    // coefficients fill columns 2-3, which is why r is reset to 0 when col moves to 2.
	    int col = 0;
	    r = 0;
	    GridBagUtil.add(cPanel,
	    		alphaCLab, col, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	    GridBagUtil.add(cPanel,
	    		d_cAlphaC, col+1, r, 1, 1, 0, 0, 6, 30, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	    r++;
	    
	    GridBagUtil.add(cPanel,
	    		betaCLab,  col, r, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	    GridBagUtil.add(cPanel,
	    		d_cBetaC,  col+1, r, 1, 1, 0, 0, 0, 30, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	    r = 0;
	    col = 2;
	    
	    GridBagUtil.add(cPanel,
	    		alphaELab, col, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	    GridBagUtil.add(cPanel,
	    		d_cAlphaE, col+1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	    r++;
	    
	    GridBagUtil.add(cPanel,
	    		betaELab,  col, r, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	    GridBagUtil.add(cPanel,
	    		d_cBetaE,  col+1, r, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
	    
	    GridBagUtil.addGlue(cPanel);
	    
		ed.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Intl.intl("Properties"),
				ed);
		tabs.addTab(Intl.intl("Advanced"),
				d_customPanel);
		
		d_edPanel = new guiPanel(new BorderLayout());
		d_edPanel.add(tabs, BorderLayout.CENTER);
		// Starts with no model, so the panel is disabled and not modified until the dialog calls
		// init with a real model.
		init(null);
	}

	@Override
	public void addObserver(Observer o) {
		d_edPanel.addObserver(o);	
	}

	@Override
	public void removeObserver(Observer o) {
		d_edPanel.removeObserver(o);	
	}

	@Override
	public void init(SmokeLinkModel model) {
		// The fields are only editable while a model is loaded; with null, the old field contents
		// stay but are disabled.
		d_edPanel.setEnabled(model != null);
		if (model != null) {
			d_fyi.setText(model.getFYI());
			//defaults
			initSpec(new Cleary());
			initSpec(new Heskestad());
			d_ot.setValue(model.getActivationObscuration());
			initSpec(model.getSpec());
			d_smokeSpecies.setSelectedItem(model.getSmokeSpecies());
			d_customPanel.load(model);
		}
		
		// The setSelectedItem calls above fire the combo listener, which sets modified to true, so
		// the flag must be cleared after them.
		d_edPanel.setModified(false);
	}

	/**
	 * Selects the card matching the spec's type and fills only that card's fields; a spec of any
	 * other type leaves the combo and the fields unchanged.
	 */
	private void initSpec(ISpec spec) {
		if (spec instanceof Heskestad) {
			Heskestad hmodel = (Heskestad)spec;
			d_cb.setSelectedItem(HESKESTAD);
			d_hlen.setValue(hmodel.d_length);
			
		} else if (spec instanceof Cleary) {
			Cleary cmodel = (Cleary)spec;
			d_cb.setSelectedItem(CLEARY);
			d_cAlphaC.setValue(cmodel.d_cAlpha);
			d_cBetaC.setValue(cmodel.d_cBeta);
			d_cAlphaE.setValue(cmodel.d_eAlpha);
			d_cBetaE.setValue(cmodel.d_eBeta);
		}
	}
	
	@Override
	public boolean isModified() {
		return d_edPanel.isModified();
	}

	@Override
	public SmokeLinkModel commit(SmokeLinkModel model) {
		// Plain Java asserts, checked only when assertions are enabled.
		assert model != null;
		assert isModified();

		var     domain = EltaBex.getApp().getMediator();
		// The field values go into the object from getRestoreObject, not into model; taskImprint
		// then applies tmp to model inside an undo step named for this edit, and
		// try-with-resources closes that step.
		SmokeLinkModel tmp = model.getRestoreObject();
		save(tmp);

		domain.getTaskManager().exec(() -> {
			try (var undo = domain.undoStack().begin(Intl.intl("Edit Smoke Detector Model"))) {
				model.taskImprint(undo, tmp);
			}
		});
		
		d_edPanel.setModified(false);
		return model;
	}

	/**
	 * Delegates to the outer panel's validation; the manager dialog calls this after its own
	 * checks.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return d_edPanel.validateData(showWarn, allowModify);
	}

	@Override
	public guiPanel getEditorPanel() {
		return d_edPanel;
	}

	@Override
	public SmokeLinkModel preview(SmokeLinkModel previewObj) {
		save(previewObj);
		return previewObj;
	}

	private void save(SmokeLinkModel model) {
		model.setFYI(d_fyi.getText());
		UnitDouble obs = d_ot.getValue();
		model.setActivationObscuration(obs);
		
		ExSpec spec = d_smokeSpecies.getSelectedItem();
		model.setSmokeSpecies(spec);
		
		// The spec is chosen by the identity of the selected combo item; if it matches neither
		// constant, the model keeps its current spec.
		if (d_cb.getSelectedItem() == HESKESTAD) {
			model.setSpec(new Heskestad(d_hlen.getValue()));
			
		} else if (d_cb.getSelectedItem() == CLEARY) {
			// The arguments are passed in the order alpha C, beta C, alpha E, beta E, matching how
			// initSpec reads d_cAlpha, d_cBeta, d_eAlpha and d_eBeta.
			model.setSpec(new Cleary(d_cAlphaC.getValue(), d_cBetaC.getValue(), d_cAlphaE.getValue(), d_cBetaE.getValue()));
		}

		d_customPanel.save(model);
	}
	
}

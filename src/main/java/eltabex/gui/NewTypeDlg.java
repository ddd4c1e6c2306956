/*
 * A dialog for creating a named object: the caller supplies a type combo box, and the dialog adds
 * a name field that is filled with a suggestion from the chosen type. A document listener on the
 * name field and an item listener on the combo box together decide whether the name is still a
 * suggestion. Once the user edits the name, both listeners are detached, so later type changes
 * leave the typed name alone. Showing the dialog re-attaches them and suggests afresh.
 * validateData rejects an empty name and then defers to the overridable validateName.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewTypeDlg<ObjT extends IPyroObject, TypeT>
extends guiDialog
{
	private static final long serialVersionUID = 2559290931720333058L;
	
	private final Composite<ObjT> d_mgr;
	private final guiTextField d_nameFld;
	private final guiComboBox<TypeT> d_typeCB;
	/**
	 * Calls suggestName whenever the combo box selection changes; it is attached only while the
	 * dialog is visible and until the user edits the name.
	 */
	private final ItemListener d_suggestNameListener;
	/**
	 * Fires only on user edits, because suggestName detaches it around its own setText, and on the
	 * first such edit it removes both itself and the suggestion listener.
	 */
	private final DocumentListener d_nameListener;
	
	public NewTypeDlg(Window owner, String title, Composite<ObjT> mgr, String typeLbl, guiComboBox<TypeT> typeCB) {
		super(owner, title, 9);
		
		d_mgr = mgr;
		d_nameFld = new guiTextField();
		d_typeCB = typeCB;
		
		d_suggestNameListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				suggestName();
			}
		};
		
		d_nameListener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) { changed(); }
			@Override
			public void insertUpdate(DocumentEvent e) { changed(); }
			@Override
			public void removeUpdate(DocumentEvent e) { changed(); }
			
			public void changed() {
				d_typeCB.removeItemListener(d_suggestNameListener);
				d_nameFld.getDocument().removeDocumentListener(this);
			}
		};
		
		d_nameFld.getDocument().addDocumentListener(d_nameListener);
		
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());
		guiLabel nameLbl = new guiLabel(Intl.intl("Name:"));
		guiLabel quanLbl = new guiLabel(typeLbl);
		
		GridBagUtil.add(panel, quanLbl, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_typeCB, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, nameLbl, 0, 1, 1, 1, 0, 0, 6, 6,  GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_nameFld, 1, 1, 1, 1, 0, 0, 6, 0,  GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
	}
	
	public Composite<ObjT> getManager() { return d_mgr; }
	
	/**
	 * Making the dialog visible re-attaches the item listener and replaces the name with a fresh
	 * suggestion, so a name typed during an earlier showing is not kept.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if(visible) {
			d_typeCB.addItemListener(d_suggestNameListener);
			suggestName();
		} else {
			d_typeCB.removeItemListener(d_suggestNameListener);
		}
		
		super.setVisible(visible);
	}
	
	/**
	 * Also re-adds the document listener even if a user edit had removed it, which is how a new
	 * showing restores suggestion tracking.
	 */
	protected void suggestName() {
		d_nameFld.getDocument().removeDocumentListener(d_nameListener); // change, not user
		
		TypeT type = d_typeCB.getSelectedItem();
		String newName = getNameSuggestion(d_mgr.getDomain(), type);
		
		d_nameFld.setText(newName);
		d_nameFld.getDocument().addDocumentListener(d_nameListener);
	}
	
	/** May be overridden to improve the default suggestion. */
	protected String getNameSuggestion(PyroMod domain, TypeT type) {
		return type.toString();
	}
	
	/** May be overridden to allow subclasses to validate the name. */
	protected void validateName(PyroMod domain, TypeT type, String name) throws Exception { }
	
	public String getSelectedName() {
		return d_nameFld.getText().trim();
	}
	
	public TypeT getSelectedType() {
		return d_typeCB.getSelectedItem();
	}
	
	/**
	 * The length check and validateName both see the untrimmed text, while getSelectedName returns
	 * it trimmed. Any exception from validateName becomes the message shown, and the dialog
	 * refuses to close.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		String reqName = d_nameFld.getText();
		
		if(reqName.length() < 1) {
			String msg = Intl.intl("A name must be specified.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		try {
			validateName(d_mgr.getDomain(), d_typeCB.getSelectedItem(), reqName);
		} catch(Exception e) {
			String msg = e.getLocalizedMessage();
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Subclasses can throw this from validateName; validateData shows its localized text to the
	 * user.
	 */
	protected static class NameInUseException extends Exception {
		private static final long serialVersionUID = -7782920107540813641L;
		
		public NameInUseException() {
			super(Intl.intl("Name already in use. Each name must be unique."));
		}
	}
}

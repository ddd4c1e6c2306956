/*
 * Builds a panel where the user picks one of several grid-division methods from a combo box, and
 * the matching sub-panel is shown in a card layout. Subclasses call setPanels once, passing
 * parallel arrays of panels and names. Picking an entry shows the card with that name and calls
 * updatePanelValues with the entry's index, which subclasses may override.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;

/**
 * A panel to aid in the creating of a new grid
 * 
 *
 */
public class CreateGridPanel extends guiPanel {

	private static final long serialVersionUID = 2571043800936058834L;

	private guiComboBox<?> d_methodBox;
	private guiPanel d_cardPanel;
	private CardLayout d_cardLayout;
	private String[] d_methodNames;
	
	/**
	 * Shared by every instance and read only at the end of setPanels to choose the starting entry.
	 */
	private static int s_activePanel = 0;

	public CreateGridPanel()
	{
		super(new MigLayout("gapx 12"));
	}

	protected void setPanels(guiPanel[] panels, guiPanel header, String[] names )
	{
		d_methodNames = names;

		// set grid method box

		d_methodBox = new guiComboBox<>(d_methodNames);
		
		d_cardLayout = new CardLayout();
		d_cardPanel = new guiPanel(d_cardLayout);

		// event handlers

		d_methodBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed( ActionEvent e) {
				int index = d_methodBox.getSelectedIndex();
				d_cardLayout.show(d_cardPanel, d_methodNames[index]);
				updatePanelValues(index);
			}});

		if (header != null)
		{
			add(header, "span");
		}

		// With a single panel the chooser label and separator are left out, but the combo box is
		// still built, so getSelection and setSelection keep working.
		if (panels.length > 1)
		{
			// dialog layout
			add(new guiLabel(Intl.intl("Division Method")+":"));
			add(d_methodBox, "span, wrap 12");

			add(new guiSeparator(), "span, growx, wrap 12");
		}

		// build card panels
		for (int i=0; i<panels.length; i++)
		{
			// Each card is registered under the name at the same index, and the listener shows
			// cards by looking up those names, so names must have at least as many entries as
			// panels.
			d_cardPanel.add(panels[i], names[i]);
		}
		add(d_cardPanel, "span");

		// set selection to typical default
		d_methodBox.setSelectedIndex(s_activePanel);
	}

	protected void updatePanelValues(int selection)
	{
		// nothing to update by default
	}
	
	public int getSelection()
	{
		return d_methodBox.getSelectedIndex();
	}
	
	public void setSelection( int select )
	{
		d_methodBox.setSelectedIndex(select);
	}
}

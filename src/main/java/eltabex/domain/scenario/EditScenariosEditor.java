/*
 * Supplies the panel that the scenario manager shows for one scenario: a read-only ID field, an
 * editable description, and a read-only, sorted list of the scenario's disabled objects as
 * slash-separated paths. init loads all three and clears the modified flag, typing in the
 * description sets the flag, and commit writes back only the description and clears the flag
 * again. The modified state and its observers are all kept by the root panel.
 */
package eltabex.domain.scenario;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiPlaceholderTextField;
import thunderheadeng.gui.guiUtil;

public class EditScenariosEditor implements IEditor<Scenario>
{
	/**
	 * Used only to test whether a scenario name is pure US-ASCII.
	 */
	private static final CharsetEncoder ASCII_ENC  = StandardCharsets.US_ASCII.newEncoder();
	private final guiPanel d_rootPanel = new guiPanel(new GridBagLayout());
	private final guiPlaceholderTextField d_scenarioName;
	private final JTextArea d_objsArea;
	private final JTextArea d_descriptionArea = new JTextArea(5, 0);
	private final Icon d_idInfoIcon;
	private final guiLabel d_scenarioNameLabel;

	public EditScenariosEditor() {
		d_descriptionArea.setLineWrap(true);
		d_descriptionArea.setWrapStyleWord(true);
		// Any insert, removal or attribute change marks the panel modified; setText in init fires
		// this too.
		d_descriptionArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void removeUpdate(DocumentEvent e) { changed(e); }
			@Override public void insertUpdate(DocumentEvent e) { changed(e); }
			@Override public void changedUpdate(DocumentEvent e) { changed(e); }

			private void changed(DocumentEvent e) {
				d_rootPanel.setModified(true);
			}
		});

		d_scenarioNameLabel = new guiLabel(Intl.intl("Scenario ID:"));
		d_scenarioName = new guiPlaceholderTextField();
		d_scenarioName.setEditable(false);

		Icon infoIco = UIManager.getIcon("OptionPane.informationIcon");
		Image infoIcoImg = guiUtil.convertIconToImage(infoIco);
		BufferedImage infoIcoBuffImg = guiUtil.convertImageToBufferedImage(infoIcoImg);
		{
			// Scale this down to fit the editor control
			double targetHt = d_scenarioNameLabel.getPreferredSize().height * 0.7;
			// Shrinks the icon to 70% of the label height; e.g. a 20-pixel label gives 14 pixels,
			// so a 32x32 icon gets scale 0.4375 and becomes 14x14.
			double scale = targetHt / infoIcoBuffImg.getHeight();
			d_idInfoIcon = new ImageIcon(infoIcoBuffImg.getScaledInstance(
				(int)(scale * infoIcoBuffImg.getWidth()),
				(int)(scale * infoIcoBuffImg.getHeight()),
				Image.SCALE_SMOOTH
			));
		}

		d_objsArea = new JTextArea(5, 0);
		d_objsArea.setEditable(false);

		GridBagHelper gbh = new GridBagHelper(d_rootPanel);
		gbh.addRow(d_scenarioNameLabel, d_scenarioName, 100.0, GridBagConstraints.HORIZONTAL);
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Description:")));
		gbh.addFilledRow(new JScrollPane(d_descriptionArea));
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Disabled Objects")));
		gbh.addFilledRow(new JScrollPane(d_objsArea));
		// A 300-pixel strut gives the panel a preferred width of at least 300 pixels even when all
		// the text is short.
		gbh.addFilledRow(Box.createHorizontalStrut(300));
		gbh.finalizeRows();
	}

	private void updateNameInfo()
	{
		// Scenario name is generally not used directly in FDS models, except to generate a CHID.
		// Names that are not US ASCII get an info icon and a tooltip explaining the numeric CHID.

		String scenarioName = d_scenarioName.getValue();
		Icon ico = null;
		String tooltip = "";
		// A null name gets no note. A name such as "Büro" cannot be encoded in ASCII, so it gets
		// the info icon and the CHID tooltip.
		if (scenarioName != null && !ASCII_ENC.canEncode(scenarioName)) {
			ico = d_idInfoIcon;
			tooltip = Intl.intl(
				"FDS IDs are restricted to US ASCII characters.\n" +
				"A numeric CHID will be used for FDS compatibility."
			);
		}
		// Always set, even to null and empty, so a note from a previously shown scenario is
		// cleared.
		d_scenarioName.setIconNote(ico);
		d_scenarioName.setToolTipText(tooltip);
	}

	@Override
	public void init(Scenario dataObj) {
		d_scenarioName.setValue(dataObj.getName());
		updateNameInfo();
		d_descriptionArea.setText(dataObj.getDescription());
		d_descriptionArea.setCaretPosition(0);

		List<String> paths = getScenarioObjectPaths(dataObj);
		d_objsArea.setText(String.join("\n", paths));
		d_objsArea.setCaretPosition(0);

		// Reset last, because the description setText above has already marked the panel modified
		// through its document listener.
		getEditorPanel().setModified(false);
	}


	private List<String> getScenarioObjectPaths(Scenario dataObj)
	{
		List<String> paths = new ArrayList<>();
		for (IPyroObject obj : dataObj.getDisabledObjs()) {
			StringBuffer sb = new StringBuffer();
			IPyroObject[] path = Hierarchy.getPath(obj);
			// Starts at 1 to skip the first path element; e.g. a path of [root, Floor 1, Wall]
			// becomes "Floor 1/Wall". Objects with no display name fall back to their class name.
			for (int i=1; i<path.length; ++i)
			{
				IPyroObject pathObj = path[i];
				if (i > 1) {
					sb.append("/");
				}
				TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(pathObj);
				String name = ep.getDisplayName(pathObj);
				if (name != null) {
					sb.append(name);
				} else {
					sb.append(pathObj.getClass().getName());
				}
			}
			paths.add(sb.toString());
		}
		// Sorted as plain strings, so objects under the same parent end up next to each other.
		Collections.sort(paths);
		return paths;
	}

	@Override
	public Scenario commit(Scenario dataObj)
	{
		// Only the description is written back; the ID and object list are display only.
		dataObj.setDescription(d_descriptionArea.getText());
		d_rootPanel.setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return d_rootPanel;
	}


	@Override
	public boolean isModified() {
		return d_rootPanel.isModified();
	}

	@Override
	public void addObserver(Observer o) {
		d_rootPanel.addObserver(o);
	}

	@Override
	public void removeObserver(Observer o) {
		d_rootPanel.removeObserver(o);
	}
}

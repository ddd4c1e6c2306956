/*
 * Edits the tags of the selected taggable objects through a dialog. The dialog lists the objects
 * and shows their shared tags in a Set field. When the tag sets differ, it shows a mixed marker
 * and reveals the Add and Remove fields. After confirmation, the action creates any missing tags
 * in the model's tag root. In one undo session it replaces the base tags (only when not mixed) and
 * then applies the explicit adds and removes. The file also provides a single-field text input
 * dialog, with factory methods that set it up for adding or removing tags.
 */
package eltabex.gui.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tags.TagsUtil;
import eltabex.gui.PyroGuiUtil;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class EditTagsAction extends ComponentSensitiveAction {

	private static final long serialVersionUID = 1L;

	public EditTagsAction() {
		super(Intl.intl("Edit Tags..."));
        putValue(Action.SHORT_DESCRIPTION, Intl.intl("Edit Tags"));

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PyroMod pyMod = EltaBex.getApp().getMediator();
		EditTagsDialog editor = new EditTagsDialog(EltaBex.getApp().getActiveFrame(), pyMod);
        // The same collection fills the dialog and is captured by the task, so the tags go to the
        // objects that were selected when the action started.
        final Collection<ITaggable> taggables = pyMod.getSelectionModel().flattenSel(ITaggable.class);
		editor.addTaggables(taggables);
		
		if (editor.doModal() == 1) {
            // Base tags are only replaced when the selection is not mixed
            final TagRoot tagsRoot = pyMod.getTags();
            // If the user overwrites "<mixed>" with new tags, isMixed becomes false and those tags
            // replace the base tags of every selected object.
            final Optional<Set<String>> newBaseTags =
                    editor.isMixed() ? Optional.empty() : Optional.of(editor.getTagsAsEntered());
            final Set<String> adds = editor.getExplicitAdds();
            final Set<String> removes = editor.getExplicitRemoves();
			
			// Tags to remove are looked up among the existing tags before the task runs. Only the
			// tags to add go through taskAddRequiredTags, which may create them.
			Set<Tag> removeTags = tagsRoot.getTagsForTagStrings(removes);
			pyMod.getTaskManager().exec(() -> {
				try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Edit Tags"))) {
					// The base tags are assigned first, so the explicit adds and removes are
					// applied on top of the new base set.
					newBaseTags.ifPresent(baseTags -> {
						Set<Tag> assignTags = TagsUtil.taskAddRequiredTags(undo, tagsRoot, baseTags);
						TagsUtil.taskEditTagsDirect(undo, taggables, assignTags);
					});
					Set<Tag> addTags = TagsUtil.taskAddRequiredTags(undo, tagsRoot, adds);
					TagsUtil.taskAddRemoveTags(undo, taggables, addTags, removeTags);
				}
			});
		}
	}
	


	@Override
	public void updateEnabled() {
		PyroMod pyMod = EltaBex.getApp().getMediator();
		// Enabled only while the flattened selection contains at least one taggable object.
		setEnabled(!pyMod.getSelectionModel().flattenSel(ITaggable.class).isEmpty());
	}
	
	static public class EditTagsDialog extends guiDialog {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Shown in the Set field when the objects' tags differ; isMixed compares the trimmed field
		 * text with this marker.
		 */
		private static final String s_mixedLbl = Intl.intl("<mixed>");
		private final PyroMod d_pyro;
		private final guiLabel d_setTagsLabel = new guiLabel(Intl.intl("Set Tags:"));
		private final guiTextField d_setTagsField = new guiTextField();
        private final guiLabel d_addTagsLabel = new guiLabel(Intl.intl("Add Tags:"));
        private final guiTextField d_addTagsField = new guiTextField();
        private final guiLabel d_removeTagsLabel = new guiLabel(Intl.intl("Remove Tags:"));
        private final guiTextField d_removeTagsField = new guiTextField();

		private final DefaultListModel<ITaggable> d_objListModel = new DefaultListModel<>();

		@SuppressWarnings("unchecked")
		public EditTagsDialog(Window parent, PyroMod pyMod) {
            super(parent, Intl.intl("Edit Tags"), 9);
            setResizable(true);
			this.d_pyro = pyMod;
			JList<ITaggable> tagObjList = new JList<>(d_objListModel);
			tagObjList.setCellRenderer(new ObjectRenderer());
			JScrollPane tagObjScrollPane = new JScrollPane(tagObjList);
			tagObjScrollPane.setMinimumSize(new Dimension(140, 200));

            @SuppressWarnings("rawtypes")
            final guiPanel mainPnl = getDialogPane();
			// Three columns (a growing object list, the labels, and growing fields) and four rows,
			// with the last row growing. The list spans all four rows in column 0.
			mainPnl.setLayout(new MigLayout("insets 0, gap 6", "[grow][][grow]","[][][][grow]"));
			mainPnl.add(tagObjScrollPane, "cell 0 0, spany 4, grow");
			mainPnl.add(d_setTagsLabel, "cell 1 0");
			mainPnl.add(d_setTagsField, "cell 2 0, growx, width pref*2, span");
            mainPnl.add(d_addTagsLabel, "cell 1 1");
            mainPnl.add(d_addTagsField, "cell 2 1, growx");
            mainPnl.add(d_removeTagsLabel, "cell 1 2");
            mainPnl.add(d_removeTagsField, "cell 2 2, growx");
        }
		
		public void addTaggables(Collection<ITaggable> tagObjs) {
			// The list is filled before the empty check. On empty input the Set field is cleared
			// and the early return leaves the Add and Remove fields at their default visibility.
			d_objListModel.addAll(tagObjs);
			if (tagObjs.isEmpty()) {
				d_setTagsField.setText("");
				return;
			}		
			// The first object's tags are the reference, and the loop stops at the first set that
			// differs. For example, {a}, {a}, {b} is found to be mixed at the third object.
			Set<Tag> refTags = tagObjs.iterator().next().getTags();
			boolean isMixed = false;
			for (ITaggable obj : tagObjs) {
				Set<Tag> objTags = obj.getTags();
				if (!objTags.equals(refTags)) {
					isMixed = true;
					break;
				}
			}
			if (isMixed) {
				d_setTagsField.setText(s_mixedLbl);
			}
			else {
				d_setTagsField.setText(TagsUtil.renderTagsAsString(
                        TagsUtil.tagsToStrings(refTags)));
            }
            // The Add and Remove fields appear only for a mixed selection; otherwise the user
            // edits the Set field directly.
            d_addTagsLabel.setVisible(isMixed);
            d_addTagsField.setVisible(isMixed);
            d_removeTagsLabel.setVisible(isMixed);
            d_removeTagsField.setVisible(isMixed);
        }

        public Set<String> getExplicitAdds() {
            // The text is trimmed before splitting, so leading and trailing spaces do not affect
            // the result.
            return TagsUtil.splitStrings(d_addTagsField.getText().trim());
        }

        public Set<String> getExplicitRemoves() {
            return TagsUtil.splitStrings(d_removeTagsField.getText().trim());
        }

        public Set<String> getTagsAsEntered() {
            return TagsUtil.splitStrings(d_setTagsField.getText().trim());
        }

		public boolean isMixed() {
			// Leaving the marker in place keeps the selection mixed, and trimming means
			// surrounding spaces do not change this.
			return d_setTagsField.getText().trim().equals(s_mixedLbl);
		}
		
		private class ObjectRenderer extends DefaultListCellRenderer {
			
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(
					@SuppressWarnings("rawtypes") JList list, 
					Object value, 
					int index, 
					boolean isSelected, 
					boolean cellHasFocus) {

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				decorateCells(list, value, index, isSelected, cellHasFocus);
				return this;
			}
			
			@SuppressWarnings("rawtypes")
			private void decorateCells(JList list,
					Object value, 
					int index, 
					boolean isSelected, 
					boolean cellHasFocus) {

				// Icon decoration is handed to a shared helper, and its callback repaints the list
				// once the icons are set.
				PyroGuiUtil.decorateCellRenderer(d_pyro, icons -> 
				{
					setIcon(icons[0]);
					setIcon(icons[1]);
					list.repaint();
				}, value, this, isSelected, cellHasFocus);

				IPyroObject obj = (IPyroObject) value;
				// Replaces the text the default renderer took from toString() with the object's
				// display name.
				setText(Util.getName(obj));
			}
		}
	}

	/**
	 * Each factory builds the same input dialog with a different title, label and tooltip.
	 */
	public static ReceiveTextInputDialog newAddTagsDialog(Window parent) {
		return new ReceiveTextInputDialog(parent, 
				Intl.intl("Add Tags"), 
				Intl.intl("Add Tags:"),
				Intl.intl("A list of all Tags to be added, if present."));
	}

	public static ReceiveTextInputDialog newRemoveTagsDialog(Window parent) {
		return new ReceiveTextInputDialog(parent, 
				Intl.intl("Remove Tags"), 
				Intl.intl("Remove Tags:"),
				Intl.intl("A list of all Tags to be removed, if present."));
	}
	

	/**
	 * A minimal dialog with one labelled text field. The tooltip sits on the label, and
	 * getUserInput returns the field's value as it was entered.
	 */
	public static class ReceiveTextInputDialog extends guiDialog{

		private static final long serialVersionUID = 1L;

		private final guiLabel description;
		private final guiTextField inputField = new guiTextField();

		public ReceiveTextInputDialog(Window owner, String title, String message, String tooltip) {
			super(owner, title, 9);
			
			description = new guiLabel(message);
			description.setToolTipText(tooltip);

			guiPanel mainPnl = getDialogPane();
			GridBagHelper gbh = new GridBagHelper(mainPnl);
			// Lays out the label and the input field as a single row.
			gbh.addRow(description, inputField);
			gbh.finalizeRows();
		}
		
		public String getUserInput() {
			return inputField.getValue();
		}
	}
}

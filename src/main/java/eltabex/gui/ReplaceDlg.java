/*
 * Warns that an object is in use and lets the user pick a replacement from a combo box, with a
 * checkbox to reuse that choice for the remaining related references. The short constructor builds
 * a localized title and warning from the type description and the object's name, then delegates to
 * the full constructor, which lays out the message, combo and checkbox. Once the dialog closes,
 * callers read getReplacer and getRemember for the outcome.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/** Dialog offering a replacement for an object that is in use. */

public class ReplaceDlg<E extends IPyroObject>
        extends guiDialog
{
        private static final long serialVersionUID = 6661616822406494505L;
        private Collection<E> d_replacementOptions = null;
        @SuppressWarnings("unused")
        private E d_toReplace = null;
        private guiComboBox<E> d_combo = null;
        private final guiCheckBox d_rememberDecision;

        /**
         * Both format strings pass through Intl.intl before formatting, so a translation must keep
         * the %s and %1$s/%2$s placeholders; a type description of "Material" gives the title
         * "Replace Material".
         */
        public ReplaceDlg(String typeDesc, E  toReplace, 
                Collection<E> replacementOptions) {
            this(String.format(Intl.intl("Replace %s"), typeDesc),
                 String.format(Intl.intl("Warning!  The %1$s, %2$s, is in use."), 
                		       typeDesc, Util.getName(toReplace)),
                 toReplace,
                 replacementOptions,9);
        }
    
        public ReplaceDlg(String title, String msg, 
        		E toReplace, Collection<E> replacementOptions, int dlgBtns)
        {
            super(Application.getApp().getMainFrame(), title, dlgBtns);
            d_replacementOptions = replacementOptions;
            d_toReplace = toReplace;  // so we know what they're trying to replace.
            d_combo = getCombo(replacementOptions);
           
            d_rememberDecision = new guiCheckBox(Intl.intl("Use this choice for remaining related references."));

            MultiLineLabel line1 = new MultiLineLabel(msg);
                line1.setColumns(40);
            guiLabel lab = new guiLabel(Intl.intl("Replace with:"));
  
            // The dialog pane uses a GridBagLayout: the message spans two columns on the first
            // row, the label and combo share the second row, and the checkbox spans the third.
            guiPanel dlgPanel = getDialogPane();
            dlgPanel.setLayout(new GridBagLayout());

            GridBagUtil.add(dlgPanel, line1, 0,0,2,1, 0,0,12,0,2, 1.0,0, GridBagConstraints.WEST);
            GridBagUtil.add(dlgPanel, lab, 0,1,1,1, 0,0,0,12,0, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(dlgPanel, d_combo, 1,1,1,1, 0,0,0,0,2, 1.0,0);
            GridBagUtil.add(dlgPanel, d_rememberDecision, 0,2,2,1, 12,0,0,0, 2,1.0,0);
        }  

        /**
         * Returns the replacement object.
         */
        @SuppressWarnings("unchecked")
        public E getReplacer() {
            // The unchecked cast holds because the combo is filled only from the E options; the
            // result can be null when nothing is selected, as when the options were empty and no
            // index was set.
            return (E) d_combo.getSelectedItem();
        }
        
        /**
         * Returns if the user wants to remember this decision or not.
         */
        public boolean getRemember() {
            return d_rememberDecision.isSelected();
        }

        /**
         * Options are sorted with Util.sort before display, so index 0 is the first item in sorted
         * order, not in the caller's order; with no options nothing is preselected.
         */
        private guiComboBox<E> getCombo(Collection<E> list) {
            Collection<E> sortedElements = Util.sort(list);
            guiComboBox<E> cb = new guiComboBox<>(sortedElements);

            // set the cell renderer (so they're named, not PyroObject@b823ds)
            cb.setRenderer(new CellRenderer());

            // select the first thing in memory, just to be nice
            if (!list.isEmpty()) {
                cb.setSelectedIndex(0);
            }
        
            return cb;
        }
    
        /**
         * Keeps the default renderer's colours and focus, then replaces the text with the object's
         * name from Util.getName, or the localized "None" for a null value, instead of the
         * object's default string form.
         */
        private class CellRenderer extends DefaultListCellRenderer
        {
        	private static final long serialVersionUID = 1305437490239228566L;

                @Override
                public Component getListCellRendererComponent(
                        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)  {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value == null) {
                        label.setText(Intl.intl("None"));
                    } else {
                        String text = Util.getName((IPyroObject) value);
                        label.setText(text);
                    }
                    return label;
                }
            }
        
    }

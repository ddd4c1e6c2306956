// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** A text field with a "..." button at its right; the button runs the command set on it. */
public class guiTFWithButton extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final guiTextField textField = new guiTextField();
    private final JButton button = new JButton("...");
    private ActionListener command;

    public guiTFWithButton() {
        super(new BorderLayout(4, 0));
        textField.setColumns(20);
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        button.addActionListener(e -> {
            if (command != null) command.actionPerformed(e);
        });
    }

    public guiTextField getTextField() { return textField; }

    public void setButtonCommand(ActionListener command) { this.command = command; }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    /** Lets the user pick a file or directory, starting from the path in the text field, and puts the choice there. */
    public static class BrowseFileCmd implements ActionListener {
        private final JTextComponent target;

        public BrowseFileCmd(JTextComponent target) { this.target = target; }

        @Override
        public void actionPerformed(ActionEvent e) {
            String current = target.getText().trim();
            JFileChooser fc = new JFileChooser(current.isEmpty() ? null : new File(current));
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            if (!current.isEmpty()) fc.setSelectedFile(new File(current));
            if (fc.showOpenDialog(SwingUtilities.getWindowAncestor(target)) == JFileChooser.APPROVE_OPTION)
                target.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }
}

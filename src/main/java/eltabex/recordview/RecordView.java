/*
 * Shows the model rendered as its FDS input file in a read-only styled pane and lets the user edit
 * the free-text additional records below it. The model's event observer marks the rendering stale,
 * and the rendering is redone only while the panel is showing; a hierarchy listener renders on
 * show and applies edits on hide. Edits are compared against the model's records, with null read
 * as empty, to enable Apply and Revert. The d_loading flag keeps text loaded from the model from
 * counting as a user edit.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;

import org.apache.commons.io.FileUtils;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Shows the model as the FDS input file that would be written, with the namelist groups
 * highlighted, and lets the user edit the additional (unprocessed) records that are written after
 * the model's own. Edits are committed as one undoable step by applyChanges, which runs on the
 * Apply button, when the view is hidden and before every save.
 */
public class RecordView extends JPanel implements ColorChangedListener, Modifiable {
    private static final long serialVersionUID = 1L;

    /**
     * Group 1 is the namelist group name, e.g. "&OBST XB=..." yields "OBST".
     */
    private static final Pattern NAMELIST = Pattern.compile("&([A-Za-z_]+)");
    /**
     * There is no escape handling: a doubled quote, as in 'it''s', matches as two adjacent strings
     * that together cover the whole text.
     */
    private static final Pattern STRING = Pattern.compile("'[^']*'|\"[^\"]*\"");

    private final PyroMod d_md;
    private final JTextPane d_records = new JTextPane();
    private final JTextArea d_additional = new JTextArea();
    private final JButton d_apply = new JButton(Intl.intl("Apply"));
    private final JButton d_revert = new JButton(Intl.intl("Revert"));
    /**
     * The observer is held in a field so that one fixed instance is registered; it is transient
     * because the panel is Serializable.
     */
    private final transient IEventObserver d_observer = this::modelChanged;
    /**
     * Starts true so the first time the panel shows, the records are rendered.
     */
    private boolean d_stale = true;
    /**
     * True only while loadAdditional sets the text, so the document listener does not treat that
     * as a user edit.
     */
    private boolean d_loading;
    /**
     * The Modifiable flag: set by typing and by applying, and cleared only through setModified.
     */
    private boolean d_modified;
    // the text last loaded from or applied to the model: the text area holds no edits while equal
    private String d_loaded = "";

    public RecordView(PyroMod md) {
        super(new BorderLayout());
        d_md = md;

        d_records.setEditable(false);
        JPanel recPnl = new JPanel(new BorderLayout());
        recPnl.add(new JLabel(Intl.intl("FDS Records")), BorderLayout.NORTH);
        recPnl.add(new JScrollPane(d_records), BorderLayout.CENTER);

        JPanel addPnl = new JPanel(new BorderLayout());
        JPanel addHead = new JPanel(new BorderLayout());
        addHead.add(new JLabel(Intl.intl("Additional Records (written after the model's records)")), BorderLayout.WEST);
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        btns.add(d_revert);
        btns.add(d_apply);
        addHead.add(btns, BorderLayout.EAST);
        addPnl.add(addHead, BorderLayout.NORTH);
        addPnl.add(new JScrollPane(d_additional), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, recPnl, addPnl);
        // The records pane takes three quarters of any extra height.
        split.setResizeWeight(0.75);
        split.setBorder(BorderFactory.createEmptyBorder());
        add(split, BorderLayout.CENTER);

        d_apply.addActionListener(e -> applyChanges());
        // Revert reloads the model's records, discarding the text area's edits.
        d_revert.addActionListener(e -> loadAdditional());
        d_additional.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            // Attribute changes do not alter plain text, so only inserts and removes count as
            // edits.
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        // the records are rendered only while the view shows; hiding it commits pending edits
        addHierarchyListener(e -> {
            // Other hierarchy changes, such as a change of parent, are ignored.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing()) refreshIfStale();
            else applyChanges();
        });
        md.getEvents().addObserver(d_observer);

        updateFont();
        // Loading also sets the buttons, which start disabled because the text equals the model's.
        loadAdditional();
    }

    /** Commits the edited additional records to the model as one undoable step. */
    public void applyChanges() {
        String newText = d_additional.getText();
        // A null value in the model counts as empty, so an empty text area never applies over a
        // null.
        String oldText = d_md.getUnprocessedRecords() == null ? "" : d_md.getUnprocessedRecords();
        if (newText.equals(oldText)) {
            updateButtons();
            return;
        }
        // d_loaded is set before the task runs so that the records-changed event it fires finds
        // the text equal to d_loaded and reloads it instead of treating it as an unsaved edit.
        d_loaded = newText;
        d_md.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                    d_md.undoStack().begin(Intl.intl("Edit Additional Records"))) {
                // The do and undo actions capture newText and oldText, so an undo restores the
                // previous text, with null restored as empty.
                Tasks.taskConvertToUndoOpAndPerform(undo,
                        () -> d_md.setUnprocessedRecords(newText),
                        () -> d_md.setUnprocessedRecords(oldText));
            }
        });
        d_modified = true;
        updateButtons();
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public void colorChanged(ColorChangedEvent e) {
        highlight();
    }

    private void edited() {
        // Text set by loadAdditional is not a user edit.
        if (d_loading) return;
        d_modified = true;
        updateButtons();
    }

    private boolean hasPendingEdits() {
        String cur = d_md.getUnprocessedRecords() == null ? "" : d_md.getUnprocessedRecords();
        return !d_additional.getText().equals(cur);
    }

    private void updateButtons() {
        boolean pending = hasPendingEdits();
        // Apply and Revert are always enabled together, only while the text differs from the
        // model's.
        d_apply.setEnabled(pending);
        d_revert.setEnabled(pending);
    }

    private void loadAdditional() {
        d_loading = true;
        try {
            String recs = d_md.getUnprocessedRecords();
            d_additional.setText(recs == null ? "" : recs);
            // d_loaded is read back from the text area so that it equals getText exactly, with
            // null already turned into empty.
            d_loaded = d_additional.getText();
            d_additional.setCaretPosition(0);
        } finally {
            d_loading = false;
        }
        updateButtons();
    }

    private void modelChanged(Events events) {
        // A replaced model reloads the text even when it holds edits, because those edits belong
        // to the old model.
        boolean modelReplaced = events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
        if (modelReplaced || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED)) {
            // an undo or redo of applied records shows them, unless the user has edited the text since
            if (modelReplaced || d_additional.getText().equals(d_loaded)) loadAdditional();
            else updateButtons();
        }
        if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_PREFS_CHANGED))
            updateFont();
        // Events that only change the selection, with no objects added or removed, leave the
        // rendering as it is.
        boolean onlySelection = events.getEvents(Object.class).allChangesMatch(c -> c == PyroMod.EVT_SEL)
                && !events.getEvents(Object.class).hasAddedObjs() && !events.getEvents(Object.class).hasRemovedObjs();
        if (!onlySelection) {
            d_stale = true;
            // While the panel is hidden, the rendering waits for the next show, when the hierarchy
            // listener calls refreshIfStale.
            if (isShowing()) refreshIfStale();
        }
    }

    private void updateFont() {
        float size = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
        // The preference is a float rounded to whole points, e.g. 11.5 gives 12.
        Font f = new Font(Font.MONOSPACED, Font.PLAIN, Math.round(size));
        d_records.setFont(f);
        d_additional.setFont(f);
        highlight();
    }

    private void refreshIfStale() {
        if (!d_stale) return;
        d_stale = false;
        String text;
        try {
            text = renderRecords();
        } catch (Exception | LinkageError e) {
            text = Intl.intl("The FDS records could not be created") + ":\n" + e;
        }
        d_records.setText(text);
        d_records.setCaretPosition(0);
        // setText replaces the content, so the styles are applied again afterwards.
        highlight();
    }

    /**
     * The FDS file the model would be written as. The file takes the name File > Export > FDS File
     * suggests, since the CHID is the file's name, in a folder of its own that is deleted with the
     * files written next to it (.ini, .views, .pyrofloors, .pyrogeom, textures).
     */
    private String renderRecords() throws IOException {
        File dir = Files.createTempDirectory("eltabex-records").toFile();
        try {
            EltaBex app = EltaBex.getApp();
            // With no file name, the scenario is null and the CHID comes from the suggested file
            // name alone.
            String scenario = app.getFilename() == null ? null
                    : FDSRenderer.getDefaultScenarioNameForChid(d_md.getScenarios());
            File tmp = new File(dir, FDSRenderer.getChidUsAscii(app.suggestFile("fds").getName(), scenario) + ".fds");
            FDSRenderer renderer = FDS.newRenderer(d_md, EltaBex.getFdsRenderPropsNullSafe(),
                    FDSRenderer.RENDER_ORIGIN.DEFAULT);
            renderer.renderFile(tmp);
            return Files.readString(tmp.toPath(), StandardCharsets.UTF_8);
        } finally {
            // The whole directory is removed, including any extra files the renderer wrote next to
            // the .fds file.
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Marks namelist group names, strings and the text outside records (comments). Large models
     * (more OBST and HOLE records than the preference allows) are left plain.
     */
    private void highlight() {
        StyledDocument doc = d_records.getStyledDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (javax.swing.text.BadLocationException e) {
            return;
        }
        SimpleAttributeSet plain = new SimpleAttributeSet();
        StyleConstants.setForeground(plain, d_records.getForeground());
        // Every character is first reset to plain (replace = true), so the early returns below
        // leave no stale styles behind.
        doc.setCharacterAttributes(0, doc.getLength(), plain, true);
        if (!PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE) || text.isEmpty()) return;

        int limit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
        Matcher m = NAMELIST.matcher(text);
        int obstHoles = 0;
        while (m.find())
            if (m.group(1).equalsIgnoreCase("OBST") || m.group(1).equalsIgnoreCase("HOLE")) obstHoles++;
        if (obstHoles > limit) return;

        SimpleAttributeSet group = new SimpleAttributeSet();
        StyleConstants.setForeground(group, new Color(0, 0, 170));
        StyleConstants.setBold(group, true);
        SimpleAttributeSet str = new SimpleAttributeSet();
        StyleConstants.setForeground(str, new Color(0, 120, 0));
        SimpleAttributeSet comment = new SimpleAttributeSet();
        StyleConstants.setForeground(comment, Color.GRAY);
        StyleConstants.setItalic(comment, true);

        // a record runs from '&' to the closing '/' outside quotes; the rest is comment
        int i = 0;
        int n = text.length();
        while (i < n) {
            int amp = text.indexOf('&', i);
            int end = amp < 0 ? n : amp;
            // The text between the previous record's '/' and the next '&' is styled as comment.
            if (end > i) doc.setCharacterAttributes(i, end - i, comment, false);
            if (amp < 0) break;
            Matcher gm = NAMELIST.matcher(text).region(amp, n);
            // Only "&" and the group name are bold, e.g. the five characters of "&MESH".
            if (gm.lookingAt()) doc.setCharacterAttributes(amp, gm.end() - amp, group, false);
            int j = amp + 1;
            char quote = 0;
            // A quote character opens a string that only the same character closes, so a '/'
            // inside 'a/b' does not end the record.
            while (j < n) {
                char c = text.charAt(j);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '/') {
                    break;
                }
                j++;
            }
            // Strings are matched only inside the record, from '&' up to, but not including, its
            // closing '/'.
            Matcher sm = STRING.matcher(text).region(amp, Math.min(n, j));
            while (sm.find())
                doc.setCharacterAttributes(sm.start(), sm.end() - sm.start(), str, false);
            // The closing '/' takes the group style; if none is found, j equals n and the record
            // runs to the end of the text.
            if (j < n) doc.setCharacterAttributes(j, 1, group, false);
            // Scanning resumes just after the '/', where the next comment span starts.
            i = j + 1;
        }
    }
}

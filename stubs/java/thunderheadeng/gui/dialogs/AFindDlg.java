// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * A modeless find dialog: the user types a query (with * and ? wildcards; without them any name
 * containing the text matches, ignoring case), then Find Next steps through the matches or Find
 * All takes them all. Subclasses supply the search, extra option components and what selecting
 * means. The search runs again whenever the query or an option changed since the last one.
 */
public abstract class AFindDlg<T, D> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** What to do with the results once a query has run. */
    public enum ActionAfterQuery { SELECT_NEXT, SELECT_ALL }

    private final D domain;
    private final guiComboBox<String> findFld = new guiComboBox<>();
    private final guiLabel message = new guiLabel(" ");
    private List<T> results = Collections.emptyList();
    private Iterator<T> iterator = Collections.emptyIterator();
    private String lastQuery;
    private boolean optionsChanged;

    protected AFindDlg(Window owner, D domain) {
        super(owner, "Find", CLOSE);
        this.domain = domain;
        findFld.setEditable(true);
        findFld.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        guiPanel pane = getDialogPane();
        GridBagHelper gb = new GridBagHelper(pane, true);
        gb.addRow("Find:", findFld, 1.0, GridBagHelper.REMAINING);
        Collection<JComponent> extra = getSubclassComponents();
        if (extra != null) {
            for (JComponent c : extra) {
                gb.addIdentRow(c, GridBagHelper.REMAINING);
                if (c instanceof javax.swing.AbstractButton b) b.addItemListener(e -> optionsChanged = true);
            }
        }
        gb.addFilledRow(message);

        JButton next = new JButton("Find Next");
        JButton all = new JButton("Find All");
        next.addActionListener(e -> perform(findFld, message, ActionAfterQuery.SELECT_NEXT));
        all.addActionListener(e -> perform(findFld, message, ActionAfterQuery.SELECT_ALL));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(next);
        btns.add(all);
        gb.addFilledRow(btns);
        gb.finalizeRows();
        getRootPane().setDefaultButton(next);
    }

    public D getDomain() { return domain; }

    /** Runs the query for the button the user pressed. */
    public abstract void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action);

    /** Option components shown under the query; may be called before the subclass constructor runs. */
    protected abstract Collection<JComponent> getSubclassComponents();

    protected abstract Collection<T> find(String query);

    protected abstract void selectNext();

    protected abstract void selectAll();

    /** The remaining results for Find Next. */
    protected Iterator<T> getIterator() { return iterator; }

    /** All results of the last query. */
    protected Collection<T> getSelection() { return Collections.unmodifiableList(results); }

    /** Searches again if needed, reports the number of matches, then does the action. */
    protected void run(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
        Object item = findFld.isEditable() ? findFld.getEditor().getItem() : findFld.getSelectedItem();
        String query = item == null ? "" : item.toString();
        if (!query.equals(lastQuery) || optionsChanged) {
            results = new ArrayList<>(find(query));
            iterator = results.iterator();
            lastQuery = query;
            optionsChanged = false;
            if (!query.isBlank() && !findFld.contains(query)) findFld.insertItemAt(query, 0);
            findFld.setSelectedItem(query);
        }
        message.setText(results.isEmpty() ? "No matches found."
                : results.size() == 1 ? "1 match found." : results.size() + " matches found.");
        if (results.isEmpty()) return;
        if (action == ActionAfterQuery.SELECT_ALL) {
            selectAll();
        } else {
            if (!iterator.hasNext()) iterator = results.iterator();
            selectNext();
        }
    }

    /** The objects any of whose strings match the query. */
    protected List<T> performSearch(String query, Collection<? extends T> objects,
            Function<T, Stream<String>> getSearchStrings) {
        String q = query.trim();
        if (q.isEmpty()) return Collections.emptyList();
        Pattern p = toPattern(q);
        List<T> found = new ArrayList<>();
        for (T obj : objects) {
            if (getSearchStrings.apply(obj).anyMatch(s -> s != null && p.matcher(s).matches())) found.add(obj);
        }
        return found;
    }

    private static Pattern toPattern(String q) {
        boolean wild = q.indexOf('*') >= 0 || q.indexOf('?') >= 0;
        StringBuilder sb = new StringBuilder(wild ? "" : ".*");
        for (char ch : q.toLowerCase(Locale.ROOT).toCharArray()) {
            if (ch == '*') sb.append(".*");
            else if (ch == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(ch)));
        }
        if (!wild) sb.append(".*");
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }
}

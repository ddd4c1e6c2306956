// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;

/**
 * Asks how to show the objects carrying some tags: objects with any or all of the tags, either
 * selected in the model or listed in a window. The choices are kept between uses.
 */
public class ShowTaggedObjsDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** Gives the dialog the objects that can carry tags and the tags of each. */
    public interface ICallback<O, G> {
        Collection<? extends O> getAllTaggable();
        Set<? extends G> getTags(O obj);
    }

    public enum TagsCombine {
        ANY("Any of"), ALL("All of");

        public final String desc;
        TagsCombine(String desc) { this.desc = desc; }
    }

    public enum ShowMode { SELECT, LIST }

    private boolean packLater;
    private final MultiLineLabel tagsLbl = new MultiLineLabel("");
    private final guiRadioButton anyRB = new guiRadioButton("Objects with any of the tags", true);
    private final guiRadioButton allRB = new guiRadioButton("Objects with all of the tags");
    private final guiRadioButton selectRB = new guiRadioButton("Select the objects", true);
    private final guiRadioButton listRB = new guiRadioButton("List the objects in a window");

    public ShowTaggedObjsDialog(Window owner) {
        super(owner, "Show Tagged Objects", OK | CANCEL);
        new guiButtonGroup(anyRB, allRB);
        new guiButtonGroup(selectRB, listRB);
        tagsLbl.setColumns(30);
        GridBagHelper gb = new GridBagHelper(getDialogPane(), true);
        gb.addFilledRow(new TitleSeparator("Tags"));
        gb.addIdentRow(tagsLbl, GridBagHelper.REMAINING);
        gb.addFilledRow(new TitleSeparator("Objects"));
        gb.addIdentRow(anyRB, GridBagHelper.REMAINING);
        gb.addIdentRow(allRB, GridBagHelper.REMAINING);
        gb.addFilledRow(new TitleSeparator("Show"));
        gb.addIdentRow(selectRB, GridBagHelper.REMAINING);
        gb.addIdentRow(listRB, GridBagHelper.REMAINING);
        gb.finalizeRows();
    }

    /** Shows the names of the tags the objects will be found for. */
    public <G> void setTags(Collection<? extends G> tags, Function<? super G, String> namer) {
        tagsLbl.setText(tags.stream().map(namer).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", ")));
        packLater = true;
    }

    @Override
    public int doModal() {
        if (packLater) {
            pack();
            packLater = false;
        }
        return super.doModal();
    }

    public TagsCombine getTagsCombine() { return allRB.isSelected() ? TagsCombine.ALL : TagsCombine.ANY; }

    public ShowMode getShowMode() { return listRB.isSelected() ? ShowMode.LIST : ShowMode.SELECT; }

    /** The taggable objects that carry any (or all, by the dialog's choice) of the tags. */
    public <O, G> Set<O> getTaggedObjs(ICallback<O, G> cb, Set<? extends G> tags) {
        boolean all = getTagsCombine() == TagsCombine.ALL;
        Set<O> found = new LinkedHashSet<>();
        for (O obj : cb.getAllTaggable()) {
            Set<? extends G> objTags = cb.getTags(obj);
            if (objTags == null || objTags.isEmpty()) continue;
            boolean match = all ? !tags.isEmpty() : false;
            for (G t : tags) {
                boolean has = objTags.contains(t);
                if (all && !has) { match = false; break; }
                if (!all && has) { match = true; break; }
            }
            if (match) found.add(obj);
        }
        return found;
    }
}

/*
 * Finds the model objects that carry the tags currently selected, then either selects them or
 * lists them in a modeless dialog. actionPerformed collects the selected tags and hands them to a
 * reused options dialog. If the dialog is accepted, it asks the dialog to compute the matching
 * objects through a callback that enumerates the model's taggable members and reads their tags.
 * updateEnabled enables the action only while the selection holds at least one tag.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.PyroObjsList;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class ShowTaggedObjectsAction extends ComponentSensitiveAction
{
    public static final long serialVersionUID = 1L;
    
    /**
     * Created on the first invocation and then kept, so later invocations reuse the same dialog
     * instance.
     */
    private ShowTaggedObjsDialog d_optionsDlg = null;


    public ShowTaggedObjectsAction()
    { super(Intl.intl("Show Tagged Objects...")); }
    

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final EltaBex app = EltaBex.getApp();
        final PyroMod domain = app.getMediator();


        if (d_optionsDlg == null)
        { d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame()); }


        // Use identity set, since that handles tags that have the same names 
        final IdentityHashSet<Tag> tags = new IdentityHashSet<>(
            domain.getSelectionModel().flattenSel(Tag.class) );

        // Tags are labelled in the dialog by their names, even though they are tracked by
        // identity.
        d_optionsDlg.setTags(tags, NamedPyroObject::getName);

        // Any result other than 1 counts as a cancel, and nothing is selected or shown.
        if (d_optionsDlg.doModal() != 1)
        { return; }


        // Matches are computed against the tags captured before the dialog opened, using the
        // callback below to enumerate candidates and read each one's tags.
        final Set<IPyroObject> objs = d_optionsDlg.getTaggedObjs(
            getDialogCallback(domain), tags );

        switch (d_optionsDlg.getShowMode())
        {
          case SELECT:
          {
            // The selection change runs as a task inside one undo session, so it is undone as a
            // single "Select Tagged Objects" step.
            domain.getTaskManager().exec( () -> {
                try (var undo = domain.undoStack().begin(
                    Intl.intl("Select Tagged Objects") ))
                {
                    SelectTask.select(undo, domain, objs);
                }
            });

            break;
          }
          case LIST:
          {
            // The title reads the tags from the selection again instead of reusing the identity
            // set.
            final String title = generateTitle(domain, d_optionsDlg.getTagsCombine().desc);

            final ShowObjectsDialog<IPyroObject> dlg = new ShowObjectsDialog<>(
                app.getActiveFrame(),
                title,
                new PyroObjsList(
                    domain, 
                    Intl.intl("Select Tagged Objects"),
                    true,
                    objs ));

            dlg.doModeless();
            break;
          }
        }
    }
    
    
    private static String generateTitle(final PyroMod domain, final String prefix)
    {
        // Names go into an ordinary set, so two distinct tags with the same name appear only once
        // in the title.
        final Set<String> selectedTagsSet = domain.getSelectionModel()
            .flattenSel(Tag.class).stream()
            .map(tag -> tag. getName())
            .collect(Collectors.toSet());

        final String selectedTagsStr = TagsUtil.renderTagsAsString(selectedTagsSet);

        return String.format(
            Intl.intl("Tagged Objects: %1$s %2$s"), 
            prefix,
            selectedTagsStr);
    }


    /**
     * Supplies the dialog with its candidate objects and a way to read each object's tags.
     */
    private static ShowTaggedObjsDialog.ICallback<IPyroObject, Tag> getDialogCallback(
        final PyroMod domain)
    {
        return new ShowTaggedObjsDialog.ICallback<>() {
            @Override
            public Collection<? extends IPyroObject> getAllTaggable()
            {
                // Flattens the model hierarchy to its ITaggable members and keeps only those that
                // are also IPyroObject.
                return theUtil.filter(
                    Hierarchy.flatten(domain.getMembers(), ITaggable.class), 
                    IPyroObject.class);
            }

            @Override
            public Set<? extends Tag> getTags(IPyroObject obj)
            {
                return switch(obj) {
                    case ITaggable t -> t.getTags();
                    // An object that is not ITaggable reports an empty set, not null, so callers
                    // can iterate the result without a check.
                    default -> Collections.emptySet();
                };
            }
        };
    }

    
    @Override
	public void updateEnabled()
    {
		PyroMod pyMod = EltaBex.getApp().getMediator();
		this.setEnabled( ! pyMod.getSelectionModel().isEmpty(Tag.class) );
	}
}

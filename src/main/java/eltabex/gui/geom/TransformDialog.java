/*
 * Provides the common frame for geometry transform dialogs: a mode section for moving the
 * selection or copying it a chosen number of times, an optional Preview button, and the validate,
 * apply and undo cycle around a transformer that each subclass supplies. A subclass builds its own
 * controls and then calls init, which moves the base point to the selection's center. Preview, and
 * a doModal result of 1, both run transform. transform first undoes any earlier applied result and
 * then queues a task that applies the transformer inside one undo session. Two flags track state:
 * d_transformDirty records whether the inputs changed since the last apply, and d_transformed
 * records whether an applied result is still waiting on the undo stack.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.IntFunction;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.gui.actions.Undo;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;

/**
 * Dialog which allows articulation of a transformation, 
 * e.g. scale, rotate, etc.  
 */
public abstract class TransformDialog extends guiDialog
{
	private static final long serialVersionUID = 1063878245649086790L;
	private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Center of the flattened geometry sources, computed once in the constructor. Both init and
     * the Use Center button reuse it.
     */
    private final UnitPoint3D      d_objCenter;
    private final JButton          d_useCenterForBase;
    private final guiRadioButton    d_copyButton;
    private final guiRadioButton    d_moveButton;
    private final ValueField<Integer> d_numCopiesField;
    private final guiPanel d_modePanel;
    private final JButton d_previewButton;
    private final Observer d_changedObserver;
    private final boolean d_previewEnabled;
    
    /**
     * Does nothing by default. Subclasses override it to copy a point into their base fields.
     */
    protected void setBase(UnitPoint3D base){};
    protected boolean isIdentityTransform(){return false;}
    
    /**
     * validateData calls the returned function with 1 up to the number of iterations, and checks
     * each result against the selection's degree of freedom.
     */
    protected abstract IntFunction<ITransform> getIterationTransformer();
    
    // set to true when a change occurs which will impact the values sent to the geometry engine.
    private boolean d_transformDirty = true;
    
    // set to true after applying a transform.  False after cancelling the last applied transform.
    private boolean d_transformed = false;

    /**
     * Integer.MAX_VALUE when the copy count field is included, otherwise 1, which makes
     * getNumCopies ignore the field.
     */
    private final int d_maxNumCopies;
    
    public TransformDialog(String title, PyroMod mediator, Collection<? extends IPyroObject> objs, 
    					boolean includeNumCopiesField, boolean supportPreview) {
        super(Application.getApp().getActiveFrame(), title, 9);
        d_mediator = mediator;
        d_previewEnabled = supportPreview;
        
        // take a copy of the collection since the caller may modify the collection after they return.
        d_objs = new ArrayList<IPyroObject>(objs);
        // setup the maximum number of allowed copies based on whether or not we should include copy controls on the form.
        d_maxNumCopies = includeNumCopiesField ? Integer.MAX_VALUE : 1;
        // Only geometry sources found by flattening the hierarchy count toward the center.
        d_objCenter = GeomUtil.getCenter(Hierarchy.flatten(d_objs, IPyroGeomSrc.class));
        d_useCenterForBase = new JButton(Intl.intl("Use Center"));
        d_useCenterForBase.setToolTipText("Use the center of the selected objects as the base.");
        d_useCenterForBase.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                setBase(d_objCenter);
            }});
        d_copyButton = new guiRadioButton(Intl.intl("Copy"));
        // Calls an overridable method during construction. The subclasses return a static
        // constant, which is already initialized when this runs.
        d_moveButton = new guiRadioButton(getTransformTypeName());
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(d_copyButton);
        modeGroup.add(d_moveButton);
        final int minimumCopies = 1;
        // The copy count starts at 1, with 1 as its lowest allowed value.
        d_numCopiesField = ValueFields.intFld(1, IntVR.above(minimumCopies, true));
        guiLabel numCopiesLab = new guiLabel(Intl.intl("Number of Copies") + ":");
        LinkStatus.link(d_copyButton, new Component[]{d_numCopiesField, numCopiesLab});

        MigLayout layout = new MigLayout("insets 0, gap 6, fill");
        d_modePanel = new guiPanel(layout);

        final TitleSeparator modeSep = new TitleSeparator(Intl.intl("Mode"));
        d_modePanel.add(modeSep, "growx, span, wrap");
        
        // layout the copy panel
        MigLayout copyLayout = new MigLayout("insets 0, gap 6");
        guiPanel copyPanel = new guiPanel(copyLayout);
        copyPanel.add(d_moveButton, "gapleft 12, wrap");
        copyPanel.add(d_copyButton, "gapleft 12");
        // The count label and field are added only when more than one copy is allowed.
        if (d_maxNumCopies > 1) {
           copyPanel.add(numCopiesLab, "width 100::");
           copyPanel.add(d_numCopiesField);
        }
        d_modePanel.add(copyPanel);
        // Move is selected first, so getNumCopies returns 0 until Copy is chosen.
        d_moveButton.setSelected(true);
        
        // create a "Preview" button if the caller requested one.

        if (supportPreview)
        {
        	d_previewButton = new JButton(new AbstractAction(Intl.intl("Preview"))
   	        {
				private static final long serialVersionUID = -8495383746911170601L;

				@Override
				public void actionPerformed(ActionEvent e)
   	            {
   	                // Preview applies only input that passes validation, with warnings shown.
   	                if (validateData(true, true))
   	                  transform();
   	            }
   	        });
            addButton(d_previewButton);
            // Any change reported by the dialog pane marks the transform dirty and re-enables
            // Preview.
            d_changedObserver = new Observer()
   			{
   				@Override
   				public void update(Observable o, Object arg)
   				{
   					transformChanged();
   				}
   			};
   			getDialogPane().addObserver(d_changedObserver);
        } else {
        	d_changedObserver = null;
        	d_previewButton = null;
        }
        
    }
    
    /** This is needed because subclasses have virtual methods that are invoked by the
     * constructor.  This method completes the object construction.
     */
    protected void init()
    {
        // Runs after the subclass has assigned its fields, so setBase can write to them.
        setBase(d_objCenter);
        if (d_previewEnabled){
            updatePreviewableStatus(true);
        }
    }
    
    /**
     * Recomputed on each call from the flattened geometry sources, so no result is cached.
     */
    protected IDOF getDOF(){
        return GeomUtil.getDOF(Hierarchy.flatten(d_objs, IPyroGeomSrc.class));
    }

    protected String getTaskDesc()
    {
    	return Intl.intl(getTransformTypeName() + " Objects");
    }

    protected String getTransformTypeName()
    {
        return Intl.intl("Transform");
    }

    public int getNumCopies()
    {
        // Returns 0 for a move. For a copy it returns 1 when copies are capped at one, otherwise
        // the field value, so Copy with a count of 3 returns 3.
        if (d_copyButton.isSelected()){
            if(d_maxNumCopies == 1) return 1;
            return d_numCopiesField.getValue();
        }
        return 0;
    }
    
    protected guiPanel getModePanel(){return d_modePanel;}
    protected PyroMod getMediator(){return d_mediator;}
    
    // For subclasses to override
    protected JButton getCenterForBaseButton()
    {
        return d_useCenterForBase;
    }
    
    private void updatePreviewableStatus(boolean canPreview)
    {
    	if (!d_previewEnabled)
    		return;
        boolean enabled = canPreview; 
        d_previewButton.setEnabled(enabled);
    }
    
    private void transformChanged()
    {
    	if (!d_previewEnabled)
    		return;
        // Re-enables Preview, which transform disables after applying, so the changed input can be
        // previewed.
        d_transformDirty = true;
        updatePreviewableStatus(true);
    }
 
    // For subclasses to override
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // removeObserver() prevents this method from causing a Preview event
        // addObserver() restores normal operation
        getDialogPane().removeObserver(d_changedObserver);
        // The observer is removed while base validation runs, because validation may change
        // fields, and a change would otherwise count as a new edit.
        boolean result = super.validateData(showWarn, allowModify);
        // Note that if the above statement causes a preview operation to be performed, then
        // the addObserver() call will restore normal operation as desired.
        getDialogPane().addObserver(d_changedObserver);
        if (!result)
            return false;
        IntFunction<ITransform> iterationXformer = getIterationTransformer();
    	// At least one iteration is checked, so a move with 0 copies is still validated.
    	final int numIterations = Math.max(1, getNumCopies());
    	for(int m = 0; m < numIterations; m++){
    		// Each iteration's transform must be accepted by the degree of freedom, and the first
    		// rejection fails the whole validation.
    		ITransform xform = iterationXformer.apply(m+1);
    		final IDOF dof = getDOF();
    		if (!xform.getInfo().isAccepted(dof)){
    			if(showWarn){
    				// The linked set keeps the rules in the order described and drops duplicates
    				// before they are listed in the warning.
    				Set<String> rules = new LinkedHashSet<String>();
        			dof.describeRules(rules);
                    String msg = Intl.intl("The transformation must obey the following rules:");
                    for(String rule: rules){
                        msg += "\n    " + rule; 
                    }
                    showInvalidEntryMessage(this, msg);
    			}
    			return false;
    		}
    	}
        return true;
    }
    
    /**
     * Should only be called if "validateData()" returns true.
     */
    private void transform() {
        // Unchanged input is not reapplied, so a second Preview, or OK after a preview, keeps the
        // result already applied.
        if (!d_transformDirty) return;
        // Undoes the earlier preview, so new results do not stack on old ones.
        cancelTransform();   // cancels any previous transform
        final IntFunction<ITransform> transformer = getIterationTransformer();
        final int numIterations = getNumCopies();
        // The undo session is closed by try-with-resources, so the work is grouped under the task
        // description, and cancelTransform reverses it with a single undo call.
        Task tsk = () -> {
            try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = getMediator().undoStack().begin(getTaskDesc())){
                TransformTask.transform(undo, d_mediator, d_objs, numIterations, transformer);
            }
        };
        getMediator().getTaskManager().exec(tsk);
        // The flags change as soon as the task is queued, not when it finishes.
        d_transformDirty = false;
        d_transformed = true;
        // Preview stays disabled until transformChanged reports new input.
        updatePreviewableStatus(false);
    }
    
    /**
     * Cancels the transform, in the event the caller does not wish to perform it..
     */
    private void cancelTransform(){
        // Undoes only when an applied result exists, so a repeated call does not undo unrelated
        // work.
        if (!d_transformed) return;
        getMediator().undoStack().undo();
        d_transformed = false;
        d_transformDirty = true;
    }
    
    protected JButton getPreviewButton()
    {
    	return d_previewButton;
    }

    @Override
	public int doModal()
	{
    	// A result of 1 applies the transform, or keeps an unchanged preview. Any other result
    	// undoes a pending preview.
    	int result = super.doModal();
		if(result == 1)
			transform();
		else
			cancelTransform();
		return result;
	}
    
}

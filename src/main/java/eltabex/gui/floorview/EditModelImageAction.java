/*
 * Opens the background image dialog for one floor, prefilled with that floor's current image,
 * transform and opacity, and on confirmation replaces the floor's image through an undoable task.
 * The IntermediateGraphicsXfer field is handed to the dialog on each edit and disposed after it,
 * and released when this action is disposed. The render component and the app's colour manager,
 * unit system and active frame are passed through to the dialog.
 */
package eltabex.gui.floorview;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.IPyroObject;
import eltabex.domain.ModelImage;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.DisposableObject;
import thunderheadeng.util.IPropertySet;

public class EditModelImageAction extends DisposableObject implements EditBGImageAction{
    private final IntermediateGraphicsXfer<?> d_igx = new IntermediateGraphicsXfer<>();
    private final PyroMod d_mod;
    private final RenderComponent d_renderComp;
    
    public EditModelImageAction(PyroMod mod, RenderComponent renderComp){
        d_mod = mod;
        d_renderComp = renderComp;
    }
    
    @Override
    public boolean editFloor(final Floor f){
        // Links each colour role of the dialog to the app's colour property, so the preview uses
        // the app's axis, origin and background colours.
        Map<BGImageDlg.Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<>();
        colorMap.put(BGImageDlg.Colors.AXIS,EltaBexColors.AXIS_COLOR);
        colorMap.put(BGImageDlg.Colors.AXIS_BOX,EltaBexColors.AXIS_BOX_COLOR);
        colorMap.put(BGImageDlg.Colors.AXIS_TEXT,EltaBexColors.AXIS_TEXT_COLOR);
        colorMap.put(BGImageDlg.Colors.BACKGROUND,EltaBexColors.BACKGROUND_COLOR);
        colorMap.put(BGImageDlg.Colors.ORIGIN,EltaBexColors.ORIGIN2D_COLOR);
        
        // A new loader is made for each edit, so the parent window it records in choose belongs to
        // this dialog only.
        ImageLoader imgLoader = new ImageLoader();
        BGImageDlg.ImageInfo existing = null;
        final ModelImage image = f.getBgImage();
        // A floor with no image gives the dialog null, so it opens empty.
        if(image != null){
            existing = new BGImageDlg.ImageInfo(
                    image.getImage(),
                    image.getLWTransform(),
                    image.getOpacity());
        }
        final BGImageDlg.ImageInfo result = BGImageDlg.editImage(
                EltaBex.getApp().getActiveFrame(),
                d_renderComp,
                EltaBex.getApp().getColorManager(),
                colorMap,
                imgLoader,
                EltaBex.getApp().getUnitSystem().getLengthUnit(),
                d_igx,
                existing);
        // The finally block disposes the graphics transfer whether the user cancelled or
        // confirmed.
        try{
            // A null result means the dialog was cancelled, and the floor keeps its image.
            if(result == null)
                return false;
            
            doEditImage(f, result, image);
            
            return true;
        } finally {
            d_igx.dispose();
        }
    }
    
    private void doEditImage(final Floor f, final BGImageDlg.ImageInfo result, 
            final ModelImage image){
        // The task opens an undo session named "Edit Background Image", and closing that session
        // through try-with-resources ends the undo step.
        Task task = () -> {
            try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                    d_mod.undoStack().begin(Intl.intl("Edit Background Image"))){
                
                // run builds a new ModelImage from the dialog's image, transform and opacity, and
                // undo puts back the image captured before the edit, which may be null. Holding
                // them in a local anonymous object lets both be passed as method references.
                var imageEditor = new Object() {
                    void undo(){
                        f.setBgImage(image);
                    }
                    void run(){
                        ModelImage newImg = new ModelImage(result.image,result.xform,result.opacity);
                        f.setBgImage(newImg);
                    }
                };
                
                // run is performed now and registered with undo as its reverse inside the open
                // session.
                Tasks.taskConvertToUndoOpAndPerform(undo, imageEditor::run, imageEditor::undo);
            }
        };
        
        // The edit goes through the model's task manager rather than calling setBgImage directly.
        d_mod.getTaskManager().exec(task);
    }
    
    @Override
    public void dispose(){
        // Only release is called here, while dispose is called after each edit.
        d_igx.release();
    }
    
}

/*
 * Offers a floor picker whose list holds an add-new command, a show-all entry, a separator, and
 * the model's floors sorted by level. The model stores no selection: setSelectedItem turns each
 * choice into an action, and getSelectedItem reads the active floor back from the floor manager.
 * The model listens to model events, rebuilds its list when floors or the model change, and
 * repaints when the unit system changes. The renderer shares the model so it can bold the current
 * entry. ActivateAction and AddAction wrap the activate and add steps in named undo sessions run
 * by the task manager.
 */
package eltabex.gui.floorview;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class FloorComboBox extends guiComboBox<Floor>{
    private static final long serialVersionUID = 1L;
    
    /**
     * The model must be registered as an observer so its list follows floor changes made
     * elsewhere.
     */
    public FloorComboBox(PyroMod mod){
        ComboModel model = new ComboModel(mod);
        CellRenderer renderer = new CellRenderer(model);
        
        setModel(model);
        mod.getEvents().addObserver(model);
        setRenderer(renderer);
        setLightWeightPopupEnabled(false);
        setToolTipText(Intl.intl("Change the Floor View"));
    }
    
    /**
     * Holds the model because selection lives in the floor manager, and the renderer needs it to
     * decide which row is bold.
     */
    private static class CellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        
        private final ComboModel d_model;
        
        public CellRenderer(ComboModel model){
            d_model = model;
        }
        
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets the colours and the text from value first. ADD_NEW_ITEM
            // matches no branch below and keeps that text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            // The separator component is returned in place of the label, so its row draws as a
            // line.
            if(value instanceof JSeparator){
                return (JSeparator)value;
            }
            
            // Special entries are matched by identity against the model's constants, not by equal
            // strings.
            if(value == ComboModel.SHOW_ALL_ITEM){
                setText((String)value);
                
                Object selected = d_model.getSelectedItem();
                setFont(getFont().deriveFont((selected == value) ? Font.BOLD : Font.PLAIN));
                
                return this;
            }
            
            if(value instanceof Floor){
                Floor floor = (Floor)value;
                String text = Util.getName(floor);
                Object selected = d_model.getSelectedItem();
                // The row matching the active floor is bold, and all other floors are plain.
                setFont(getFont().deriveFont((selected == value) ? Font.BOLD : Font.PLAIN));
                setIcon(PyroGuiUtil.loadEltaBexIcon("floor16.png"));
                setText(text);
            }
            
            return this;
        }
        
    }
    
    private static class ComboModel extends AbstractListModel<Object> 
            implements ComboBoxModel<Object>, IEventObserver{
        private static final long serialVersionUID = 1L;
        private final PyroMod d_mod;
        private ArrayList<Object> d_items;
        
        /**
         * The three special entries are compared by reference throughout, so the list must hold
         * these exact objects. The separator is static and shared by every model.
         */
        public static final Object ADD_NEW_ITEM = Intl.intl("<Add New...>");
        public static final Object SHOW_ALL_ITEM = Intl.intl("<Show All>");
        public static final Object SEPARATOR = new JSeparator(SwingConstants.HORIZONTAL);
        
        public ComboModel(PyroMod mod){
            d_mod = mod;
            refreshFloors();
        }
        
        private void refreshFloors(){
            Collection<Floor> floors = d_mod.getFloorManager().flatten()
                    .stream().sorted(new Floor.CompareLevel()).collect(Collectors.toList());
            
            ArrayList<Object> objects = new ArrayList<>(floors.size()+2);
            objects.add(ADD_NEW_ITEM);
            objects.add(SHOW_ALL_ITEM);
            // The separator is added only when floors exist: no floors gives 2 entries, and three
            // floors give 6.
            if(!floors.isEmpty()){
                objects.add(SEPARATOR);
                objects.addAll(floors);
            }
            
            d_items = objects;
            
            fireContentsChanged(this, 0, d_items.size());
        }
        
        @Override
        public void setSelectedItem(Object anItem) {
            // Choosing add-new selects nothing. It takes the floors sorted by level now and opens
            // the new-floor dialog on a later event-queue turn, and the floor it creates is added
            // through AddAction.doAdd.
            if(anItem == ADD_NEW_ITEM){
                FloorManager manager = d_mod.getFloorManager();
                List<Floor> floors = manager.flatten()
                                        .stream()
                                        .sorted(new Floor.CompareLevel())
                                        .collect(Collectors.toList());
                
                EventQueue.invokeLater(() -> {
                    NewFloorDlg.open(EltaBex.getApp().getMainFrame(),floors, f -> AddAction.doAdd(d_mod,f));
                });
                
                return;
            }
            
            if(anItem == SHOW_ALL_ITEM){
                // A null active floor is what getSelectedItem reports back as show-all.
                ActivateAction.doSetActive(d_mod, null);
                
                return;
            }
                
            // The separator or any other object falls through and changes nothing.
            if(anItem instanceof Floor){
                Floor floor = (Floor)anItem;
                
                ActivateAction.doSetActive(d_mod, floor);
            } 
            
        }

        @Override
        public Object getSelectedItem() {
            // Selection is read back from the floor manager, so the shown item changes only after
            // the activation task has run. Picking add-new leaves the previous entry shown.
            Floor active = d_mod.getFloorManager().getActive();
            
            return (active == null) ? SHOW_ALL_ITEM : active;
        }

        @Override
        public int getSize() {
            return d_items.size();
        }

        @Override
        public Object getElementAt(int index) {
            return d_items.get(index);
        }

        @Override
        public void update(Events events) {
            // A unit system change repaints the existing rows without rebuilding them.
            if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED)){
                fireContentsChanged(this, 0, getSize());
            }
            
            // A model change, or any change to the floor manager or any floor, rebuilds the whole
            // list.
            if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)
                    || events.getEvents(FloorManager.class).isModified()
                    || events.getEvents(Floor.class).isModified()
            ){
                refreshFloors();
            }
        }
        
    }
    
    /**
     * An action labelled with the floor's name that makes the floor active in the app's mediator
     * model. The floor must not be null, because its name is read in the constructor.
     */
    public static class ActivateAction extends AbstractAction{
        private static final long serialVersionUID = 1L;
        public final Floor active;
        
        public ActivateAction(Floor floor){
            this.active = floor;
            putValue(NAME,floor.getName());
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            doSetActive(EltaBex.getApp().getMediator(),active);
        }
        
        /**
         * Runs floor activation as a task inside an undo session, so it can be undone. Passing
         * null clears the active floor.
         */
        public static void doSetActive(PyroMod mod, Floor floor){
            Task task = () -> {
                try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                        mod.undoStack().begin("Change Active Floor")){
                    mod.getFloorManager().taskSetActive(undo,floor);
                }
            };
            
            mod.getTaskManager().exec(task);
        }
        
    }
    
    public static class AddAction extends AbstractAction{
        private static final long serialVersionUID = 1L;
        public final Floor add;
        
        public AddAction(Floor floor){
            this.add = floor;
            putValue(NAME,floor.getName());
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            doAdd(EltaBex.getApp().getMediator(),add);
        }
        
        /**
         * Adding and selecting the floor share one undo session, so a single undo step covers
         * both.
         */
        public static void doAdd(PyroMod mod, Floor floor){
            Task task = () -> {
                try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
                        mod.undoStack().begin(Intl.intl("New Floor"))){
                    AddTask.add(undo, mod.getFloorManager(), floor);
                    SelectTask.select(undo, mod, floor);
                }
            };
            
            mod.getTaskManager().exec(task);
        }
        
    }
    
    
}

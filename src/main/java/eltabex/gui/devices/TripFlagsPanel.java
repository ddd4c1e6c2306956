package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.IDetector;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;

/**
 * Panel with check boxes for latching / initial state flags and others
 */
public class TripFlagsPanel extends guiPanel  {

    private static final long serialVersionUID = -7791514091886585215L;
    private final guiMultiStateCheckBox d_initStateCB;
    private final guiMultiStateCheckBox d_latchCB = new guiMultiStateCheckBox(Intl.intl("Trigger only once"));

    
    public TripFlagsPanel() {
        d_initStateCB = new guiMultiStateCheckBox(Intl.intl("Initially activated"));
        // The panel starts from a single flag word of TripFlags.DEFAULT, only to give the check
        // boxes an initial state.
        int[] flags = { TripFlags.DEFAULT };
        load( flags );
        
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(d_latchCB, 0);
        gb.addRow(d_initStateCB, 0);
        gb.finalizeRows();
    }

    /**
     * Load trip flags
     * @param flags collection of flags 
     */
    public void load( int[] flags ) {

        // query the selected alarms and set the checkboxes accordingly
        boolean latch;
        // For an empty array allMatch is true, so both boxes end up selected.
        latch = Arrays.stream(flags).allMatch(f -> TripFlags.latch(f));
        if (latch) {
            d_latchCB.setSelected(latch);
        }
        else {
            latch = Arrays.stream(flags).allMatch(f -> !TripFlags.latch(f));
            if (latch) {
                d_latchCB.setSelected(!latch);
            } else {
                // State 2 is the indeterminate state, used when the objects disagree.
                d_latchCB.setState(2);
            }
        }
        
        boolean initOn = Arrays.stream(flags).allMatch(f -> TripFlags.initiallyOn(f));
        if (initOn) {
            d_initStateCB.setSelected(initOn);
        } else {
            initOn = Arrays.stream(flags).allMatch(f -> !TripFlags.initiallyOn(f));
            if (initOn) {
                d_initStateCB.setSelected(!initOn);
            } else {
                d_initStateCB.setState(2);
            }
        }
    }
    

    public void save( Collection<IDetector> devices ) {
        final int latchCBState = d_latchCB.getState();
        final int initOnCBState = d_initStateCB.getState();
        
        // Determine new flags with defaults from the panel.
        if ( latchCBState == 2 && initOnCBState == 2 )
            return;

        // These are the starting values; a box that is not indeterminate overrides its own flag
        // below.
        boolean latchFlag = true;
        boolean initOnFlag = false;

        if ( latchCBState != 2 )
            if ( d_latchCB.isSelected() ) {
                latchFlag = true;
            } else {
                latchFlag = false;
            }

        if ( initOnCBState != 2 )
            if ( d_initStateCB.isSelected() ) {
                initOnFlag = true;
            } else {
                initOnFlag = false;
            }

        // Now update the devices. Flags whose check box is indeterminate keep their old value.
        for (IDetector d : devices) {
            final int oldflag = d.getTripFlags();
            boolean newLatchFlag = latchFlag;
            boolean newInitOnFlag = initOnFlag;
            // An indeterminate box keeps each device's own latch value instead of the panel
            // default.
            if (latchCBState == 2) {
                newLatchFlag = TripFlags.latch(oldflag);
            }
            if (initOnCBState == 2) {
                newInitOnFlag = TripFlags.initiallyOn(oldflag);
            }
            // The panel has no descending box, so each device keeps its own descending flag.
            d.setTripFlags(TripFlags.toFlags(newLatchFlag, newInitOnFlag, TripFlags.descending(oldflag)));
        }

    }
}

/*
 * A dialog that edits the three OpenMP environment settings of the simulation parameters: thread
 * count for single-process runs, thread count for MPI runs, and thread stack size. Each setting is
 * a check box paired with a text field through LinkStatus, and the flag and the value are stored
 * as separate properties on SimParams.OpenMp. initFrom copies a model's values into the controls,
 * and taskSave writes the controls back inside an undo session, so a caller fills the dialog with
 * initFrom before showing it and calls taskSave afterwards.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class OpenMpDlg extends guiDialog
{
	private static final long serialVersionUID = -1847785594784618830L;
	
	/**
	 * Created at declaration, unlike the other controls, because the constructor only adds its
	 * tooltip afterwards.
	 */
	private final guiCheckBox d_ompThreadsCk = new guiCheckBox(Intl.intl("OpenMP Threads:"));
	private final guiTextField d_ompThreads;
	private final guiCheckBox d_ompThreadsMPICk;
	private final guiTextField d_ompThreadsMPI;
	private final guiCheckBox d_ompStackCk;
	private final guiTextField d_ompStack;
	
	public OpenMpDlg(final Window owner)
	{
		super(owner, Intl.intl("OpenMP Environment"), 9);

		String ompThreadsTip = String.format(Intl.intl("OMP_NUM_THREADS - When running single-process (non-MPI) simulations."));
		d_ompThreadsCk.setToolTipText(ompThreadsTip);
		d_ompThreads = new guiTextField();
		d_ompThreads.setMinChars(1);
		d_ompThreads.setRangeCheck(true);
		LinkStatus.link(d_ompThreadsCk, new Component[]{d_ompThreads});
		
		d_ompThreadsMPICk = new guiCheckBox(Intl.intl("OpenMP Threads MPI:"));
		d_ompThreadsMPICk.setToolTipText(Intl.intl("OMP_NUM_THREADS - When running multi-process (MPI) simulations."));
		d_ompThreadsMPI = new guiTextField();
		d_ompThreadsMPI.setMinChars(1);
		d_ompThreadsMPI.setRangeCheck(true);
		LinkStatus.link(d_ompThreadsMPICk, new Component[]{d_ompThreadsMPI});
		
		d_ompStackCk = new guiCheckBox(Intl.intl("OpenMP Stack:"));
		d_ompStackCk.setToolTipText(Intl.intl("OMP_STACKSIZE - Limit thread stack size."));
		d_ompStack = new guiTextField();
		d_ompStack.setMinChars(1);
		d_ompStack.setRangeCheck(true);
		LinkStatus.link(d_ompStackCk, new Component[]{d_ompStack});
		
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());
		
		// Rows 0 to 2 hold the three settings, with the check box in column 0 and its field in
		// column 1, both anchored west.
		GridBagUtil.add(panel, d_ompThreadsCk, 0, 0, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_ompThreads, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, d_ompThreadsMPICk, 0, 1, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_ompThreadsMPI, 1, 1, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, d_ompStackCk, 0, 2, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_ompStack, 1, 2, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.WEST);
		
		// Pushes the three rows together so extra dialog space does not spread them apart.
		GridBagUtil.addGlue(panel);
	}
	
	/**
	 * Breaks the undo chain first so this save is recorded as its own entry. Each value is written
	 * whether or not its box is checked, so an unchecked setting keeps the number typed in its
	 * field.
	 */
	public void taskSave(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, SimParams.OpenMp openMp) {
		undo.insertEntry_breakChain();
		
		openMp.setOmpNumThreadsFlag(d_ompThreadsCk.isSelected());
		openMp.setOmpNumThreads(d_ompThreads.getValue());
		openMp.setOmpNumThreadsMPIFlag(d_ompThreadsMPICk.isSelected());
		openMp.setOmpNumThreadsMPI(d_ompThreadsMPI.getValue());
		openMp.setOmpStacksizeFlag(d_ompStackCk.isSelected());
		openMp.setOmpStacksize(d_ompStack.getValue());
	}
	
	/**
	 * Sets each check box before its field, in the same order as taskSave, so a round trip through
	 * initFrom and taskSave leaves all six properties unchanged.
	 */
	public void initFrom(SimParams.OpenMp openMp) {
		d_ompThreadsCk.setSelected(openMp.getOmpNumThreadsFlag());
		d_ompThreads.setValue(openMp.getOmpNumThreads());
		
		d_ompThreadsMPICk.setSelected(openMp.getOmpNumThreadsMPIFlag());
		d_ompThreadsMPI.setValue(openMp.getOmpNumThreadsMPI());
		
		d_ompStackCk.setSelected(openMp.getOmpStacksizeFlag());
		d_ompStack.setValue(openMp.getOmpStacksize());
	}
}

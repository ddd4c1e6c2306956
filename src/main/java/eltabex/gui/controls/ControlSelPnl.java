/*
 * Provides a reusable row for choosing a control: a label, a combo box of non-math controls, and a
 * link-style description label that opens an editor for the chosen control. The combo's selection
 * has three states, which load and save translate to and from pins or a Property. A real
 * ControlBridge means that control, the per-instance NULL_ENTRY sentinel means no control, and
 * null means the edited objects disagree. setNameSrc and setSourceObjs supply the objects being
 * edited, and these set the sink type that names the sentinel and the sink names shown in the
 * editor. The row can be laid out in a GridBagHelper, a raw GridBagLayout or a MigLayout panel.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.SignalsUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.PyroComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

public class ControlSelPnl implements IGridBagAdder
{
	/**
	 * setSelectedItem compares against this by identity, so choosing it opens the creation dialog
	 * instead of selecting a value.
	 */
	public static final String NEW_ENTRY = Intl.intl("<New...>");
	
	/**
	 * Per-instance sentinel compared by identity. updateNullDesc rewrites its name to the default
	 * description of the current sink type.
	 */
	public final ControlBridge NULL_ENTRY = new ControlBridge("");

	public interface INameSource extends Function<Stream<? extends INamed>, Stream<String>> {}
	
	/**
	 * Turns the edited source objects into the names passed to the control editor. The default
	 * uses each object's getName.
	 */
	private Function<Stream<? extends INamed>, Stream<String>> d_nameSource;
	private Collection<? extends INamed> d_nameSrcs = Collections.emptyList();
	/**
	 * Derived from d_nameSrcs in setSourceObjs, and ACTIVATE while no sources are set.
	 */
	private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
	
	private final guiLabel d_lbl;
	private final ControlComboBox d_cb;
	private final guiLabel d_descLbl;
	
	public ControlSelPnl(final ControlMgr mgr)
	{
		this(mgr, null, null);
	}
	
	public ControlSelPnl(final ControlMgr mgr, final String label, final String labelTT)
	{
		d_cb = new ControlComboBox(mgr);
		d_lbl = new guiLabel(label == null ? Intl.intl("Activation:") : label);
		if (labelTT != null)
			d_lbl.setToolTipText(labelTT);
		
		d_nameSource = objs -> objs.map(INamed::getName);
	
		d_descLbl = new guiLabel();
		// Width 20 at the combo's height keeps the row aligned. addToMig clears this and sets the
		// height through constraints.
		d_descLbl.setPreferredSize(new Dimension(20, d_cb.getPreferredSize().height));
		d_descLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		d_descLbl.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// updateEnabled disables the label whenever the selection is null or NULL_ENTRY,
				// so such clicks are ignored here.
				if (!d_descLbl.isEnabled())
					return;
				ControlBridge ctrl = d_cb.getSelectedItem();
				
				if (ctrl != NULL_ENTRY)
				{
					editControl(ctrl);
					updateFromSelection();
				}
			}
		});
		d_cb.addItemListener(e -> updateFromSelection());
	
		// The sentinel is named and the list regenerated before the first description is computed.
		updateNullDesc();
		updateFromSelection();
	}
	
	private Pair<List<String>, ControlDesc.SinkType> getSinkNames(ControlBridge cb)
	{
		PyroMod domain = EltaBex.getApp().getMediator();
		DepSnapshot deps = domain.getDependencies(cb);

		
		Set<ISignalSink> sinks = deps.findAllDependents(ISignalSink.class, cb);
		
		// The objects being edited are removed from the dependents so they are not listed twice,
		// since the name source adds them again below.
		for (INamed nameSrc : d_nameSrcs)
		{
			if (nameSrc instanceof ISignalSink)
				sinks.remove((ISignalSink)nameSrc);
		}
		ControlDesc.SinkType type;
		
		// When there are both existing sinks and edited sources, the panel's type is kept only if
		// the existing sinks agree with it. For example, sinks of one type while d_sinkType is
		// another falls back to ACTIVATE.
		if (!sinks.isEmpty() && !d_nameSrcs.isEmpty())
		{
			ControlDesc.SinkType type1 = ControlDesc.getSinkType(sinks);

			if (type1 == d_sinkType)
				type = type1;
			else
				type = ControlDesc.SinkType.ACTIVATE;
		}
		else if (!sinks.isEmpty())
		{
			type = ControlDesc.getSinkType(sinks);
		}
		else if (!d_nameSrcs.isEmpty())
		{
			type = d_sinkType;
		}
		else
		{
			type = ControlDesc.SinkType.ACTIVATE;
		}
		
		// Names of existing sinks come first, then the name source's names. Sinks that are not
		// INamed are skipped.
		ArrayList<String> sinkNames = new ArrayList<>(sinks.size() + d_nameSrcs.size());
		for (ISignalSink sink : sinks)
		{
			if (sink instanceof INamed)
				sinkNames.add(((INamed) sink).getName());
		}
		// sequential keeps the names in stream order while they are appended to the ArrayList.
		d_nameSource.apply(d_nameSrcs.stream()).sequential().forEach(sinkNames::add);
		
		return new Pair<>(sinkNames, type);
	}
	
	private void editControl(ControlBridge cb)
	{
		guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(), String.format(Intl.intl("Edit %s"), cb.getName()), 9);
		ctrlDlg.setResizable(true);
		
		PyroMod pyMod = EltaBex.getApp().getMediator();
		ControlPnl pnl = new ControlPnl(pyMod);
		ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);
		
		Pair<List<String>, ControlDesc.SinkType> sinkNames = getSinkNames(cb);
		pnl.initLogic(cb, sinkNames.v1, sinkNames.v2);
		
		// Changes are committed to the control only when the dialog returns 1.
		if (ctrlDlg.doModal() == 1)
			pnl.commit(cb);
	}
	
	public void setSourceObjs(Collection<? extends INamed> objs)
	{
		d_nameSrcs = objs;
		// The sink type is recomputed from the new sources, and updateNullDesc then renames the
		// sentinel to match.
		d_sinkType = ControlDesc.getSinkType(d_nameSrcs);
		updateNullDesc();
	}
	
	private void updateNullDesc()
	{
		NULL_ENTRY.setName(d_sinkType.strings.defaultDesc);
		// The list is regenerated so the combo displays the sentinel's new name.
		d_cb.regen();
	}
	
	/**
	 * Set the text field to use as a name source for control expressions
	 * @param nameFld the TextField
	 * @param objs the source objects for Inject input pin connections
	 */
	public void setNameSrc(final JTextComponent nameFld, final Collection<? extends INamed> objs)
	{
		setNameSrc(new TextFldNameSource(nameFld), objs);
	}

	/**
	 * Set a name source call-back for generating name source objects for control expressions
	 * @param nameSource the call-back
	 * @param objs the source objects for Inject input pin connections
	 */	
	public void setNameSrc(Function<Stream<? extends INamed>, Stream<String>> nameSource, Collection<? extends INamed> objs)
	{
		d_nameSource = nameSource;
		setSourceObjs(objs);
	}
	
	@Override public void add(GridBagHelper gbh)
	{
		gbh.addRow(d_lbl, d_cb, d_descLbl, 1.0, 0);
	}

	public void addToMig(guiPanel basePanel)
	{
		assert basePanel.getLayout() instanceof MigLayout;
		basePanel.add(d_lbl, "grow 0");
		basePanel.add(d_cb, "grow 0, split");
		// With the fixed preferred size cleared, the Mig constraint's min:pref:height, taken from
		// the combo's height, controls the label height.
		d_descLbl.setPreferredSize(null);
		basePanel.add(d_descLbl, String.format(Locale.US, "span, grow, height min:pref:%d, wrap", d_cb.getPreferredSize().height));
	}
	/**
	 * Add the components of this panel to a {@link GridBagLayout}.  The following
	 * positions are used:
	 * <ul>
	 *   <li>column <code>col</code>: label text
	 *   <li>column <code>col + 1</code>: combo box
	 *   <li>columns <code>col + 2</code> through <code>col + 6</code>: the control description label
	 *   <li>row <code>row</code>: the label, combo box, and control description label
	 * </ul>
	 * 
	 * @return the next free row
	 */
	public int addToGridBag(Container parent, int col, int row, int top, int left, 
        int bottom, int right)
	{
		assert parent.getLayout() instanceof GridBagLayout;
		
		// The label sits in column col and the combo in col+1. The description spans five columns
		// and takes all horizontal weight.
		GridBagUtil.add(parent, d_lbl, col, row, 1, 1, 
            top, left, bottom, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(parent, d_cb, ++col, row, 1, 1, 
            top, 0, bottom, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(parent, d_descLbl, ++col, row, 5, 1, 
            top, 0, bottom, right, 2, 1.0, 0.0, GridBagConstraints.WEST);
		// Only one row is used, so the return value is row+1.
		row++;
		
		return row;
	}
	
	public ControlComboBox getComboBox()
	{
		return d_cb;
	}

	public void setSelectedComboItem(Object obj)
	{
		d_cb.setSelectedItem(obj);
	}
	
	public void resetCombo()
	{
		d_cb.setSelectedItem(NULL_ENTRY);
	}

	public class ControlComboBox extends PyroComboBox<ControlBridge>
	{
		private static final long serialVersionUID = 5043899586548986712L;
	
		public ControlComboBox(ControlMgr mgr)
		{
			super(mgr, ControlBridge.class);
			// NULL_ENTRY already exists here because the outer field initializers run before the
			// outer constructor creates this combo.
			super.setSelectedItem(NULL_ENTRY);
			// Math controls never appear in this combo.
			this.setFilter(cb -> !cb.isMathControl());
		}
		
		@Override public void setSelectedItem(Object anObject)
		{
			// NEW_ENTRY starts creation. Null (mixed state) and ControlBridge values are selected,
			// and anything else, such as the separator, is ignored.
			if (anObject == NEW_ENTRY)
				newControl();
			else if (anObject == null || ControlBridge.class.isInstance(anObject))
				super.setSelectedItem(anObject);
		}
		
		private void newControl()
		{
			// Only activation and custom types are offered here.
			NewControlDlg dlg = new NewControlDlg((ControlMgr)getManager(), NewControlDlg.TYPE_ACTIVATION, NewControlDlg.TYPE_CUSTOM);
			if (dlg.doModal() == 1)
			{
				final ControlBridge tmpBridge;
				
				if (dlg.getControlType().equals(NewControlDlg.TYPE_CUSTOM))
					tmpBridge = ControlBridge.initNewCustomCtrl(dlg.getName());
				else
					tmpBridge = new ControlBridge(dlg.getName());
				
				guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(), Intl.intl("New Control"), 9);
				
				ctrlDlg.setResizable(true);
				
				PyroMod pyMod = EltaBex.getApp().getMediator();
				ControlPnl pnl = new ControlPnl(pyMod);
				ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);
				
				Pair<List<String>, ControlDesc.SinkType> sinkNames = ControlSelPnl.this.getSinkNames(tmpBridge);
				pnl.initLogic(tmpBridge, sinkNames.v1, sinkNames.v2);
				
				if (ctrlDlg.doModal() == 1)
				{
					// The bridge returned by commit is the one added to the manager.
					ControlBridge finalTmpBridge = pnl.commit(tmpBridge);
					pyMod.getTaskManager().exec(() -> {
						try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("New Control")))
						{
							AddTask.add(undo, getManager(), new ControlBridge[] {finalTmpBridge});
						}
					});
					// Goes through the overridden setSelectedItem, so a ControlBridge is selected
					// normally.
					setSelectedItem(tmpBridge);
				}
			}
		}

		@Override
		protected Collection<?> getObjList()
		{
			Collection<?> defList = getDefaultList();
			// The extra capacity of 3 covers the three fixed entries placed ahead of the manager's
			// list.
			List<Object> list = new ArrayList<>(defList.size()+3);
			list.add(NEW_ENTRY);
			list.add(new JSeparator());
			list.add(NULL_ENTRY);
			list.addAll(defList);
			return list;
		}
		
		public void regen()
		{
			updateList();
		}
	}

	private void updateFromSelection()
	{
		String msg = "";
		
		ControlBridge ctrl = (ControlBridge)d_cb.getSelectedItem();
		
		if (ctrl != null && ctrl != NULL_ENTRY)
		{
			// The description is built from the control's input pin and worded for the current
			// sink type.
			ControlDesc desc = new ControlDesc(false, false);
			desc.load(ctrl.getInputPin());
			msg = desc.formatMessage(d_sinkType);
		}
		
		String dispMsg = msg;
		
		// Long text is cut, so a 40-character message becomes its first 29 characters plus "...",
		// 32 in all.
		if (dispMsg.length() > 30)
		{
			dispMsg = dispMsg.substring(0, 29);
			dispMsg = dispMsg.concat("...");
		}
		
		// The anchor makes the label look like a link. The tooltip shows the full text, or nothing
		// if the message is blank.
		d_descLbl.setText("<html><a href=\"BLAH\">" + dispMsg + "</a></html>");
		String tt = (msg.trim().length() > 0) ? "<html>" + msg + "</html>" : null;
		d_descLbl.setToolTipText(tt);
		
		updateEnabled();
	}
	
	private void updateEnabled()
	{
		// The label is enabled only when the combo is enabled and a real control, not null or the
		// sentinel, is selected.
		d_descLbl.setEnabled(d_cb.isEnabled() 
			&& (d_cb.getSelectedItem() != NULL_ENTRY) && d_cb.getSelectedItem() != null);
	}
	
	public void setEnabled(boolean enabled)
	{
		d_lbl.setEnabled(enabled);
		d_cb.setEnabled(enabled);
		
		// Disabling resets a concrete selection to NULL_ENTRY but leaves a mixed (null) selection
		// alone.
		if (!enabled && d_cb.getSelectedItem() != null)
			d_cb.setSelectedItem(NULL_ENTRY);
		
		updateEnabled();
	}
	
	public boolean isEnabled()
	{
		return d_lbl.isEnabled() || d_cb.isEnabled() || d_descLbl.isEnabled();
	}	
	
	public void selectAlwaysOn()
	{
		d_cb.setSelectedItem(NULL_ENTRY);
	}
	
	public boolean validateData(Component parent, Collection<?> objs, boolean showWarn, boolean allowModify)
	{
		// A null object collection is treated as valid.
		if (objs == null)
			return true;
		
		Collection<ISignalSink> ssinks = objs.stream()
			.filter(obj -> obj instanceof ISignalSink)
			.map(o -> (ISignalSink) o)
			.collect(Collectors.toList());
		
		ControlBridge ctrl = d_cb.getSelectedItem();

		// A mixed selection has no control to check, so it passes.
		if (ctrl == null)
			return true;
		
		// The check fails if connecting any of the signal sinks to the selected control would
		// create a cycle.
		boolean containsCycle = ssinks.stream()
			.anyMatch(sink -> SignalsUtil.containsCycle(sink, ctrl));
		
		if (containsCycle)
		{
			if (showWarn)
				guiDialog.showInvalidEntryMessage(parent, String.format(Intl.intl("The device cannot be controlled by the control %s because it creates a cyclic definition."), ctrl.getName()));
			return false; 
		}

		return true;
	}
	
	public boolean save(Collection<OneLogicInPin> pins)
	{
		ControlBridge ctrl = (ControlBridge)d_cb.getSelectedItem();
		
		// With a mixed selection, false is returned and the pins are left untouched.
		if (ctrl == null)
			return false;
		
		for (OneLogicInPin inPin : pins)
		{
			// Every pin is cleared first. With NULL_ENTRY they stay disconnected, otherwise each
			// is wired to the control's first output pin.
			inPin.disconnectAll();
			
			if (ctrl != NULL_ENTRY)
				inPin.connect((IOutPin) ctrl.getOutputPins().get(0));
		}
		
		return true;
	}
	
	public ControlBridge getActivationObject()
	{
		return d_cb.getSelectedItem();
	}
	
	public boolean shouldSave()
	{
		return d_cb.getSelectedItem() != NULL_ENTRY;
	}

	/**
	 * Initialize this panel from a collection of {@link OneLogicInPin} objects
	 * 
	 * @param pins a collection of address input pins
	 */
	public void load(Collection<OneLogicInPin> pins)
	{
		// An empty collection shows the mixed state.
		if (pins.isEmpty())
		{
			d_cb.setSelectedItem(null);
		}
		else
		{
			Iterator<? extends OneLogicInPin> pinit = pins.iterator();
			IInPin pin = pinit.next();
			// If any pin is not equal to the first one, the mixed state is shown and the method
			// returns.
			while (pinit.hasNext())
			{
				if (!pinit.next().equals(pin))
				{
					d_cb.setSelectedItem(null);
					return;
				}
			}
			
			// The first connected source is selected, and a pin with no source maps to NULL_ENTRY.
			Set<ISignalSource> srcs = pin.getConnectedSources();
			if (!srcs.isEmpty())
			{
				ISignalSource src = srcs.iterator().next();
				assert src instanceof ControlBridge;
				d_cb.setSelectedItem(src);
			}
			else
			{
				d_cb.setSelectedItem(NULL_ENTRY);
			}
		}
	}
	
	public void load(Property<ControlBridge> prop)
	{
		// A non-uniform property maps to null, and a uniform null value maps to NULL_ENTRY.
		if (!prop.isUniform())
		{
			d_cb.setSelectedItem(null);
		}
		else
		{
			if (prop.get() == null)
			{
				d_cb.setSelectedItem(NULL_ENTRY);
			}
			else
			{
				d_cb.setSelectedItem(prop.get());
			}
		}
	}
	
	public Property<ControlBridge> save()
	{
		ControlBridge ctrl = (ControlBridge)d_cb.getSelectedItem();
		
		// Reverses load: null gives non-uniform, the sentinel gives Property.of(null), and
		// anything else is wrapped.
		if (ctrl == null)
			return Property.nonUniform();
		
		if (ctrl == NULL_ENTRY)
			return Property.of(null);
		
		return Property.of(ctrl);
	}
	
	public static final Composite.IObjectProp<OneLogicInPin, ControlBridge> CTRL_PROP 
	= new Composite.AObjectProp<OneLogicInPin, ControlBridge>(OneLogicInPin.class)
	{
		@Override public Object get(OneLogicInPin obj) 
		{
			Set<ISignalSource> sources = obj.getConnectedSources();
			// Returns the first connected source that is a ControlBridge, or null if there is
			// none.
			return sources.stream().filter(src -> src instanceof ControlBridge).findFirst().orElse(null);
		}

		@Override public void set(OneLogicInPin obj, ControlBridge prop) 
		{
			// Replaces every connection. A null control leaves the pin unconnected.
			obj.disconnectAll();
			if (prop != null)
				obj.connect((IOutPin)prop.getOutputPins().get(0));
		}
	};

	public static <T extends ISignalSink> Composite.IObjectProp<T, ControlBridge> getControlProp(Class<T> type)
	{
		return new Composite.AObjectProp<T, ControlBridge>(type)
		{
			@Override public Object get(T obj) 
			{
				Set<ISignalSource> sources = obj.getInputPin().getConnectedSources();
				return sources.stream()
					.filter(src -> src instanceof ControlBridge)
					.findFirst()
					.orElse(null);
			}
		
			@Override public void set(T obj, ControlBridge prop) 
			{
				boolean modified = true;
				
				// Clearing with null counts as a change only if the pin had connections, so
				// clearing an empty pin fires no changedEvt. Connecting a control always counts.
				if (prop == null)
					modified = !obj.getInputPin().getConnections().isEmpty();
				
				obj.getInputPin().disconnectAll();
				if (prop != null)
					obj.getInputPin().connect((IOutPin)prop.getOutputPins().get(0));
				
				// The change event is fired only for objects that are also IPyroObject.
				if (modified && obj instanceof IPyroObject)
					obj.changedEvt();
			}
		};
	}
}

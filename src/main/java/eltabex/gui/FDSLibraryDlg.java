/*
 * Dialog for moving FDS objects of one category at a time between the open model and a library
 * model read from an FDS file. A static registry maps each object class to a retriever that gives
 * the category label, finds that category's container in a given model and may filter its members.
 * The combo box lists these retrievers sorted by label, and each list refresh flattens the
 * selected container of the open model or the library model. Loading a library parses the file
 * into a fresh model held in d_libModel. Copy and delete act on it and mark it unsaved, and saving
 * writes every registered category, not just the one shown.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class FDSLibraryDlg extends ALibraryDlg<IPyroObject> {
	private static final long serialVersionUID= 6394989489998116704L;
	/**
	 * Registry keyed by each retriever's getType, filled once in the static block below; because
	 * it is a HashMap put, a second retriever for the same class would replace the first.
	 */
	private static final Map<Class<? extends IPyroObject>,IMgrRetriever<? extends IPyroObject>> s_retrievers= new HashMap<>();

	static {
		registerRetriever(new AMgrRetriever<Material>(	Intl.intl("Materials"),Material.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getMaterialMgr();}
		});
		// Surfaces that report themselves as predefined are kept out of the Surfaces category, so
		// they are neither listed nor collected for export by getObjects.
		Predicate<Surface> surfFilter= new Predicate<Surface>() {
			@Override
			public boolean test(Surface o) {return !o.isPredefined();}
		};
		registerRetriever(new AMgrRetriever<Surface>(Intl.intl("Surfaces"),Surface.class,surfFilter) {
			@Override
			public Composite getManager(PyroMod model) {return model.getSurfaceMgr();}
		});
		registerRetriever(new AMgrRetriever<Reaction>(Intl.intl("Gas-phase Reactions"),Reaction.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getReactions();}
		});
		registerRetriever(new AMgrRetriever<SmokeLinkModel>(Intl.intl("Smoke Detector Models"),SmokeLinkModel.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getSmokeLinkModels();}
		});
		registerRetriever(new AMgrRetriever<HeatLinkModel>(Intl.intl("Heat Detector Models"),HeatLinkModel.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getHeatLinkModels();}
		});
		registerRetriever(new AMgrRetriever<SprinklerLinkModel>(Intl.intl("Sprinkler Link Models"),SprinklerLinkModel.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getSprinklerLinkModels();}
		});
		registerRetriever(new AMgrRetriever<SprayModel>(Intl.intl("Spray Models"),SprayModel.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getSprayModels();}
		});
		registerRetriever(new AMgrRetriever<Particle>(Intl.intl("Particles"),Particle.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getPartList();}
		});
		registerRetriever(new AMgrRetriever<ExSpec>(Intl.intl("Species"),ExSpec.class) {
			@Override
			public Composite getManager(PyroMod model) {return model.getExSpecList();}
		});
	}
	/**
	 * One library category: a display label, how to reach its container in a model, the element
	 * class to flatten by, and an optional filter; a null filter means getObjects keeps every
	 * object of the type.
	 */
	public static interface IMgrRetriever<T extends IPyroObject> {
		String getDescription();
		Composite<T> getManager(PyroMod model);
		Class<T> getType();
		Predicate<T> getFilter();
	}
	/**
	 * Stores label, type and filter so each anonymous subclass only has to supply getManager; the
	 * two-argument constructor leaves the filter null.
	 */
	public static abstract class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T> {
		private final Class<T> d_type;
		private final String d_desc;
		private final Predicate<T> d_filter;

		public AMgrRetriever(String desc, Class<T> type) {this(desc,type,null);}
		public AMgrRetriever(String desc, Class<T> type, Predicate<T> filter) {
			d_desc= desc;
			d_filter= filter;
			d_type= type;
		}
		@Override
		public String getDescription() {return d_desc;}
		@Override
		public Class<T> getType() {return d_type;}
		@Override
		public Predicate<T> getFilter() {return d_filter;}
	}
	private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> retriever) {s_retrievers.put(retriever.getType(), retriever);}

	private final PyroMod d_domain;
	private final guiComboBox<IMgrRetriever<? extends IPyroObject>> d_libCB;
	/**
	 * Model holding the loaded library's objects; replaced by a new model on each deserialize or
	 * resetLibModel.
	 */
	private PyroMod d_libModel= null;
	private final String d_predefinedLibInstallPath;
	private final String d_predefinedLibAppDataPath;
	private static final String d_libExt= "fds";

	/**
	 * defLibType picks the category shown first; when it is null the first category in label order
	 * is selected instead.
	 */
	public FDSLibraryDlg(JFrame owner,EltaBex app,Class<? extends IPyroObject> defLibType) {
		super(owner,app,Intl.intl("EltaBex Libraries"),d_libExt);

		d_domain= app.getMediator();
		d_predefinedLibInstallPath= new File(app.getInstallDir()).getPath();
		d_predefinedLibAppDataPath= new File(app.getAppDataDir()).getPath();

		// Turn off default behavior when the close button is pressed
		// This allows us to override the closing functionality
		WindowListener[] listeners= this.getWindowListeners();
		for(int i=0;i < listeners.length;i++)
			this.removeWindowListener(listeners[i]);
		// With every earlier listener removed, a close click only runs CloseListener.
		addWindowListener(new CloseListener());

		d_libCB= new guiComboBox<>();
		d_libCB.setRenderer(new RetrieverRenderer());
		// Any category change reloads both the model list and the library list for the new
		// category.
		d_libCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {updateLibSelection();}
		});

		guiPanel mainPanel= getDialogPane();

		GridBagUtil.add(mainPanel,new guiLabel(Intl.intl("Category:")),0,0,1,1,0,0,6,6,0,0,0,17);
		GridBagUtil.add(mainPanel,d_libCB,1,0,1,1,0,0,6,0,0,0,0,17);
		GridBagUtil.add(mainPanel,new JSeparator(JSeparator.HORIZONTAL),0,1,10,1,0,0,6,0,2,1,0,17);

		init(PyroPrefs.PREF_LASTLIBRARY,PyroPrefs.LastFDSDatabaseDirProp,IPyroObject.class);

		// Orders the categories by their localized labels, so the combo box order follows the
		// translated text rather than registration order.
		Collection<IMgrRetriever<? extends IPyroObject>> retrievers= theUtil.sort(new ANameSorter<IMgrRetriever<? extends IPyroObject>>() {
			@Override
			protected String getName(IMgrRetriever<? extends IPyroObject> o) {return o.getDescription();}
		},s_retrievers.values());
		d_libCB.setItems(retrievers);
		if (defLibType != null)
			d_libCB.setSelectedItem(s_retrievers.get(defLibType));
		else
			d_libCB.setSelectedIndex(0);
		// Called directly so both lists are filled even when setting the selection raised no item
		// event, for example when the chosen entry was already selected.
		updateLibSelection();
	}

	/** Reloads the model and library lists with the objects of the selected category. */
	private void updateLibSelection() {
		loadList(getObjects(d_domain,d_libCB.getSelectedItem()),d_modelObjs,IPyroObject.class);
		loadList(getObjects(d_libModel,d_libCB.getSelectedItem()),d_libObjs,IPyroObject.class);
	}

	/**
	 * Container of the currently selected category inside the given model; used by
	 * preserveSelection to test whether objects still exist there.
	 */
	private Composite getManager(PyroMod model) {
		return d_libCB.getSelectedItem().getManager(model);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Inner class definitions
	///////////////////////////////////////////////////////////////////////////////

	/** Event handler when the dialog is closed */
	private class CloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			// Only records a status code in the base class field; nothing here disposes or hides
			// the window.
			d_status= 8;
		}
	}

	@Override
	protected List<IPyroObject> deserialize(String filename,boolean showWarnings) {
		File file= new File(filename);
		try {
			d_libModel= new PyroMod();
			FDSParser parser= FDS.newParser(6);
			FDSParseResult result= parser.parseFile(file.getAbsolutePath(),d_libModel);
			if (showWarnings)
				result.warningReport.showWarnings(this.getParent(),false);
			setUnsaved(true);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return getLibModel();
	}
	@Override
	protected File serialize(List<IPyroObject> objects,boolean prompt) {
		Collection<IPyroObject> toExport= new ArrayList<>();
		for(IMgrRetriever retriever : s_retrievers.values())
			toExport.addAll(getObjects(d_libModel,retriever));

		File f= new File(d_currentLib);
		if (!f.exists() || prompt)
			f= Actions.exportToFile(this,new File(String.format("%s.%s",FilenameManager.splitFilename(d_currentLib)[0],d_libExt)),
					                d_libModel,toExport,PyroPrefs.LastFDSDatabaseDirProp.key.toString());
		else
			f= writeLibrary(f,toExport);
		return f;
	}

	/** Writes the library file again in place (Save of a library that has a file); null if it fails. */
	private File writeLibrary(File f,Collection<IPyroObject> objs) {
		try {
			// The renderer is cast to FDS6Renderer to call renderText; the written text is closed
			// with a "&TAIL /" record and a platform line separator. Only IOException is caught
			// here, and then null is returned.
			String text= ((FDS6Renderer)FDS.newRenderer(d_libModel,EltaBex.getApp().getFDSRenderProps(),FDSRenderer.RENDER_ORIGIN.DEFAULT)).renderText(objs,true);
			Files.writeString(f.toPath(),text + "&TAIL /" + System.lineSeparator());
			return f;
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void loadFromLibrary() {
		d_app.beginWaitCursor();

		// Copies the library list's selection into the open model; this does not change the
		// library, so it is not marked unsaved.
		doCopyListSelection(d_libObjs,d_modelObjs,d_libModel,d_domain);

		d_app.endWaitCursor();
	}

	@Override
	protected void saveToLibrary() {
		d_app.beginWaitCursor();

		// doCopyListSelection returns true both for an empty selection and for a finished
		// transfer, and false only when the transfer throws.
		boolean changed= doCopyListSelection(d_modelObjs,d_libObjs,d_domain,d_libModel);
		if (changed)
			setUnsaved(true);

		d_app.endWaitCursor();
	}
	@Override
	protected void deleteModObjs() {doDeleteObjs(d_modelObjs,d_domain);}
	@Override
	protected void deleteLibObjs() {if (!doDeleteObjs(d_libObjs,d_libModel).isEmpty()) setUnsaved(true);}
	/**
	 * Runs the prepared delete through the model's task manager inside a named undo session. It
	 * then reloads the list for the current category and reselects those selected objects the
	 * container still holds. A null operation from prepareDeleteTask means nothing is run and the
	 * list is left as it was.
	 */
	private List<IPyroObject> doDeleteObjs(JList<IPyroObject> jlist,PyroMod domain) {
		List<IPyroObject> objs= jlist.getSelectedValuesList();
		if (objs.isEmpty())
			return objs;

		IActionOp runner= Actions.prepareDeleteTask(domain,objs);
		if (runner == null)
			return objs;

		Task t= () -> {
			// try-with-resources closes the undo session even when the delete operation throws.
			try (UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession undo= domain.undoStack().begin(Intl.intl("Delete Objects"))) {
				runner.accept(undo);
			}
		};
		domain.getTaskManager().exec(t);
		loadList(getObjects(domain,d_libCB.getSelectedItem()),jlist,IPyroObject.class);
		preserveSelection(objs,jlist,getManager(domain));
		
		return objs;
	}

	/**
	 * Clears the selection and reselects, by position in the list, each given object that the
	 * container still holds somewhere in its tree.
	 */
	private void preserveSelection(Collection<? extends IPyroObject> lastSelectedObjs,JList<IPyroObject> jlist,Composite<? extends IPyroObject> mgr) {
		List<Integer> selIxes= new ArrayList<>();
		jlist.clearSelection();
		for(IPyroObject lastSelected : lastSelectedObjs) {
			if (mgr.containsDeep(lastSelected))
				selIxes.add(indexOf(jlist,lastSelected));
		}
		jlist.setSelectedIndices(theUtil.toIntArray(selIxes));
	}
	/**
	 * Compares by identity, not equals, so only the very same object instance matches; returns -1
	 * when it is not in the list.
	 */
	private int indexOf(JList<IPyroObject> jlist,IPyroObject obj) {
		for(int i= 0;i < jlist.getModel().getSize();i++)
			if (jlist.getModel().getElementAt(i) == obj)
				return i;
		return -1;
	}
	/**
	 * Flattens the container to objects of the retriever's type, applying its filter when one is
	 * set, and returns them sorted by Util.sort.
	 */
	private static <T extends IPyroObject> Collection<T> getObjects(PyroMod domain,IMgrRetriever<T> retriever) {
		Composite<T> mgr= retriever.getManager(domain);
		Predicate<T> filter= retriever.getFilter();
		Collection<T> objs= filter != null ? mgr.flatten(retriever.getType(),filter) : mgr.flatten(retriever.getType());
		return Util.sort(objs);
	}

	private Set<? extends IPyroObject> getListContents(JList<IPyroObject> list) {
		// An identity-based linked set keeps list order and treats two distinct objects as
		// separate entries even if they are equal.
		Set<IPyroObject> objs= new LinkedIdentityHashSet<>();
		ListModel model= list.getModel();
		for(int i= 0;i < model.getSize();i++)
			objs.add((IPyroObject)model.getElementAt(i));
		return objs;
	}

	/** Copies the selected objects of one list into the other container and selects the newly added entries.
	 */
	public boolean doCopyListSelection(JList<IPyroObject> jlistBeingCopied,JList<IPyroObject> jlistCopiedTo,PyroMod containerBeingCopied,PyroMod containerCopiedTo) {
		// Snapshot taken before the transfer so that the entries added by it can be found
		// afterwards by difference.
		Set<? extends IPyroObject> oldListVals= getListContents(jlistCopiedTo);
		List<IPyroObject> objsToCopy= jlistBeingCopied.getSelectedValuesList();
		if (objsToCopy.isEmpty())
			return true;

		try {
			// On an IOException the destination list is not reloaded and false is returned.
			Actions.doTransfer(containerBeingCopied,containerCopiedTo,objsToCopy);
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}

		loadList(getObjects(containerCopiedTo,d_libCB.getSelectedItem()),jlistCopiedTo,IPyroObject.class);

		Set<? extends IPyroObject> newListVals= getListContents(jlistCopiedTo);
		// What is left are the entries that were not in the destination list before the copy; they
		// become its selection.
		newListVals.removeAll(oldListVals);
		preserveSelection(newListVals,jlistCopiedTo,getManager(containerCopiedTo));
		return true;
	}

	private class RetrieverRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID= -4364493595770278351L;

		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
			super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
			// Combo entries are retrievers, so the cell shows the category label instead of the
			// object's toString.
			IMgrRetriever obj= (IMgrRetriever)value;
			setText(obj.getDescription());
			return this;
		}
	}

	@Override
	protected void decorateCells(ManagerRenderer r,JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
		IPyroObject obj= (IPyroObject)value;
		// List cells show Util.getName of the object rather than its toString.
		r.setText(Util.getName(obj));
	}

	@Override
	protected List<IPyroObject> getLibModel() {
		ArrayList<IPyroObject> objs= new ArrayList<>();
		if (d_libCB.getSelectedItem() != null)
			objs.addAll(getObjects(d_libModel,d_libCB.getSelectedItem()));
		return objs;
	}

	@Override
	protected void resetLibModel() {d_libModel= new PyroMod();}

	@Override
	protected PyroMod getDomain() {return d_domain;}

	@Override
	protected FileChooser.ExtensionFilter[] getFileFilter() {return new FileChooser.ExtensionFilter[] {FileFilters.EXT_FILTER_FDS6_DATABASE};}

	@Override
	protected String getPredefinedPath() {return d_predefinedLibInstallPath;}
	@Override
	protected String getAppDataPath() {return d_predefinedLibAppDataPath;}
}

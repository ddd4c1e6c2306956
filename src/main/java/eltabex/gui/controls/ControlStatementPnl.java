/*
 * Edits the input side of one logic-control sink through a read-only HTML sentence whose
 * hyperlinks open small picker windows, with two alternative editors shown beside it: free-form
 * FDS records and a ramp activation panel. load fills the shared ControlDesc, the custom text and
 * the ramp panel from an input pin. Each picker callback writes into d_desc and then calls
 * changed(), which re-renders the sentence, runs the registered update action and marks the panel
 * modified. save returns the output pin taken from the description, the ramp panel or the parsed
 * custom records. load sets the self-reference filters that the sink and source pickers apply, so
 * it has to run before those pickers open.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.Util;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.SignalsUtil;
import eltabex.gui.CustomFDSPanel;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.StringPrintWriter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Input mode 3 (custom FDS records) and mode 4 (ramp activation) each have their own sub-panel;
 * setData shows at most one of them and hides both for other modes.
 */
public class ControlStatementPnl extends guiPanel
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Owning panel. It supplies the control-bridge sink helpers and the parent editor's pin lists,
    * and it receives the sink type picked in selectSinks.
    */
   private final LogicControlPnl d_ctrlPnl;
   /**
    * Local flag, ORed with the superclass flag in isModified so that changes made through the
    * hyperlink pickers count as modifications.
    */
   private boolean d_modified = false;
   /**
    * Shows the HTML produced by ControlDesc.formatMessage; each link's description is an id that
    * hyperlinkSelected dispatches on.
    */
   private final JEditorPane d_editor;
   private final guiCheckBox d_customForceWrite;
   private final JTextArea d_customEditor;
   private final JScrollPane d_customSP;
   private final RampActivationPanel d_rampPnl;
   private final guiCheckBox d_linkWithModelCB;
   private final guiPanel d_customPnl;
   /**
    * Kept in a field so load can detach it while it writes a ManualCtrl's text, and reattach it
    * afterwards.
    */
   private final DocumentListener d_customListener;
   private final ControlDesc d_desc;
   /**
    * Passed to description validation and message formatting, and forwarded to the ramp panel by
    * setSinkType.
    */
   private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
   /**
    * This filter and the one below stay null until loadSelfReferenceFilter runs from load.
    */
   private Predicate<ISignalSink> d_selfReferenceSinkFilter;
   private Predicate<ILogicOutPin> d_selfReferenceSourcePinFilter;
   /**
    * No-op default; addOnSourceSelectUpdater replaces it, and changed() runs it on every edit.
    */
   private Runnable d_onSourceUpdateAction = ()->
   {
   };
   
   public ControlStatementPnl(final LogicControlPnl ctrlPnl, boolean displaySinks)
   {
      super(new GridBagLayout());
            
      d_ctrlPnl = ctrlPnl;
                  
      d_desc = new ControlDesc(true, displaySinks);
      
      d_editor = new JEditorPane("text/html", "");
      d_editor.addHyperlinkListener(e -> hyperlinkSelected(e));
      d_editor.setEditable(false);
      // A caret whose paint draws nothing, so the read-only pane never shows a text cursor.
      d_editor.setCaret(new DefaultCaret()
      {
         private static final long serialVersionUID = 1L;

         @Override
         public void paint(Graphics g) { }
      });
      JScrollPane sp = new JScrollPane(d_editor);
      
      d_linkWithModelCB = new guiCheckBox("<html>" + Intl.intl("Synchronize entered controls with model<br>(EltaBex may slightly alter the controls).") + "</html>");

      d_customPnl = new guiPanel(new GridBagLayout());
      guiLabel customLbl = new guiLabel(Intl.intl("Enter FDS CTRL Records:"));
      d_customForceWrite = new guiCheckBox(CustomFDSPanel.FORCE_WRITE_LABEl);
      d_customEditor = new JTextArea();
      d_customEditor.setEditable(true);
      d_customEditor.setFont(d_editor.getFont());
      d_customSP = new JScrollPane(d_customEditor);
      // Rows 0 to 3 of the custom panel: link checkbox, force-write checkbox, label, then the text
      // area, which is the only row with vertical weight.
      GridBagUtil.add(d_customPnl, d_linkWithModelCB, 0, 0, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(d_customPnl, d_customForceWrite, 0, 1, 1, 1, 6, 0, 0, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(d_customPnl, customLbl, 0, 2, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(d_customPnl, d_customSP, 0, 3, 1, 1, 6, 0, 6, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER);
      
      d_rampPnl = new RampActivationPanel();
      // Vertical weights of .75, .25 and .75 give the custom and ramp panels most of the height.
      // Only one of the two is visible at a time, so the message pane effectively gets a quarter.
      GridBagUtil.add(this, d_customPnl, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, .75, GridBagConstraints.CENTER);      
      GridBagUtil.add(this, sp, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1.0, .25, GridBagConstraints.CENTER);
      GridBagUtil.add(this, d_rampPnl, 0, 2, 1, 1, 6, 0, 0, 0, 1, 1.0, .75, GridBagConstraints.CENTER);
      sp.setPreferredSize(new Dimension(350, 150));
      d_customSP.setPreferredSize(new Dimension(350, 150));
      d_rampPnl.setPreferredSize(new Dimension(350, 250));
      
      // changedUpdate reports only attribute changes, which do not alter the text, so only
      // insertions and removals trigger a re-scan of the CTRL names.
      d_customListener = new DocumentListener()
      {
         @Override
         public void changedUpdate(DocumentEvent e) { }
         @Override
         public void insertUpdate(DocumentEvent e) { changed(); }
         @Override
         public void removeUpdate(DocumentEvent e) { changed(); }

         private void changed()
         {
            // Dropping the cache forces getCustomCtrlNames to re-parse the current text.
            d_customCtrlNames = null;
            List<String> names = getCustomCtrlNames();
            if (d_desc.d_customCtrlName != null)
            {
               //still valid?
               int search = theUtil.binarySearch(names, d_desc.d_customCtrlName, newNameComparator());
               if (search < 0)
               {
                  d_desc.setCustomCtrlName(null);
                  ControlStatementPnl.this.changed();
               }
            }
            // With no valid choice left, the first name in sorted order becomes the chosen CTRL.
            // Typing a single top-level CTRL therefore selects it without further clicks.
            if (d_desc.d_customCtrlName == null && names.size() > 0)
            {
               d_desc.setCustomCtrlName(names.iterator().next());  //is now sorted
               ControlStatementPnl.this.changed();
            }
            // Runs on every edit, so one keystroke can call changed() up to three times; each call
            // re-renders the message and marks the panel modified.
            ControlStatementPnl.this.changed();
         }
      };
      d_customEditor.getDocument().addDocumentListener(d_customListener);
   }
   
   public ControlDesc getDescription() { return d_desc; }
   
   /**
    * Case-insensitive ordering shared by the name search in the document listener. It matches the
    * TreeSet ordering in getCustomCtrlNames.
    */
   private static Comparator<String> newNameComparator() { return (o1, o2) -> o1.compareToIgnoreCase(o2);  }
   
   /**
    * Accepts CTRL, RAMP and TABL records, and DEVC records only when QUANTITY equals the TIME
    * quantity's FDS name. parseManualControl uses it to reject input, and load uses it to filter
    * rendered output.
    */
   private static boolean isValidCustomRec(FDSRecord rec)
   {
      //really the most we should render.. everything else
      //is extraneous
      return rec.getType().equals("CTRL") ||
         rec.getType().equals("RAMP") ||
         rec.getType().equals("TABL") ||
         (rec.getType().equals("DEVC") 
            && Quantity.TIME.fdsName.equals(rec.getString("QUANTITY")));
   }
   
   /**
    * Copies every warning into a report that shows only the line and the warning text, then blocks
    * on a modal dialog until it is closed.
    */
   private void showSimplifiedWarnings(FDSWarningReport fullReport)
   {
      //only the line and the warning text are displayed
      WarningReport<FDSParseWarning> simpleWarnings = new WarningReport<>(FDSParseWarning.class,
         new int[] { 2, 0 }, new String[] { Intl.intl("Line"), Intl.intl("Warning") }, 2);
      for (FDSParseWarning warning : fullReport.getWarnings())
         simpleWarnings.addWarning(warning);
      WarningDlg dlg = WarningDlg.create(this, Intl.intl("FDS Warnings"),
         Intl.intl("The following table lists some problems reading the FDS controls."), simpleWarnings);
      dlg.doModal();
   }
   
   /**
    * Returns the output pin for the chosen custom CTRL, or null. Unlinked mode wraps the raw text
    * in a ManualCtrl without parsing it. Linked mode parses the text into objects and returns the
    * source wired to the chosen control bridge. showWarn only decides whether failures are
    * reported in dialogs; the return value is the same either way.
    */
   private IOutPin parseManualControl(boolean showWarn)
   {
      //only applies to the custom records input (3)
      if (d_desc.d_input != 3)
         return null;
      
      //need to grab and determine the single control to use
      if (d_desc.d_customCtrlName == null)
      {
         if (showWarn)
            JOptionPane.showMessageDialog(this, Intl.intl("At least one CTRL record with a valid ID must be specified."),
               Intl.intl("No CTRL Found"), JOptionPane.ERROR_MESSAGE);
         return null;
      }
      // Unlinked: the text is kept verbatim, and the new ManualCtrl's first output pin stands for
      // the control.
      if (!d_linkWithModelCB.isSelected())
      {
         ManualCtrl ctrl = new ManualCtrl(d_customEditor.getText(), d_desc.d_customCtrlName);
         return ctrl.getOutputPins().get(0);
      }
      
      try
      {
         //need to generate, parse and inspect
         FDSWarningReport warnings = new FDSWarningReport();
         
         // Warnings from the grammar are shown but do not stop the parse. Only a thrown exception
         // or an invalid record type ends it.
         List<FDSParseRecord> recs = getCustomRecords(warnings);
         if (showWarn)
         {
            if (!warnings.isEmpty())
               showSimplifiedWarnings(warnings);
         }
         // A single record that fails isValidCustomRec rejects the whole text.
         for (FDSParseRecord rec : recs)
         {
            if (!isValidCustomRec(rec))
            {
               if (showWarn)
                  JOptionPane.showMessageDialog(this,
                     Intl.intl("Only enter records of type CTRL and RAMP.  You may additionally specify\n"
                              + "DEVC records if the QUANTITY is \"TIME\"."),
                     Intl.intl("Invalid Custom Records"), JOptionPane.ERROR_MESSAGE);
               return null;
            }
         }

         //now parse
         FDS6Parser parser = new FDS6Parser();
         // Parsed objects go into a fresh PyroMod, while the application model is passed
         // separately as the last argument.
         PyroMod tempMod = new PyroMod();
         FDSParseResult result = parser.parseRecords(recs, tempMod, EltaBex.getApp().getMediator());
         if (showWarn)
         {
            if (!result.warningReport.isEmpty())
               showSimplifiedWarnings(result.warningReport);
         }
         
         ControlBridge ctrlFound = null;
         // Takes the first ControlBridge whose name matches exactly, so this lookup is
         // case-sensitive even though the candidate list collapses case.
         for (ControlBridge ctrl : theUtil.filter(result.extractedObjs, ControlBridge.class))
         {
            if (ctrl.getName().equals(d_desc.d_customCtrlName))
            {
               ctrlFound = ctrl;
               break;
            }
         }
         
         // A bridge with no connected source is treated the same as a missing one, because there
         // would be no pin to return.
         if (ctrlFound == null || ctrlFound.getInputPin().getConnections().isEmpty())
         {
            //not good... didn't find the chosen control
            if (showWarn)
               JOptionPane.showMessageDialog(this,
                  String.format(Intl.intl("The specified CTRL, \"%s\", is invalid."), d_desc.d_customCtrlName),
                  Intl.intl("Specified CTRL Invalid"), JOptionPane.ERROR_MESSAGE);
            return null;
         }
         // Only the first connection is used; the cast narrows the connection to the output-pin
         // type that callers expect.
         return (IOutPin)ctrlFound.getInputPin().getConnections().iterator().next();
      }
      catch (Exception exc)
      {
         //stop validation
         if (showWarn)
            JOptionPane.showMessageDialog(this, exc.getMessage(), Intl.intl("FDS Format Error"), JOptionPane.ERROR_MESSAGE);
         return null;
      }
   }
   
   /**
    * Checks run in order: superclass, then description, then custom records. The pin parsed for
    * mode 3 is discarded; only the fact that it is non-null matters here.
    */
   @Override
   public boolean validateData(boolean showWarn, boolean allowModify)
   {
      if (!super.validateData(showWarn, allowModify))
         return false;
      if (!d_desc.validateData(this, d_sinkType, showWarn, allowModify))
         return false;
      if (d_desc.d_input == 3)
      {
         IOutPin pin = parseManualControl(showWarn);
         return pin != null;
      }
      return true;
   }
   
   /**
    * Keeps the ramp panel's sink type in step with this panel's.
    */
   public void setSinkType(ControlDesc.SinkType sinkType)
   {
      d_sinkType = sinkType;
      d_rampPnl.setSinkType(sinkType);
   }
   
   /**
    * The sink filter hides anything equivalent to the current sink. When that sink is also a
    * source, the pin filter hides its first output pin by identity; otherwise every pin passes.
    */
   private void loadSelfReferenceFilter(ISignalSink currBridge)
   {
      //if this is a bridge, we can't reference ourselves.
      d_selfReferenceSinkFilter = compObj -> !compObj.isEquiv(currBridge);
      
      //the same stuff if we are a logic bridge, but if we're a controltimeop bridge
      //or manualctrl bridge, we have to filter at the source level
      if (!(currBridge instanceof ISignalSource))
         d_selfReferenceSourcePinFilter = Predicates.alwaysTrue();
      else
         d_selfReferenceSourcePinFilter = compPin -> compPin != ((ISignalSource)currBridge).getOutputPins().iterator().next(); 
   }
   
   /**
    * Order matters: the filters and the description load first, then the ramp panel for mode 4,
    * then the custom editor, which is rebuilt from the pin's connections whatever the mode.
    */
   public void load(IInPin inPin, boolean forceWrite)
   {
      d_customForceWrite.setSelected(forceWrite);
      loadSelfReferenceFilter(inPin.getAttachedSink());
      
      d_desc.load(inPin);
      // Mode 4 expects exactly one CustomCtrl source with one input connection; the asserts check
      // this only when assertions are enabled.
      if (d_desc.d_input == 4)
      {
         //only one connection allowed when this is syncd
         assert (inPin.getConnections().size() == 1);
         ISignalSource src = inPin.getConnectedSources().iterator().next();
         assert (src instanceof CustomCtrl);
         CustomCtrl ctrl = (CustomCtrl)src;
         assert (ctrl.getInputPin().getConnections().size() == 1);
         d_rampPnl.load(ctrl, false);
      }
      
      // With exactly one source, a ManualCtrl keeps its own text in unlinked mode, and any other
      // source is rendered to FDS text in linked mode.
      if (inPin.getConnections().size() == 1)
      {
         ISignalSource src = inPin.getConnectedSources().iterator().next();
         if (src instanceof ManualCtrl)
         {
            d_linkWithModelCB.setSelected(false);
            ManualCtrl ctrl = (ManualCtrl)src;
            d_desc.setCustomCtrlName(ctrl.getName());
            // The listener is detached so that setting the text neither marks the panel modified
            // nor replaces the name chosen on the line above.
            d_customEditor.getDocument().removeDocumentListener(d_customListener);
            d_customEditor.setText(ctrl.getFDSText());
            d_customEditor.getDocument().addDocumentListener(d_customListener);
         }
         else
         {
            // Linked mode renders the attached sink together with its control inputs to FDS
            // records and shows only the records that isValidCustomRec accepts.
            d_linkWithModelCB.setSelected(true);
            //render the control records
            FDS6Renderer rend = new FDS6Renderer(EltaBex.getApp().getMediator(),
               EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
            FDSRecordCollector collector = new FDSRecordCollector(rend.getProps());
            rend.renderObjects(collector, Collections.singletonList(inPin.getAttachedSink()),
               Collections.emptyMap());
            StringPrintWriter writer = new StringPrintWriter();
            // Objects that getManualControlIgnoreRecs returns for this sink are skipped as a
            // whole, before the per-record type filter is applied.
            Set<IPyroObject> invalidRenders = SignalsUtil.getManualControlIgnoreRecs(inPin.getAttachedSink());
            for (Map.Entry<IPyroObject, List<FDSRenderRecord>> recordMap : collector.getRecordMap().entrySet())
            {
               if (invalidRenders.contains(recordMap.getKey()))
                  continue;
               for (FDSRenderRecord rec : recordMap.getValue())
               {
                  if (isValidCustomRec(rec))
                     rec.renderRecord(writer, rend.getProps(), DefaultFieldRenderer.INSTANCE);
               }
            }
            String rendered = writer.toString();
            // The listener stays attached here, so setText runs changed() and may pick a name
            // automatically. The lines below then overwrite that choice with the source's own
            // name.
            d_customEditor.setText(rendered);
            //set the chosen id from the source control
            String name = (src instanceof INamed ? ((INamed)src).getName() : null);
            d_desc.setCustomCtrlName(name);
         }
      }
      else
      {
         //not exactly one connection
         d_linkWithModelCB.setSelected(false);
         d_customEditor.setText("");
         d_desc.setCustomCtrlName(null);
      }
   }
   
   /**
    * A pin from the description wins. Otherwise mode 4 asks the ramp panel, mode 3 parses the
    * custom records without dialogs, and any other mode yields null.
    */
   public IOutPin save()
   {
      IOutPin opin = d_desc.save();
      if (opin != null)
         return opin;
      if (d_desc.d_input == 4)
         return d_rampPnl.save();
      if (d_desc.d_input == 3)
         return parseManualControl(false);
      return null;
   }
   
   /**
    * Shared tail of every edit: refresh the sentence, notify the registered updater, then flag the
    * panel modified.
    */
   private void changed()
   {
      updateMessage();
      d_onSourceUpdateAction.run(); 
      setModified(true);
   }
   
   /**
    * Leaving mode 3 clears force-write, so the box is unticked on return. The sub-panel visibility
    * follows the new input mode.
    */
   public void setData(int action, int input, boolean latch)
   {
      d_desc.setData(action, input, latch);
      if (input != 3)
         d_customForceWrite.setSelected(false);
      d_customPnl.setVisible(input == 3);
      d_rampPnl.setVisible(input == 4);
      changed();
      updateMessage();
   }
   
   @Override
   public boolean isModified()
   {
      return super.isModified() || d_modified;
   }
   
   @Override
   public void setModified(boolean modified)
   {
      d_modified = modified;
      super.setModified(modified);
   }
      
   /**
    * For mode 3 the sentence is greyed out until the custom text contains at least one candidate
    * CTRL name.
    */
   private void updateMessage()
   {
      String msg = d_desc.formatMessage(d_sinkType);
      d_editor.setText(msg);
      d_editor.setEnabled(d_desc.d_input != 3 || !getCustomCtrlNames().isEmpty());
   }
   
   /**
    * Only ACTIVATED events open a picker. The popup is anchored just under the link: the editor's
    * screen position plus the link's view rectangle, with y moved down by its height. For example,
    * an editor at (100, 200) and a link at (40, 15) with height 12 give (140, 227).
    */
   private void hyperlinkSelected(HyperlinkEvent evt)
   {
      // A disabled panel ignores every link.
      if (!isEnabled()) return;
      
      String id = evt.getDescription();
      
      //presume this worked (for now)
      Rectangle caretLoc = null;
      // Without a source element there is no text offset from which to place the popup.
      if (evt.getSourceElement() == null)
         return;
      try { caretLoc = d_editor.modelToView(evt.getSourceElement().getStartOffset()); }
      catch (BadLocationException exc) { }
      if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
      {
         //from here, we can look at the description of the element and
         //decide which action to take
         Point loc = new Point(d_editor.getLocationOnScreen());
         loc.x += caretLoc.x;
         loc.y += caretLoc.y + caretLoc.height;
         if (id.equals("LOGIC"))
            selectLogic(loc);
         else if (id.equals("ACTIVATE"))
            selectActivate(loc);
         else if (id.equals("N"))
            selectN(loc);
         else if (id.equals("T"))
            selectT(loc);
         else if (id.equals("DBLOWERV"))
            selectDBBound(loc, true);
         else if (id.equals("DBUPPERV"))
            selectDBBound(loc, false);
         else if (id.equals("DBLOWERL"))
            selectDBLogic(loc, true);
         else if (id.equals("DBUPPERL"))
            selectDBLogic(loc, false);
         else if (id.equals("DETSOURCES"))
            selectDetectorSources(loc);
         else if (id.equals("MSRSOURCES"))
            selectMeasurerSource(loc);
         else if (id.equals("SINKS"))
            selectSinks(loc);
         else if (id.equals("DELAY"))
            selectDelay(loc);
         else if (id.equals("CUSTOMINPUT"))
            selectCustomInput(loc);
      }
   }
   
   /**
    * Applies the self-reference filter to the cached sinks and re-sorts them by name into a
    * LinkedHashSet, so iteration keeps the sorted order.
    */
   private Set<ISignalSink> getFilteredSinks()
   {
      return getSinks().stream()
         .filter(d_selfReferenceSinkFilter)
         .sorted((p1, p2) -> ControlDesc.getName(p1).compareToIgnoreCase(ControlDesc.getName(p2)))
         .collect(Collectors.toCollection(LinkedHashSet::new));
   }
   
   /**
    * Built on first use and then reused; nothing shown here clears it.
    */
   private Set<ISignalSink> d_sinks = null;
   /**
    * Walks every ISignalSink in the model. Control bridges are swapped for their matching helper
    * from the owning panel, other controls are dropped, and HVAC objects and sinks without a logic
    * input pin are skipped. Everything else is kept.
    */
   private Set<ISignalSink> getSinks()
   {
      if (d_sinks != null) return d_sinks;
      beginWaitCursor();
      
      //apply the filter, and sort the output set.
      
      PyroMod domain = EltaBex.getApp().getMediator();
      
      Map<AControl, Util.ControlBridgeAsSinkHelper> cbSinks = d_ctrlPnl.getCBSinks();
      
      // Sorts by name and breaks ties by identity hash, because a TreeSet drops elements that
      // compare equal. Without the tiebreak, two sinks both named "Door" would collapse into one.
      Comparator<ISignalSink> comp = (o1, o2) ->
      {
         int compare = ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
         if (compare != 0)
            return compare;
         return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
      };
      d_sinks = new TreeSet<>(comp);
      for (ISignalSink sink : Hierarchy.flatten(domain.getMembers(), ISignalSink.class))
      {
         // An IControl that is not a ControlBridge adds nothing. A bridge adds nothing either when
         // no helper has it as its end.
         if (sink instanceof IControl)
         {            
            if (sink instanceof ControlBridge)
            {
               //filter and pick the appropriate one.. "collapsing" control bridges to
               //their functional counterparts
               for (Util.ControlBridgeAsSinkHelper cbHelper : cbSinks.values())
               {
                  if (cbHelper.end == sink)
                  {
                     d_sinks.add(cbHelper);
                     break;
                  }
               }
            }
         }
         else if (sink instanceof IHvacObject || !(sink.getInputPin() instanceof ILogicInPin))
            continue;
         else
            d_sinks.add(sink);
      }
      
      endWaitCursor();
      return d_sinks;
   }
   
   /**
    * Does nothing while the description holds d_dstObjNames, or when no sinks remain after
    * filtering.
    */
   private void selectSinks(Point loc)
   {
      if (d_desc.d_dstObjNames != null) return;
      //flatten members, filter to get target-enabled objects and filter out HVACs
      
      Set<ISignalSink> sinks = getFilteredSinks();
      if (sinks.isEmpty()) return;
      
      ControlPnlUtil.MultiSelectHelperWindow<ISignalSink> wnd = createHelperWindow(ControlPnlUtil.MultiSelectHelperWindow.class);
      wnd.initAllObjs(sinks);
      // The sink type is derived from the new selection and pushed both into the description and
      // to the owning panel, before the sentence is refreshed.
      wnd.init(loc, d_desc.d_dstObjs, val ->
      {
         ControlDesc.SinkType sinkType = ControlDesc.getSinkType(val);
         d_desc.setSinks(val);
         d_ctrlPnl.setSinkType(sinkType);
         changed();
      });
   }
   
   /**
    * Applies the self-reference pin filter to the editor's logic pins and sorts them by name,
    * case-insensitively.
    */
   private Set<ILogicOutPin> getFilteredLogicSourcePins()
   {
      return getLogicSourcePins().stream()
         .filter(d_selfReferenceSourcePinFilter)
         .sorted((p1, p2) -> ControlDesc.getName(p1).compareToIgnoreCase(ControlDesc.getName(p2)))
         .collect(Collectors.toCollection(LinkedHashSet::new));
   }
   
   /**
    * Not cached; each call asks the parent editor again.
    */
   private Set<ILogicOutPin> getLogicSourcePins()
   {
      return d_ctrlPnl.getParentEditor().getLogicPins();
   }
   
   private void selectDetectorSources(Point loc)
   {
      //all signal sources located within the editor.. filter out self and sort by name
      Set<ILogicOutPin> logicPins = getFilteredLogicSourcePins();
      if (logicPins.isEmpty()) return;
      
      ControlPnlUtil.MultiSelectHelperWindow<ILogicOutPin> wnd = createHelperWindow(ControlPnlUtil.MultiSelectHelperWindow.class);
      wnd.initAllObjs(logicPins);
      wnd.init(loc, d_desc.d_srcDetectors, val ->
      {
         d_desc.setSources(val);
         changed();
      });
      
   }
   
   /**
    * Builds a fresh name-sorted cache on each call, so the indices below refer to this snapshot
    * only.
    */
   private SortCache<IDoubleOutPin> getDblSrcPins()
   {
      return new SortCache<>(d_ctrlPnl.getParentEditor().getDblSrcPins(),
         (o1, o2) -> ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2))); 
   }
   
   /**
    * List values are plain indices 0 to n-1 into the sorted snapshot, and the initial selection is
    * the current measurer's index, or -1. The callback maps the index back to a pin, with a
    * negative index clearing the measurer.
    */
   private void selectMeasurerSource(Point loc)
   {
      SortCache<IDoubleOutPin> msrPins = getDblSrcPins();
      if (msrPins.size() == 0) return;
      
      ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
      
      int[] vals = new int[msrPins.size()];
      for (int m = 0; m < vals.length; ++m)
         vals[m] = m;
      String[] names = new String[msrPins.size()];
      for (int m = 0; m < names.length; ++m)
         names[m] = ControlDesc.getName(msrPins.get(m));
      int iniSel = (d_desc.d_srcMeasurer == null ? -1 : msrPins.indexOf(d_desc.d_srcMeasurer));
      wnd.init(loc, true, iniSel, vals, names, ix ->
      {
         IDoubleOutPin newPin = (ix >= 0 ? msrPins.get(ix) : null);
         d_desc.setSourceMeasurer(newPin);
         changed();
      });
   }
   
   /**
    * Parses the whole text area against the FDS 6 record specs. Problems that do not stop parsing
    * go into warnings, while fatal ones throw.
    */
   private List<FDSParseRecord> getCustomRecords(FDSWarningReport warnings)
      throws FDSParseException
   {
      return FDSGrammar.parse(d_customEditor.getText(), null, warnings,
         FDS6Const.getRecordSpecs(), "TAIL");
   }
   
   /**
    * Cleared by the document listener on each edit and rebuilt lazily.
    */
   private List<String> d_customCtrlNames = null;
   /**
    * Candidates are the IDs of CTRL records and TIME DEVC records, minus any ID that appears in
    * some CTRL's INPUT_ID, which leaves the top of each chain. For example, CTRL A with INPUT_ID
    * B, CTRL B with INPUT_ID T, and DEVC T of TIME yields [A]. IDs that differ only in case
    * collapse into one entry.
    */
   private List<String> getCustomCtrlNames()
   {
      if (d_customCtrlNames != null) return d_customCtrlNames;
      //try to create sorted, unique set
      Set<String> names = new TreeSet<>((o1, o2) -> o1.compareToIgnoreCase(o2));
      try
      {
         FDSWarningReport warnings = new FDSWarningReport();
         
         //parse records into FDS parse recs
         List<String> allNames = new ArrayList<>();
         Set<String> refedNames = new HashSet<>();
         List<FDSParseRecord> records = getCustomRecords(warnings);
         for (FDSParseRecord rec : records)
         {
            //collect CTRL and TIME DEVC ids; ids used as CTRL inputs are excluded below
            if (rec.getType().equals("CTRL"))
            {
               String id = rec.getString("ID");
               if (id != null)
                  allNames.add(id);
               List<String> inputids = rec.getList("INPUT_ID", true);
               if (inputids != null)
                  refedNames.addAll(inputids);
            }
            else if (rec.getType().equals("DEVC") && Quantity.TIME.fdsName.equals(rec.getString("QUANTITY")))
            {
               String id = rec.getString("ID");
               if (id != null)
                  allNames.add(id);
            }
         }
         for (String name : allNames)
            if (!refedNames.contains(name))
               names.add(name);
      }
      catch (Exception exc)
      {
         // A parse failure returns an empty list without caching it, so the next call parses
         // again.
         return Collections.emptyList();
      }
      
      d_customCtrlNames = new ArrayList<>(names);
      return d_customCtrlNames;
   }
   
   /**
    * Unlike the other pickers, this one opens even when the list is empty. The callback treats -1
    * as clearing the choice.
    */
   private void selectCustomInput(Point loc)
   {
      //grab the list of names
      List<String> ctrlNames = getCustomCtrlNames();
      
      String[] names = ctrlNames.toArray(new String[ctrlNames.size()]);
      int[] vals = new int[ctrlNames.size()];
      
      int iniSel = -1;
      for (int m = 0; m < names.length; ++m)
      {
         vals[m] = m;
         // The initial selection uses an exact, case-sensitive match, so a name differing only in
         // case starts unselected.
         if (names[m].equals(d_desc.d_customCtrlName))
            iniSel = m;
      }
      
      ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
      wnd.init(loc, true, iniSel, vals, names, val ->
      {
         if (val == -1)
            d_desc.setCustomCtrlName(null);
         else
            d_desc.setCustomCtrlName(names[val]);
         changed();
      });
   }
   
   /**
    * Edits the delay as a time with a lower bound of 0 seconds.
    */
   private void selectDelay(Point loc)
   {
      ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
      ValueField<UnitDouble> fld = ValueFields.udFld(d_desc.d_delay,
         UnitDoubleVR.above(0.0, SI.SECOND, true),
         UnitSystem.getSource(2));
      wnd.init(loc, fld, val ->
      {
         d_desc.setDelay(val);
         changed();
      });
   }
   
   /**
    * Offers the sink type's on and off wording as values 1 and 0. A single d_dbUpper flag drives
    * both ends: the upper end shows it directly and the lower end shows its opposite, so d_dbUpper
    * true displays upper as on and lower as off.
    */
   private void selectDBLogic(Point loc, boolean lower)
   {
      ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
      String[] names = new String[] { d_sinkType.strings.on, d_sinkType.strings.off };
      int[] vals = new int[] { 1, 0 };
      boolean iniVal = (lower ? !d_desc.d_dbUpper : d_desc.d_dbUpper);
      int iniSel = (iniVal ? 1 : 0);
      wnd.init(loc, false, iniSel, vals, names, val ->
      {
         boolean newval = (val == 1);
         d_desc.setDBLogic(newval, lower);
         changed();
      });
   }
   
   /**
    * Index 0 of d_dbRange is the lower bound and index 1 the upper. The field's units follow
    * d_dbRangeType.
    */
   private void selectDBBound(Point loc, boolean lower)
   {
      ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
      UnitDouble val = (lower ? d_desc.d_dbRange[0] : d_desc.d_dbRange[1]);
      ValueField<UnitDouble> fld = ValueFields.udFld(val, UnitSystem.getSource(d_desc.d_dbRangeType));
      wnd.init(loc, fld, setVal ->
      {
         d_desc.setDBBound(setVal, lower);
         changed();
      });
   }
   
   /**
    * The five choices use values 0 to 4 in list order, which is the same scale as d_logicType.
    */
   private void selectLogic(Point loc)
   {
      ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
      String[] names = new String[] { Intl.intl("any"), Intl.intl("all"), Intl.intl("at least n"), Intl.intl("no more than n"), Intl.intl("exactly n") };
      int[] vals = new int[] { 0, 1, 2, 3, 4 };
      wnd.init(loc, false, d_desc.d_logicType, vals, names, val ->
      {
         d_desc.setLogicType(val);
         changed();
      });
   }
   
   /**
    * Value 1 means the sources activate the sink and 0 that they deactivate it.
    */
   private void selectActivate(Point loc)
   {
      ControlPnlUtil.ListHelperWindow wnd = newListHelperWindow();
      String[] names = new String[] { Intl.intl("activate"), Intl.intl("deactivate") };
      int[] vals = new int[] { 1, 0 };
      wnd.init(loc, false, (d_desc.d_sourceActivates ? 1 : 0), vals, names, val ->
      {
         d_desc.setSourceActivates(val == 1);
         changed();
      });
   }
   
   /**
    * N is an integer field bounded below at 1.
    */
   private void selectN(Point loc)
   {
      ControlPnlUtil.ValueFieldHelperWindow<Integer> wnd = newVFHelperWindow();
      ValueField<Integer> fld = ValueFields.intFld(Integer.valueOf(d_desc.d_n),
         IntVR.above(1, true));
      wnd.init(loc, fld, val ->
      {
         d_desc.setN(val);
         changed();
      });
   }
   
   /**
    * The field starts from 0 s only to fix its units. It then takes d_desc.d_t, which may be null,
    * and a null value is displayed as the TBEGIN alias.
    */
   private void selectT(Point loc)
   {
      ControlPnlUtil.ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
      ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(0.0, SI.SECOND),
         UnitSystem.getSource(2));
      fld.setNullAllowed(true);
      ValueFields.getFormat(fld).alias(null, ControlDesc.TBEGIN);
      fld.setValue(d_desc.d_t);
      wnd.init(loc, fld, val ->
      {
         d_desc.setT(val);
         changed();
      });
   }

   /**
    * Class literals are raw, so the generic window type is obtained through an unchecked cast.
    */
   @SuppressWarnings("unchecked")
   private <T> ControlPnlUtil.ValueFieldHelperWindow<T> newVFHelperWindow() { return createHelperWindow(ControlPnlUtil.ValueFieldHelperWindow.class); }
   private ControlPnlUtil.ListHelperWindow newListHelperWindow() { return createHelperWindow(ControlPnlUtil.ListHelperWindow.class); }
   private ControlPnlUtil.PopupWindow newHelperWindow() { return createHelperWindow(ControlPnlUtil.PopupWindow.class); }
   
   /**
    * Uses reflection to pick a constructor matching the enclosing window. Frame is tested before
    * Window because every Frame is also a Window. Any reflective failure returns null.
    */
   private <T extends ControlPnlUtil.PopupWindow> T createHelperWindow(Class<T> clazz)
   {
      Component parent = Utils.findParentWindow(this);
      try
      {
         if (parent instanceof Frame)
            return clazz.getConstructor(new Class[] { Frame.class }).newInstance((Frame)parent);
         else if (parent instanceof Window)
            return clazz.getConstructor(new Class[] { Window.class }).newInstance((Window)parent);
         else
            return clazz.getConstructor().newInstance();
      }
      catch (Exception exc)
      {
         return null;
      }
   }
   
   /**
    * Replaces the previous action rather than adding to it, so only one updater is ever run.
    */
   public void addOnSourceSelectUpdater(Runnable r) { d_onSourceUpdateAction = r;  }

   /**
    * True only in custom-record mode with the force-write box ticked.
    */
   public boolean isForceWrite()
   {
      return d_desc.d_input == 3 && d_customForceWrite.isSelected();
   }
}

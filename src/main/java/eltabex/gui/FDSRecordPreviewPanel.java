/*
 * Read-only text pane that previews the FDS records a renderer produces for a set of objects,
 * optionally tinting fields that changed since the previous preview. Each setRecord call renders
 * into an FDSRecordCollector, picks either all records or only those tied to the given objects,
 * applies the record filter and groups the result by record type. That grouping is kept for the
 * next call's diff. Text is written into a new styled document through DocWriter, while
 * FieldRenderer notes the offsets of changed fields so they can be tinted once the document is
 * shown. If the new text matches the text last shown, the pane is left as it is.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/** A panel that shows the FDS text records that will be generated for a given list of objects.
 */
public class FDSRecordPreviewPanel extends guiPanel {
	private static final long serialVersionUID= -5113367942772205385L;

	private FDSRenderer d_render;
	private FDSRenderProps d_renderProps;
	private String d_oldText;
	private JTextPane d_textPane;
	/**
	 * Records of the previous non-null setRecord call grouped by record type; null before the
	 * first one, in which case no diff is shown.
	 */
	private Map<String,List<FDSRenderRecord>> d_prevRecs= null;
	public boolean d_renderDeps;
	/**
	 * Applied to every chosen record before display; the single-argument constructor accepts all.
	 */
	private Predicate<FDSRenderRecord> d_recordFilter;

	public FDSRecordPreviewPanel(FDSRenderer render) {this(render,Filters.acceptAll());}
	public FDSRecordPreviewPanel(FDSRenderer render,Predicate<FDSRenderRecord> recordFilter) {
		super(new BorderLayout());
		d_recordFilter= recordFilter;
		d_render= render;
		d_renderProps= d_render.getProps();

		d_textPane= new JTextPane();
        d_textPane.setEditable(false);
        d_textPane.setFont(d_textPane.getFont().deriveFont(10.5f));
        JScrollPane jsp= new JScrollPane(d_textPane);
        d_oldText= "";
        d_renderDeps= false;

		jsp.setBorder(BorderFactory.createEtchedBorder());
		jsp.setPreferredSize(new Dimension(10,70));
		add(jsp,BorderLayout.CENTER);
	}
	public void setRecordFilter(Predicate<FDSRenderRecord> filter) {d_recordFilter= filter;}
	/** Set whether the preview to generate should just be for the object list being passed in
	 *  as 'obj' when "setRecord" is called... or the dependencies of that objList. */
	public void setRenderDeps(boolean flag) {d_renderDeps= flag;}
	/** Sets the text record to be displayed */
	public void setRecord(IPyroObject obj,boolean showDiff) {
		// A null object becomes an empty collection rather than null, so the call still renders
		// instead of taking the clearing branch.
		Collection<? extends IPyroObject> objs= (obj == null ? Collections.emptyList() : Arrays.asList(new IPyroObject[] {obj}));
		setRecord(objs,showDiff,"");
	}
	/** Sets the text record to be displayed */
	public void setRecord(Collection<? extends IPyroObject> objs,boolean showDiff,String tailNote) {
		// A fresh document per call; the diff and tail-note styles are added to it and only used
		// within it.
		StyledDocument textDoc= (StyledDocument)d_textPane.getEditorKit().createDefaultDocument();
		Style diffStyle= textDoc.addStyle("diff_style",null);
		StyleConstants.setBackground(diffStyle,new java.awt.Color(240,216,168));
		Style tailNoteStyle= textDoc.addStyle("tailnote_style",null);
		StyleConstants.setItalic(tailNoteStyle,true);

		if (objs != null) {
			PrintWriter writer= new PrintWriter(new DocWriter(textDoc));

			FDSRecordCollector recCollector= new FDSRecordCollector(d_renderProps);
			d_render.renderObjects(recCollector,objs,Collections.emptyMap());

			List<FDSRenderRecord> newRecs;
			// With dependencies on, every collected record is kept; otherwise only records keyed
			// by one of the given objects or by null are kept. For example, a record the renderer
			// collected for a dependency of a passed object is dropped.
			if (d_renderDeps)
				newRecs= recCollector.getRecords().stream().filter(d_recordFilter).collect(Collectors.toList());
			else
				newRecs= recCollector.getRecordMap().entrySet().stream().filter(kvPair -> objs.contains(kvPair.getKey()) || kvPair.getKey()==null).map(Map.Entry::getValue).flatMap(list -> list.stream()).filter(d_recordFilter).collect(Collectors.toList());

			Map<String,List<FDSRenderRecord>> newRecMap= new HashMap<>();
			for(FDSRenderRecord rec : newRecs) {
				List<FDSRenderRecord> recs= newRecMap.computeIfAbsent(rec.getType(),t->new ArrayList<>());
				recs.add(rec);
			}

			// Determine which records have only one occurrence between the new set and old set... and therefore might need to highlight a part of its text
			Map<FDSRenderRecord,IFDSFieldRenderer> renderers= new LinkedIdentityHashMap<>();
			if (showDiff && d_prevRecs != null) {
				for(Map.Entry<String,List<FDSRenderRecord>> newEntry : newRecMap.entrySet()) {
					if (newEntry.getValue().size() != 1)
						continue; // only mark up objects where we can be sure that we know they're different

					List<FDSRenderRecord> oldTypeRecs= d_prevRecs.get(newEntry.getKey());
					// A diff is made only when the type has exactly one old and one new record,
					// for example one SURF before and one after; the changed field names are the
					// additional ones plus those with different values.
					if (oldTypeRecs != null && oldTypeRecs.size() == 1) {
						FDSRenderRecord newRec= newEntry.getValue().get(0);
						FDSRenderRecord oldRec= oldTypeRecs.get(0);
						FDSRecord.DiffResult diffResult= oldRec.diff(newRec);
						Set<String> changes= new HashSet<>(diffResult.additional);
						changes.addAll(diffResult.different);
						renderers.put(newRec,new FieldRenderer(textDoc,changes));
					}
				}
			}
			// Saved even when showDiff is false, so the next diffing call compares with this
			// preview.
			d_prevRecs= newRecMap;

			// Render the records!
			for(FDSRenderRecord rec : newRecs) {
				// Push and pop keep the single-line setting from leaking into the props shared
				// with the renderer.
				d_renderProps.pushProps();
				d_renderProps.setRenderMultiLine(false);
				// Records without recorded changes are written by DefaultFieldRenderer, which
				// marks nothing.
				rec.renderRecord(writer,d_renderProps,renderers.getOrDefault(rec,DefaultFieldRenderer.INSTANCE));
				d_renderProps.popProps();
			}
			try {textDoc.insertString(textDoc.getLength(),tailNote,tailNoteStyle);} catch(BadLocationException e) {e.printStackTrace();}
			try {
				String newText= textDoc.getText(0, textDoc.getLength());
				// Identical text returns before the document is swapped, so the previous document
				// and its tinting stay shown; d_prevRecs has already been updated.
				if (newText.equals(d_oldText))
					return;
				d_oldText= newText;
			} catch(BadLocationException e) {/* Ignore, will be rendered below */}
			d_textPane.setDocument(textDoc);

			// Tinting happens after the document is installed, by selecting each recorded range
			// and applying the diff style; a null range means that field was never written.
			for(FieldRenderer frenderer : theUtil.filter(renderers.values(),FieldRenderer.class)) {
				for(int[] diffs : frenderer.d_changeIxes.values()) {
					if (diffs == null)
						continue;
					d_textPane.setCaretPosition(diffs[0]);
					d_textPane.moveCaretPosition(diffs[1]);
					d_textPane.setCharacterAttributes(diffStyle, true);
				}
			}

			// Moving the caret to the start also drops the selection used for tinting and scrolls
			// to the top.
			d_textPane.setCaretPosition(0);
		} else {
			// Resetting the remembered text makes the next non-null call always install its
			// document; d_prevRecs is kept.
			d_oldText= "";
			d_textPane.setDocument(textDoc);
		}
	}

	/**
	 * Measures the document length before and after writing each field, so a changed field written
	 * at length 120 with a 9-character string gets the range {120,129}. This works because the
	 * PrintWriter writes straight through DocWriter into the same document; if a key is written
	 * twice, the last range wins.
	 */
	private static class FieldRenderer implements IFDSFieldRenderer {
		private final Document d_doc;
		private Map<String,int[]> d_changeIxes;
		public FieldRenderer(Document doc,Set<String> changesToLookFor) {
			d_doc= doc;
			d_changeIxes= new HashMap<>(changesToLookFor.size());
			for(String change : changesToLookFor)
				d_changeIxes.put(change, null);
		}
		@Override
		public void render(PrintWriter writer,String key,String renderString) {
			int begin= d_doc.getLength();
			writer.append(renderString);
			int end= d_doc.getLength();
			if (d_changeIxes.containsKey(key))
				d_changeIxes.put(key, new int[] {begin,end});
		}
	}

	/**
	 * Writer that appends every write to the end of the document with no attributes; close and
	 * flush do nothing.
	 */
	private static class DocWriter extends Writer {
		private final Document d_doc;
		public DocWriter(Document doc) {d_doc= doc;}
		@Override
		public void close() throws IOException {}
		@Override
		public void flush() throws IOException {}
		@Override
		public void write(char[] cbuf,int off,int len) throws IOException {
			try {
				d_doc.insertString(d_doc.getLength(),new String(cbuf,off,len),null);
			} catch(BadLocationException e) {/* Text is always appended at the end of the document */}
		}
	}
}

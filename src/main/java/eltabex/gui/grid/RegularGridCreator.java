/*
 * Provides the "Uniform" mesh editor panel, where the user sets a cell count per axis and the
 * panel reports cell size, aspect ratios and cell and mesh counts with and without refinement
 * zones. Edits to the three count fields or to the grid panel's bounds reach
 * UpdateComponentsListener, which calls updateWarnings; that refreshes the ratio labels, then the
 * cell size link, then the totals. The totals step swaps the edited grid into the model's enabled
 * grids and runs refinement on a background task, filling the labels when it finishes. setValues
 * loads counts from an existing grid or defaults, and createGrid builds a Grid from the current
 * counts.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class RegularGridCreator implements GridCreator
{
	/**
	 * Fixed-decimal formats from one to four places; updateCellSz picks one for all three sizes so
	 * they are shown with the same precision.
	 */
	private static final DecimalFormat
		FMT1 = new DecimalFormat( "0.0" ),
		FMT2 = new DecimalFormat( "0.00" ),
		FMT3 = new DecimalFormat( "0.000" ),
		FMT4 = new DecimalFormat( "0.0000" );

	/**
	 * Ratio label icons: good for ratio up to 1.25, maybe above 1.25 and below 2.0, bad from 2.0,
	 * none when no ratio could be computed.
	 */
	private static final Icon
			ICON_GOOD = PyroGuiUtil.loadEltaBexIcon("good.png"),
			ICON_MAYBE = PyroGuiUtil.loadEltaBexIcon("maybe.png"),
			ICON_BAD = PyroGuiUtil.loadEltaBexIcon("bad.png"),
			ICON_NONE = PyroGuiUtil.loadEltaBexIcon("none.png");

	
	/**
	 * Model mediator; its grid manager supplies the grids and refinements counted in
	 * updateTotalCells.
	 */
	private PyroMod d_pyMod;

	private guiLabel d_labX, d_labY, d_labZ;
	private ValueField<Integer> d_fldX, d_fldY, d_fldZ;
	private guiLabel d_labWarnRatioX, d_labWarnRatioY, d_labWarnRatioZ;
	private MultiLineLabel d_warningLabel;
	private guiLabel
		d_labCellsWithoutRefinement,
		d_labMeshesAfterRefinement,
		d_labCellsIncludingRefinement,
		d_labUnrefinedCells,
		d_labTotalMeshesInModel,
		d_labTotalCellsInModel;
	private HTMLBtn d_btnRefinementWarnings;
	/**
	 * Background refinement count started by the latest updateTotalCells; kept so the next call
	 * can cancel it before starting another.
	 */
	private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;

	private guiLabel d_labCellSz;
	private HTMLBtn d_szLink;
	/**
	 * Stays hidden until updateCellSz first computes valid sizes.
	 */
	private guiPanel d_sizePanel;
	
	/**
	 * Grid being edited, or null when a new mesh is being created; updateTotalCells uses it to
	 * find the entry to replace and to copy its enabled flag.
	 */
	private Grid d_currentGrid;
	
	private guiPanel d_panel;
	private GridPanel d_gp;	
	
	public RegularGridCreator( GridPanel gp )
	{
		PyroMod mod = EltaBex.getApp().getMediator();
		d_pyMod = mod;
		d_gp = gp;
		
		// The panel and fields must exist before setValues, which writes into the fields.
		d_panel = createPanel();

		setValues( null );
		updateWarnings();
	}
	
	@Override
	public guiPanel getPanel()
	{
		return d_panel;
	}
	
	private guiPanel createPanel()
	{
		guiPanel panel = new guiPanel();
		panel.setLayout( new MigLayout( "insets 0, gapx 12, hidemode 2" ) );

		// X uses a higher lower bound than Y and Z in its field validator.
		d_fldX = ValueFields.intFld( IntVR.above( 3, true ) );
		d_fldY = ValueFields.intFld( IntVR.above( 1, true ) );
		d_fldZ = ValueFields.intFld( IntVR.above( 1, true ) );

		d_labX = new guiLabel( Intl.intl( "X Cells" ) + ":" );
		d_labWarnRatioX = mkRatioWarningLabel();
		panel.add( d_labX );
		panel.add( d_fldX );
		panel.add( d_labWarnRatioX, "wrap" );

		d_labY = new guiLabel( Intl.intl( "Y Cells" ) + ":" );
		d_labWarnRatioY = mkRatioWarningLabel();
		panel.add( d_labY );
		panel.add( d_fldY );
		panel.add( d_labWarnRatioY, "wrap" );

		d_labZ = new guiLabel( Intl.intl( "Z Cells" ) + ":" );
		d_labWarnRatioZ = mkRatioWarningLabel();
		panel.add( d_labZ );
		panel.add( d_fldZ );
		panel.add( d_labWarnRatioZ, "wrap 12" );

		d_labCellSz = new guiLabel( String.format( Intl.intl( "Cell Size (%1$s): "), d_gp.getUnit().toString() ) );

		d_szLink = new HTMLBtn( "_" );
		// Turns a typed cell size into per-axis counts by dividing each bound extent by the size
		// and rounding, e.g. a 10 m extent with size 0.2 m gives 50 cells, and 10 / 3 = 3.33 gives
		// 3.
		d_szLink.addActionListener( e -> {
			CellSizeEditorDlg dlg =
				new CellSizeEditorDlg( SwingUtilities.getWindowAncestor( d_labCellSz ) );
			// Counts change only when doModal returns 1; any other result leaves the fields
			// untouched.
			if( dlg.doModal() == 1 )
			{
				try
				{
					// Size and extents are both read in unit source 0's unit so the division is
					// unit-consistent.
					Unit dispUnit = UnitSystem.getSource( 0 ).getUnit();
					double newSize = dlg.getSizeValue().get( dispUnit );
					// A zero or negative size would divide into a meaningless or infinite count,
					// so it is ignored.
					if( newSize <= 0 )
						return;

					double dx = d_gp.tryGetMaxX().sub( d_gp.tryGetMinX() ).get( dispUnit );
					double dy = d_gp.tryGetMaxY().sub( d_gp.tryGetMinY() ).get( dispUnit );
					double dz = d_gp.tryGetMaxZ().sub( d_gp.tryGetMinZ() ).get( dispUnit );

					int numX = (int)Math.round( dx / newSize );
					int numY = (int)Math.round( dy / newSize );
					int numZ = (int)Math.round( dz / newSize );
					
					d_fldX.setValue( numX );
					d_fldY.setValue( numY );
					d_fldZ.setValue( numZ );
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		} );

		d_labCellsWithoutRefinement = new guiLabel();
		d_labMeshesAfterRefinement = new guiLabel();
		d_labCellsIncludingRefinement = new guiLabel();
		d_labUnrefinedCells = new guiLabel();
		d_labTotalMeshesInModel = new guiLabel();
		d_labTotalCellsInModel = new guiLabel();
		// Only shown when a finished background run reports warnings whose causes include this
		// grid.
		d_btnRefinementWarnings = new HTMLBtn( Intl.intl( "There were some problems applying Refinement Zones to this mesh." ) );

		d_sizePanel = new guiPanel( new MigLayout( "insets 0" ) );
		d_sizePanel.add( d_labCellSz );
		d_sizePanel.add( d_szLink );
		d_sizePanel.setVisible( false );

		// With the panel's hidemode 2, the hidden size panel and warning button collapse to zero
		// size instead of leaving gaps.
		panel.add( d_sizePanel, "span, wrap 12, gapbefore 0" );
		panel.add( d_labCellsWithoutRefinement, "span, wrap 6" );
		panel.add( d_labMeshesAfterRefinement, "span, wrap 6" );
		panel.add( d_labCellsIncludingRefinement, "span, wrap 6" );
		panel.add( d_labUnrefinedCells, "span, wrap 6" );
		panel.add( d_labTotalMeshesInModel, "span, wrap 6" );
		panel.add( d_labTotalCellsInModel, "span, wrap 6" );
		panel.add( d_btnRefinementWarnings, "span, wrap 12" );

		d_warningLabel = new MultiLineLabel(
				Intl.intl( "The number of cells is potentially inefficient. For maximum efficiency, " +
						"the number should be factorable by 2, 3 and 5." ) );
		d_warningLabel.setColumns( 40 );
		d_warningLabel.setForeground( Color.blue );
		d_warningLabel.setVisible( false );
		panel.add( d_warningLabel, "span, wrap" );

		// One listener serves the three count fields and the bounds, so any of them rerunning
		// updateWarnings keeps all labels in step.
		UpdateComponentsListener ucl = new UpdateComponentsListener();
		d_fldX.addValueChangeListener( ucl );
		d_fldY.addValueChangeListener( ucl );
		d_fldZ.addValueChangeListener( ucl );
		d_gp.addBoundsValueChangeListener( ucl );

		// make the warning labels all the same size
		Dimension minSize = calcMinWarningLblSize( d_labWarnRatioX );
		d_labWarnRatioX.setPreferredSize( minSize );
		d_labWarnRatioY.setPreferredSize( minSize );
		d_labWarnRatioZ.setPreferredSize( minSize );

		return panel;
	}

	/**
	 * Each step re-reads the fields and bounds itself and returns quietly if they are unusable.
	 */
	public void updateWarnings()
	{
		updateRatioWarnings();
		updateCellSz();
		updateTotalCells();
	}

	/**
	 * The %r placeholder is later replaced by getWarning with replaceFirst, not by String.format.
	 */
	private guiLabel mkRatioWarningLabel()
	{
		// NOTE %r is not an official Java FormatConversion type. We just use it for
		// ourselves. (It's also rare to have to format a single % symbol.)
		guiLabel labWarn = new guiLabel( Intl.intl( "Cell Size Ratio: %r" ) );
		labWarn.setIcon( ICON_NONE );
		final String base = Intl.intl(
			"<html>Ratio of this cell dimension to the shortest.<br>For best results, use cubic cells (ratio of 1.0)." );
		labWarn.setToolTipText( base );
		return labWarn;
	}

	public void updateTotalCells()
	{
		// Invalid input blanks every count label and hides the warning button, dropping its
		// listeners.
		if( !d_gp.validateData( false, false ) )
		{
			d_labCellsWithoutRefinement.setText(String.format(Intl.intl(
				"Number of cells, ignoring refinement: %s"),
				""));
			d_labMeshesAfterRefinement.setText(String.format(Intl.intl(
				"Number of meshes, after refinement: %s"),
				""));
			d_labCellsIncludingRefinement.setText(String.format(Intl.intl(
				"Number of cells, including refinement: %s"),
				""));
			d_labUnrefinedCells.setText(String.format(Intl.intl(
				"Unrefined number of cells: %s"),
				""));
			d_labTotalMeshesInModel.setText(String.format(Intl.intl(
				"Total number of meshes in model: %s"),
				""));
			d_labTotalCellsInModel.setText(String.format(Intl.intl(
				"Total number of cells in model: %s"),
				""));
			d_btnRefinementWarnings.clearListeners();
			d_btnRefinementWarnings.setVisible( false );

			return;
		}
		
		Grid oldGrid = d_currentGrid;
		Grid newGrid = d_gp.getGrid();
		// A new grid starts enabled; an edited one keeps the enabled state of the grid it
		// replaces.
		newGrid.setEnabled( oldGrid == null || oldGrid.isEnabled() );

		// consider new grid instead of old one
		Collection<Grid> allGrids = Stream.concat( d_pyMod.getGridManager()
				.flatten( Grid.class )
				.stream()
				.map( grid -> (grid != oldGrid) ? grid : newGrid ),
				(oldGrid == null) ? Stream.of( newGrid ) : Stream.<Grid>empty() )
				.filter( APyroObject::isEnabled )
				.toList();
		Collection<GridRefinement> allRefinements = d_pyMod.getGridManager()
				.flatten( GridRefinement.class, APyroObject::isEnabled );

		// Locale-grouped counts, e.g. 37500 becomes "37,500" in a US locale.
		Function<Long, String> formatCells = i -> {
			return NumberFormat.getNumberInstance( Locale.getDefault() ).format( i );
		};

		d_labCellsWithoutRefinement.setText(String.format(Intl.intl(
				"Number of cells, ignoring refinement: %s"),
				formatCells.apply( newGrid.getNumCells() ) ));

		// Each edit reruns this method, so any earlier computation is cancelled before a new one
		// starts.
		if( d_cellCountCompute != null )
			d_cellCountCompute.cancel();
		
		// A fresh report per run, filled through the refineMeshes callback and read later by the
		// result handler and the warnings dialog.
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		// The task runs refineMeshes over all enabled grids and refinements; the first callback
		// fills the labels from its results and the last one shows "Calculating..." placeholders.
		d_cellCountCompute = BackgroundCompute.start(50,
			() -> RefinementZoneUtil.refineMeshes( allGrids, allRefinements, warnings::addWarning ),
			results -> {
				// Meshes for this grid are the leaves of its refinement tree; an unrefined grid
				// counts as its single leaf tree.
				d_labMeshesAfterRefinement.setText(String.format(Intl.intl(
						"Number of meshes, after refinement: %s"),
						results.getTree( newGrid ).streamLeaves().count() ));
				d_labCellsIncludingRefinement.setText(String.format(Intl.intl(
					"Number of cells, including refinement: %s"),
					formatCells.apply( RefinementZoneUtil.countCells( results, newGrid ) ) ));
				d_labUnrefinedCells.setText(String.format(Intl.intl(
					"Unrefined number of cells: %s"),
					formatCells.apply( RefinementZoneUtil.countUnrefinedCells( results, newGrid ) ) ));
				d_labTotalMeshesInModel.setText(String.format(Intl.intl(
					"Total number of meshes in model: %s"),
					results.streamLeaves().count() ));
				d_labTotalCellsInModel.setText(String.format(Intl.intl(
					"Total number of cells in model: %s"),
					formatCells.apply( RefinementZoneUtil.countAllCells( results ) ) ));

				// check for warnings
				boolean hasWarning = warnings.getWarnings()
					.stream()
					.flatMap( warning -> warning.causeObjs.stream() )
					.anyMatch( obj -> obj == newGrid );
				if( hasWarning )
				{
					d_btnRefinementWarnings.setVisible( true );
					// Listeners are cleared first so repeated runs do not stack several dialog
					// openers on the button.
					d_btnRefinementWarnings.clearListeners();
					d_btnRefinementWarnings.addActionListener( evt -> {
						WarningDlg<SimError> dlg = new WarningDlg<>(
								EltaBex.getApp().getActiveFrame(),
								Intl.intl( "Mesh Refinement Warnings" ),
								Intl.intl( "There were some problems applying mesh refinements." ),
								warnings );
						dlg.doModal();
					} );
				}
				else
				{
					d_btnRefinementWarnings.clearListeners();
					d_btnRefinementWarnings.setVisible( false );
				}
			},
			500,
			() -> {
				d_labMeshesAfterRefinement.setText(String.format(Intl.intl(
						"Number of meshes, after refinement: %s"),
						Intl.intl("Calculating...") ));
				d_labCellsIncludingRefinement.setText(String.format(Intl.intl(
					"Number of cells, including refinement: %s"),
					Intl.intl("Calculating...") ));
				d_labUnrefinedCells.setText(String.format(Intl.intl(
					"Unrefined number of cells: %s"),
					Intl.intl("Calculating...") ));
				d_labTotalMeshesInModel.setText(String.format(Intl.intl(
					"Total number of meshes in model: %s"),
					Intl.intl("Calculating...") ));
				d_labTotalCellsInModel.setText(String.format(Intl.intl(
					"Total number of cells in model: %s"),
					Intl.intl("Calculating...") ));
				d_btnRefinementWarnings.setVisible( false );
				d_btnRefinementWarnings.clearListeners();
			} );
	}
	
	/**
	 * Scales each value by 10^n and reports true if any differs from its rounded scaled value by
	 * more than tol, e.g. n = 2: 0.125 gives 12.5 against 13, off by 0.5, so true; 0.25 gives
	 * exactly 25, so false. tol applies to the scaled value.
	 */
	private boolean isSensitiveToNDigits( int n, double tol, double ... values )
	{
		int mult = 1;
		for( int i = 0; i < n; i++ )
			mult *= 10;
	
		for( double value : values )
		{
			int ival = (int)Math.round( value * mult );
			double dval = value * mult;
			
			if( tol < Math.abs( dval - ival ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Unparsable text, a count below 1, a non-positive extent or any thrown error returns early,
	 * leaving the previous size text in place.
	 */
	public void updateCellSz()
	{
		int x, y, z;
		double dx, dy, dz;
		
		try
		{
			Unit dispUnit = UnitSystem.getSource( 0 ).getUnit();
			
			x = Integer.parseInt( d_fldX.getText() );
			y = Integer.parseInt( d_fldY.getText() );
			z = Integer.parseInt( d_fldZ.getText() );
			
			if( x < 1 || y < 1 || z < 1 )
				return;
			
			dx = d_gp.tryGetMaxX().get( dispUnit ) - d_gp.tryGetMinX().get( dispUnit );
			dy = d_gp.tryGetMaxY().get( dispUnit ) - d_gp.tryGetMinY().get( dispUnit );
			dz = d_gp.tryGetMaxZ().get( dispUnit ) - d_gp.tryGetMinZ().get( dispUnit );
			
			if( dx <= 0 || dy <= 0 || dz <= 0 )
				return;
		}
		catch( Throwable t )
		{
			return;
		}
		
		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;

		DecimalFormat fmt;
		final double tol = 1.0e-6;
		
		// Chooses the fewest decimals that show all sizes exactly, capped at four: sizes 0.2, 0.25
		// and 0.125 are exact at three digits but not two, so FMT3 gives "0.200 x 0.250 x 0.125".
		if( isSensitiveToNDigits( 3, tol, szX, szY, szZ ) )
			fmt = FMT4;
		else if( isSensitiveToNDigits( 2, tol, szX, szY, szZ ) )
			fmt = FMT3;
		else if( isSensitiveToNDigits( 1, tol, szX, szY, szZ ) )
			fmt = FMT2;
		else
			fmt = FMT1;
		
		String sz = fmt.format( dx / x ) + " x " + 
					fmt.format( dy / y ) + " x " +
					fmt.format( dz / z );
		
		d_labCellSz.setText( String.format( Intl.intl( "Cell Size (%1$s): "), d_gp.getUnit().toString() ) );
		d_szLink.setText( sz );
		d_sizePanel.setVisible( true );
		
		d_sizePanel.revalidate();
		d_sizePanel.repaint();
	}
	
	/**
	 * Orange darkened four times for text on labels with a bad ratio.
	 */
	private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();
	public void updateRatioWarnings()
	{
		// Labels are reset to blank text, no icon and the default colour first, so every early
		// return leaves them neutral.
		d_labWarnRatioX.setText( "" );
		d_labWarnRatioY.setText( "" );
		d_labWarnRatioZ.setText( "" );
		d_labWarnRatioX.setIcon( ICON_NONE );
		d_labWarnRatioY.setIcon( ICON_NONE );
		d_labWarnRatioZ.setIcon( ICON_NONE );
		
		// Default colour is borrowed from a totals label, undoing the orange set by a previous bad
		// ratio.
		d_labWarnRatioX.setForeground( d_labTotalCellsInModel.getForeground() );
		d_labWarnRatioY.setForeground( d_labTotalCellsInModel.getForeground() );
		d_labWarnRatioZ.setForeground( d_labTotalCellsInModel.getForeground() );

		int x, y, z;
		double dx, dy, dz;
		
		try
		{
			Unit dispUnit = UnitSystem.getSource( 0 ).getUnit();
			
			x = Integer.parseInt( d_fldX.getText() );
			y = Integer.parseInt( d_fldY.getText() );
			z = Integer.parseInt( d_fldZ.getText() );
			
			if( x < 1 || y < 1 || z < 1 )
				return;
			
			dx = d_gp.tryGetMaxX().get( dispUnit ) - d_gp.tryGetMinX().get( dispUnit );
			dy = d_gp.tryGetMaxY().get( dispUnit ) - d_gp.tryGetMinY().get( dispUnit );
			dz = d_gp.tryGetMaxZ().get( dispUnit ) - d_gp.tryGetMinZ().get( dispUnit );
			
			if( dx <= 0 || dy <= 0 || dz <= 0 )
				return;
		}
		catch( Throwable t )
		{
			// Throwable catches exceptions and AssertionErrors
			// We don't care what went wrong, we can't do anything about it
			return;
		}

		if( dx <= 0 || dy <= 0 || dz <= 0 )
			return;
		
		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;

		// Ratios are measured against the smallest cell size on any axis, so that axis always
		// reads 1.00.
		double smallCell = min( szX, szY, szZ );

		updateRatioWarning( d_labWarnRatioX, x, szX, smallCell );
		updateRatioWarning( d_labWarnRatioY, y, szY, smallCell );
		updateRatioWarning( d_labWarnRatioZ, z, szZ, smallCell );
	}

	/**
	 * Calculates the minimum size for the warning label needed to display the widest case
	 * of text.
	 * @return Size that'll prevent the warning text label from jumping around as the text
	 * changes.
	 */
	private static Dimension calcMinWarningLblSize( guiLabel sampleLbl )
	{
		// Measures with getWarning(10000, 10000), which includes the suggestion suffix and
		// five-digit numbers, then restores the label's own text.
		String txt = sampleLbl.getText();
		String warning = getWarning( 10000, 10000 );
		sampleLbl.setText( warning );
		Dimension size = sampleLbl.getPreferredSize();
		sampleLbl.setText( txt );
		return size;
	}

	/**
	 * Outputs the warning based on the given args.
	 */
	private static String getWarning( int cellsWanted, double ratio )
	{
		// Fills the ratio with two decimals and appends the suggested count only above 1.25, e.g.
		// ratio 1.5 with 60 wanted gives "Cell Size Ratio: 1.50 (suggested cells: 60)".
		String warnBase = Intl.intl( "Cell Size Ratio: %r" );
		String strRat = FMT2.format( ratio );
		warnBase = warnBase.replaceFirst( "%r", strRat );

		if( ratio > 1.25 )
		{
			String subBase = " " + Intl.intl( "(suggested cells: %s)" );
			subBase = subBase.replaceFirst( "%s", Integer.toString( cellsWanted ) );
			warnBase += subBase;
		}

		return warnBase;
	}

	/**
	 * The suggested count is the count that would shrink this axis's cells to the smallest size,
	 * truncated: extent 10 with 20 cells gives size 0.5; against a smallest size of 0.25 the ratio
	 * is 2.0, 40 cells are suggested and the label gets the bad icon and orange text.
	 */
	private static void updateRatioWarning( guiLabel lbl, int count, double sz, double smallCell )
	{
		double ratio = sz / smallCell;
		int want = (int)( ratio * count );

		String warning = getWarning( want, ratio );
		lbl.setText( warning );

		if( ratio >= 2.00 )
		{
			lbl.setIcon( ICON_BAD );
			lbl.setForeground( ORANGE_TEXT );
		}
		else if( ratio > 1.25 )
		{
			lbl.setIcon( ICON_MAYBE );
		}
		else
		{
			lbl.setIcon( ICON_GOOD );
		}
	}
	
	/**
	 * Requires at least one value; with no extras it returns v1.
	 */
	private double min( double v1, double ... vals )
	{
		double min = v1;
		
		for( double v : vals )
			min = Math.min( min, v );
		
		return min;
	}
	
	
	/**
	 * Every event, of either kind, reruns the full updateWarnings sequence.
	 */
	private class UpdateComponentsListener implements PropertyChangeListener, ItemListener
	{		
		public UpdateComponentsListener()
		{
		}
		
		@Override
		public void propertyChange( PropertyChangeEvent evt )
		{
			updateWarnings();
		}
		
		@Override
		public void itemStateChanged( ItemEvent e )
		{
			updateWarnings();
		}
	}
	
	@Override
	public String getPanelName()
	{
		return Intl.intl( "Uniform" );
	}
	
	/**
	 * Counts come from the length of each division array; without a grid the fields get defaults
	 * of 50, 50 and 15. The stored grid drives updateTotalCells.
	 */
	@Override
	public void setValues( Grid g )
	{
		d_currentGrid = g;
		if( g != null )
		{
			d_fldX.setValue( g.getXDivisions().length );
			d_fldY.setValue( g.getYDivisions().length );
			d_fldZ.setValue( g.getZDivisions().length );
		}
		else
		{
			d_fldX.setValue( 50 );
			d_fldY.setValue( 50 );
			d_fldZ.setValue( 15 );
		}
		
		updateWarnings();
	}
	
	@Override
	public boolean validateData( boolean showWarn, boolean allowModify )
	{
		// The only count rejected here is exactly two Y cells; other ranges are left to the field
		// validators.
		if( d_fldY.getValue().intValue() == 2 )
		{
			if( showWarn )
			{
				guiDialog.showInvalidEntryMessage(
						d_panel, Intl.intl( "Invalid Y cells, must use at least 3 cells for " +
								"3-D simulations." ) );
			}
			
			return false;
		}
		
		return true;
	}
	public int getNumX()
	{
		return d_fldX.getValue().intValue();
	}
	public int getNumY()
	{
		return d_fldY.getValue().intValue();
	}
	public int getNumZ()
	{
		return d_fldZ.getValue().intValue();
	}

	@Override
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt) {
		// Builds a grid named "Mesh" between the two points with the counts currently in the
		// fields.
		return new Grid("Mesh", minPt, maxPt, getNumX(), getNumY(), getNumZ());
	}

	@Override
	public void calcCellSizes()
	{ }
	
	
	
	/**
	 * A grid is regular only when every axis passes isUniform.
	 */
	public static boolean isGridRegular( Grid g )
	{
		return isUniform( g.getXDivisions() ) &&
			   isUniform( g.getYDivisions() ) &&
			   isUniform( g.getZDivisions() );
	}
	
	/**
	 * Compares each size to the first one in Geometry.LU within MeshmakerGridCreator.TOL, so small
	 * steps cannot add up unnoticed; empty and single-element arrays count as uniform.
	 */
	public static boolean isUniform( UnitDouble [] sizes )
	{
		if( sizes.length == 0 )
			return true;
		
		double v1 = sizes[0].getValue( Geometry.LU );
		
		for( int m = 1; m < sizes.length; m++ )
		{
			double v2 = sizes[m].getValue( Geometry.LU );
			
			if( !theUtil.eq( v1, v2, MeshmakerGridCreator.TOL ) )
				return false;
		}
		
		return true;
	}

	
	/**
	 * Single-field dialog for the cell size link; the value starts at 0.2 m shown in unit source
	 * 0's units.
	 */
	private class CellSizeEditorDlg extends guiDialog
	{
		private static final long serialVersionUID = 4953734602941220191L;
		
		private ValueField<UnitDouble> d_sizeFld;
		
		public CellSizeEditorDlg( Window owner )
		{
			super( owner, "Set cell size", 9 );
			
			d_sizeFld = ValueFields.udFld( new UnitDouble( 0.2, SI.METER ), UnitSystem.getSource( 0 ) );
			
			GridBagHelper gbh = new GridBagHelper( getDialogPane() );
			
			gbh.add( new guiLabel( Intl.intl( "Cell Size:" ) ), d_sizeFld );
			
			gbh.finalizeRows();
		}
		
		
		public UnitDouble getSizeValue()
		{
			return d_sizeFld.getValue();
		}
	}
}

/*
 * Writes viewer settings as text in which each key sits on its own line and its values follow on
 * the next line. write emits fixed display and lighting keys, an optional BLOCKLOCATION, unit
 * codes when the app uses EnglishUS, and, if asked, one VIEWPOINT5 block per view with a
 * perspective camera. One IniWriter carries all output, and writeViewpoints and writeUnitPrefs
 * print straight to its PrintWriter, so lines appear in call order. Viewpoint positions are scaled
 * by the constructor's mesh bounds, and camera orientation becomes azimuth and elevation through
 * getAxes and tr2rpy.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.Viewpoint;
import eltabex.unitsystem.EnglishUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

public class INIWriter {

	/**
	 * Field of view used for the top-level ZOOM value and as the zoom base of every perspective
	 * viewpoint.
	 */
	public static final UnitDouble FOV = new UnitDouble(65, NonSI.DEGREE_ANGLE);

	/**
	 * Only read by writeViewpoints, to shift and scale camera points.
	 */
	private final AABox d_meshBounds;

	public INIWriter(AABox meshBounds) {
		d_meshBounds = meshBounds;
	}//INIWriter()

	/**
	 * Keys are written in a fixed order; objs is only searched for views, and only when writeViews
	 * is true.
	 */
	public void write(OutputStream out, boolean writeGE1, boolean showGE1, boolean writeViews, Collection<? extends IPyroObject> objs) throws IOException {
		IniWriter writer = new IniWriter(out);

		// With writeGE1 false no BLOCKLOCATION key is written at all; otherwise showGE1 picks 7
		// over 5.
		if (writeGE1) {
			if (showGE1) {
				writer.write("BLOCKLOCATION", 7);
			} else {
				writer.write("BLOCKLOCATION", 5);
			}
		}
		
		writer.write("SHOWNORMALWHENSMOOTH", 1);
		//texture toggle(1 on, 0 off)
		writer.write("SHOWALLTEXTURES", 1);
		//apperture 0=15deg, 1=45deg, 2=60deg
		writer.write("APERTURE", 1);
		// For the 65 degree FOV this value is about 0.6502.
		writer.write("ZOOM", -1, aperatureToZoom(FOV));
		writer.write("LIGHT1", 0);
		//light pos0
		writer.write("LIGHTPOS0", 0, 0, 0, 1);
		//light model locale viewer
		writer.write("LIGHTMODELLOCALVIEWER", 1);
		//light model separate specular color
		writer.write("LIGHTMODELSEPARATESPECULARCOLOR", 1);
		//enable textured lighting
		writer.write("ENABLETEXTURELIGHTING", 1);

		//ambient lighting
		writer.write("AMBIENTLIGHT", 0.2, 0.2, 0.2, 1);
		writer.write("DIFFUSELIGHT", 1,1,1,1);
		writer.write("BLOCKSPECULAR", 0,0,0);
		writer.write("BLOCKSHININESS", 0);

		writeUnitPrefs(writer);
		
		if (writeViews)
			writeViewpoints(writer, objs);

		writer.flush();
	}//write()

	private static double aperatureToZoom(UnitDouble fov) {
		return aperatureToZoom(fov.get(SI.RADIAN));
	}

	/**
	 * Ratio of tan(22.5°) to tan(fov/2), so a 45 degree field gives 1 and wider fields give less;
	 * for 65 degrees, 0.41421 / 0.63707 ≈ 0.6502.
	 */
	private static double aperatureToZoom(double fovRad) {
		return (Math.tan(Math.toRadians(45) / 2.0)) / Math.tan(fovRad / 2.0);
	}


	public void writeViewpoints(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
		PrintWriter pw = writer.iniWriter;
		
		// Keeps only views whose camera is set and uses a perspective frustum; copied into a list
		// so the loop below can walk it by index from the end.
		ArrayList<View> views = new ArrayList<>(Hierarchy.flatten(objs, View.class,
				v -> v.get(View.PROP_CAMERA) != null && v.get(View.PROP_CAMERA).get().frustum instanceof PerspectiveCamera.FrustumRecord));
		
		// The stream always has three values, so getAsDouble cannot fail; if all three extents are
		// zero, iaxislen becomes infinite.
		double maxAxisLen = DoubleStream.of(d_meshBounds.getWidth(), d_meshBounds.getHeight(), d_meshBounds.getDepth()).max().getAsDouble();
		double iaxislen = 1.0 / maxAxisLen;
		
		// Dividing by the largest extent keeps proportions: with min (0,0,0) and extents 10, 20,
		// 5, the point (10,20,5) becomes (0.5, 1, 0.25).
		UnaryOperator<Point3d> toSMVPoint = p -> new Point3d(
				(p.x - d_meshBounds.getMinX()) * iaxislen, 
				(p.y - d_meshBounds.getMinY()) * iaxislen, 
				(p.z - d_meshBounds.getMinZ()) * iaxislen);
		
		// Prints the camera lines of one viewpoint; eyeView 0 rotates the points and writes the
		// angles on the fourth line, eyeView 1 writes them on the second line instead.
		BiConsumer<CameraRecord, Integer> writeCamRec = (cameraRecord, eyeView) -> {
		
			boolean persp = cameraRecord.frustum instanceof PerspectiveCamera.FrustumRecord;
			
			// The camera's own zoom scales the FOV-based value; a non-perspective frustum starts
			// from 1.
			double zoom = persp ? aperatureToZoom(FOV) : 1;

			zoom *= cameraRecord.zoom;
			
			boolean forceZeroRoll = eyeView == 0;
			
			double[] rpy = getAxes(cameraRecord, Order.XYZ, forceZeroRoll);
			
			// Yaw plus 90 degrees, wrapped into (-180, 180]: a yaw of 135 degrees gives 225, which
			// wraps to -135.
			double az = rpy[2] + Math.PI/2;
			if (az > Math.PI) {
				az -= 2 * Math.PI;
			}
			
			double azDeg = Math.toDegrees(az);
			double elev = rpy[1];
			
			double elevDeg = Math.toDegrees(elev);
			
			Point3d loc = toSMVPoint.apply(cameraRecord.loc);
			Point3d ref = toSMVPoint.apply(cameraRecord.ref);
			
			double directionAngle = 0;
			double elevationAngle = 0;
			double angleZX0 = 0;
			double angleZX1 = 0;
			switch (eyeView) {
				case 0:
					{

					// The elevation's sign is flipped both for the rotation and for the written
					// angle.
					elevDeg = -elevDeg;

					//set view by rotating about view origin
					Matrix4d xform = getSMVXform(ref, Math.toRadians(azDeg), Math.toRadians(elevDeg));
					// The transform turns about ref, so ref stays where it is and loc moves around
					// it.
					xform.transform(loc);
					xform.transform(ref);

					angleZX0 = azDeg;
					angleZX1 = elevDeg;
				}
				break;
				
				case 1:
				{
					// Elevation is kept just short of straight up or down.
					if (elevDeg < -89.999) {
						elevDeg = -89.999;
					} else if (elevDeg > 89.999) {
						elevDeg = 89.999;
					}
					directionAngle = azDeg;
					elevationAngle = elevDeg;
				}
				break;
				
				default:
				break;
			}

			//export camera
			pw.printf(Locale.US, "%f %f %f %f -1%n", loc.x, loc.y, loc.z, zoom);
			pw.printf(Locale.US, "0.0 %f %f %d%n", directionAngle, elevationAngle, persp ? 0 : 1);

			//center
			pw.printf(Locale.US, "%f %f %f%n", ref.x, ref.y, ref.z);
			
			pw.printf(Locale.US, "%f %f%n", angleZX0, angleZX1);

			// Four rows of an identity 4x4 matrix, written the same for every viewpoint.
			pw.printf(Locale.US, "1.0 0.0 0.0 0.0%n");
			pw.printf(Locale.US, "0.0 1.0 0.0 0.0%n");
			pw.printf(Locale.US, "0.0 0.0 1.0 0.0%n");
			pw.printf(Locale.US, "0.0 0.0 0.0 1.0%n");

		};//writeView();
		
				// Yields an axis-aligned box for the section box, or null when there is none or
				// its geometry is not such a box.
				Function<SectionBox,AABoxGeom> getSectionGeom = sbox -> {
					if (sbox == null) {
						return null;
					} else {
						IGeom geom = sbox.get();
						if (geom instanceof AABoxGeom)
							return (AABoxGeom) geom;
						else {
							// Geometry that does not report exactly six primitives of dimension 1
							// is rejected before any faces are examined.
							if (geom.getNumPrims(1) != 6)
								return null;
							// each axis-aligned face direction sets one bit; all six make a box
							int planes = 0;
							for (IPlanarFace face : GeomUtil.explode(Arrays.asList(geom), IPlanarFace.class)) {
								Vector3d normal = face.getPlane(true).getNormal();
								if (normal.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-06)) {
									planes |= 1;
								} else if (normal.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-06)) {
									planes |= 2;
								} else if (normal.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-06)) {
									planes |= 4;
								} else if (normal.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-06)) {
									planes |= 8;
								} else if (normal.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-06)) {
									planes |= 16;
								} else if (normal.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-06)) {
									planes |= 32;
								}
							}
							// 63 means all six bits are set, one face for each axis direction; the
							// box is then rebuilt from the geometry's bounding box.
							if (planes == 63) {
								return new AABoxGeom(geom.getBoundingBox(new AABox()));
							} else {
								return null;
							}
						}
						
					}
				};
				
				Consumer<SectionBox> writeSectionBox = sbox -> {
					AABoxGeom box = getSectionGeom.apply(sbox);
					if (box == null) {
						// Without a usable box, every flag and bound is zero, so each viewpoint
						// still has the same number of lines.
						pw.printf(Locale.US, "0 0 0 0 0 0 0%n");		
						pw.printf(Locale.US, "0 0 0 0 0 0%n");
					} else {
						pw.printf(Locale.US, "1 1 1 1 1 1 1%n");
						pw.printf(Locale.US, "%f %f %f %f %f %f%n", box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z);
					}
			}; 
		
		int id = 2;
		// Views are written from last to first, and each gets id m + 2: with three views the ids
		// appear as 4, 3, 2.
		for (int m = views.size() - 1; m >= 0; m--) {
			View view = views.get(m);
			Viewpoint viewpoint = view.get(View.PROP_CAMERA);
			
			
			int eyeView = 0;
		// ROAM selects eyeView 1; every other navigation tool selects 0, which also forces zero
		// roll in getAxes.
		switch(view.get(View.PROP_NAV_TOOL)) {
			case ROAM:
				eyeView = 1;
				break;
			default:
				eyeView = 0;
		}
	
	    int rotIndex = 4;			
			
			pw.println("VIEWPOINT5");
			// Header values are eyeView, rotIndex and the view's id.
			pw.printf(Locale.US, "%d %d %d%n", eyeView, rotIndex, id + m);
		
			CameraRecord camera = viewpoint.get();

			writeCamRec.accept(camera, eyeView);

			writeSectionBox.accept(view.get(View.PROP_SECTION_BOX));

			// The view name closes each block on its own line.
			String name = view.getName();
			pw.println(name);
		}//for views
	}//writeViewpoints()

	private void writeUnitPrefs(IniWriter writer) {
		// Nothing is written unless the unit system is EnglishUS; then the count 6 is followed by
		// each Units constant's engUnit on its own line.
		if (EltaBex.getApp().getUnitSystem() instanceof EnglishUS) {
			writer.write("UNITCLASSES", Units.values().length);
			PrintWriter pw = writer.iniWriter;
			for (Units unit : Units.values()) {
				pw.println(unit.engUnit);
			}
		}
	}//writeUnitPrefs()

	private static void writeTours(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
	}//writeTours()
	
	private enum Order {
		XYZ, ZYX;
	}
	
	/**
	 * Built as T(ref)·Rx(elev)·Rz(az)·T(-ref): a point is moved so ref is at the origin, turned
	 * about z, then about x, then moved back.
	 */
	private static Matrix4d getSMVXform(Point3d ref, double az, double elev) {
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.mul(Util.translateMat(
				ref.x, ref.y, ref.z));
		xform.mul(Util.rotMat(1,0,0, elev));
		xform.mul(Util.rotMat(0,0,1, az));
		xform.mul(Util.translateMat(
				-ref.x, -ref.y, -ref.z));
		return xform;
	}

	/**
	 * @return [x(roll), y(pitch), z(yaw)]
	 */
	private static double[] getAxes(CameraRecord cameraRecord, Order system, boolean forceZeroRoll) {
		// Matrix rows are the unit forward vector, the negated cross product of forward and up,
		// and up as stored.
		Vector3d forward = Util3D.vectorN(cameraRecord.loc, cameraRecord.ref);
		Vector3d up = cameraRecord.up;
		Vector3d right = Util3D.cross(forward, up);
		Matrix3d xform = new Matrix3d(
				forward.x, forward.y, forward.z, 
				-right.x, -right.y, -right.z, 
				up.x, up.y, up.z
		);

		// The 1e-9 epsilon decides when roll cannot be told apart and is set to zero.
		return tr2rpy(xform, system, 0.000000001, forceZeroRoll);
	}

	/**
	 * Returns [roll, pitch, yaw] in radians; forceZeroRoll takes the zero-roll formulas even when
	 * roll could be found.
	 */
	private static double[] tr2rpy(Matrix3d m, Order system, double eps, boolean forceZeroRoll) {
		double[] result = new double[] { 0, 0, 0 };

		if (system == Order.XYZ) {
			// With m22 and m12 both near zero, roll and yaw are not separable, so roll is fixed at
			// 0.
			if (forceZeroRoll || (Math.abs(m.m22) < eps) && (Math.abs(m.m12) < eps)) {
				result[0] = 0d; /* roll is zero */
				result[1] = Math.atan2(m.m02, m.m22);
				result[2] = Math.atan2(m.m10, m.m11);
			} else {
				result[0] = Math.atan2(-m.m12, m.m22);
				double sr = Math.sin(result[0]);
				double cr = Math.cos(result[0]);
				result[1] = Math.atan2(m.m02, cr * m.m22 - sr * m.m12);
				result[2] = Math.atan2(-m.m01, m.m00);
			}
		} else {
			if (forceZeroRoll || (Math.abs(m.m00) < eps) && (Math.abs(m.m10) < eps)) {
				result[0] = 0d; /* roll is zero */
				result[1] = Math.atan2(-m.m20, m.m00);
				result[2] = Math.atan2(-m.m12, m.m11);
			} else {
				result[0] = Math.atan2(m.m10, m.m00);
				double sp = Math.sin(result[0]);
				double cp = Math.cos(result[0]);
				result[1] = Math.atan2(-m.m20, cp * m.m00 + sp * m.m10);
				result[2] = Math.atan2(sp * m.m02 - cp * m.m12, cp * m.m11 - sp * m.m01);
			}
		}

		return result;
	}

	/**
	 * Thin wrapper over a PrintWriter; PrintWriter does not throw IOException on writes but sets
	 * its error flag instead.
	 */
	private static class IniWriter {

		final PrintWriter iniWriter;

		public IniWriter(OutputStream out) throws IOException {
			iniWriter = new PrintWriter(new OutputStreamWriter(out));
		}

		/**
		 * write("LIGHTPOS0", 0, 0, 0, 1) yields "LIGHTPOS0" then "0 0 0 1"; values use toString,
		 * so doubles print as 0.2 rather than in %f form.
		 */
		public void write(String s, Object...objs) {
			iniWriter.println(s);
			for (int i=0; i<objs.length; i++) {
				if (i != 0)
					iniWriter.print(' ');
				iniWriter.print(objs[i].toString());
			}
			iniWriter.println();
		}

		public void flush() {
			iniWriter.flush();
		}
	}//IniWriter{}


	/**
	 * Pairs each quantity with an SI and an English unit code; writeUnitPrefs writes only engUnit.
	 */
	public static enum Units {
		TEMPERATURE(TEMPUNIT_CELCIUS,TEMPUNIT_FARENHEIT),
		VELOCITY(VELOUNIT_METER_SECOND,VELOUNIT_FOOT_SECOND),
		DISTANCE(DISTUNIT_METER,DISTUNIT_FOOT),
		VOLUME_FLOW(VOLFLOWUNIT_METER3_SECOND,VOLFLOWUNIT_CFM),
		MASS_FRACTION(MASSFRACUNIT_KG_KG,MASSFRACUNIT_KG_KG),
		CONCENTRATION(CONCUNIT_MOL_MOL,CONCUNIT_MOL_MOL);
		
		public final int siUnit, engUnit;
		
		Units(int siUnit, int engUnit) {
			this.siUnit = siUnit;
			this.engUnit = engUnit;
		}
	}//class Units{}
	
	/**
	 * Codes are numbered from 0 within each quantity, so the same number means different units in
	 * different groups.
	 */
	public static final int
		TEMPUNIT_CELCIUS = 0,
		TEMPUNIT_FARENHEIT = 1,
		TEMP_KELVIN = 2,
		
		VELOUNIT_METER_SECOND = 0,
		VELOUNIT_MPH = 1,
		VELOUNIT_FOOT_SECOND = 2,
		
		DISTUNIT_METER = 0,
		DISTUNIT_FOOT = 1,
		
		VOLFLOWUNIT_METER3_SECOND = 0,
		VOLFLOWUNIT_CFM = 1,
		
		MASSFRACUNIT_KG_KG = 0,
		MASSFRACUNIT_G_KG = 1,
		
		CONCUNIT_MOL_MOL = 0,
		CONCUNIT_PPM = 1;

}

package eltabex.domain.appearance;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A named surface appearance whose texture images map onto a plane with the given width and
 * height. Identity equality keeps it usable as a key in identity-based maps; pseudoEquals compares
 * contents.
 */
public class Material extends NamedPyroObject implements IAdvancedMaterial
{
	private static final long serialVersionUID = 1L;
	
	private static enum PropVersion
	{
		VERSION_0000, VERSION_0001, VERSION_0002;
		
		/**
		 * The last constant is always the current version, so adding a new constant moves curr()
		 * forward.
		 */
		public static PropVersion curr() { return values()[values().length - 1]; }
	}
	
	private static final TypedProp<Integer> PROP_VERSION = TypedProps.newProp("version", 0);
	private static final TypedProp<String> PROP_MAT_NAME = TypedProps.newProp("name", String.class);
	
	private static final TypedProp<UnitDouble> PROP_WIDTH = TypedProps.newProp("width", UnitDouble.class,
		new UnitDouble(1, SI.METER));
	private static final TypedProp<UnitDouble> PROP_HEIGHT = TypedProps.newProp("height", UnitDouble.class,
		new UnitDouble(1, SI.METER));
	
	/** @deprecated from version 1 */
	@Deprecated
	private static final TypedProp<String> PROP_UNITS = TypedProps.newProp("length_unit",
		SI.METER.toString());
	
	private UnitDouble d_width;
	private UnitDouble d_height;
	private IMatAttrs d_material;

	/**
	 * Constructs a new Material with the specified data. The texture dimensions are set to the
	 * default values.
	 * 
	 * @param name
	 *            A unique identification name
	 * @param mat
	 *            The material attributes
	 */
	public Material(String name, IMatAttrs mat)
	{
		this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
	}

	/**
	 * Constructs a new Material with the specified data.
	 * 
	 * @param name
	 *            A unique identification name
	 * @param mat
	 *            The material attributes
	 * @param width
	 *            The width of the texture when mapped to a plane in 3-D space
	 * @param height
	 *            The height of the texture when mapped to a plane in 3-D space
	 */
	public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height)
	{
		super(name);
		d_material = mat;
		d_width = width;
		d_height = height;
	}

	/**
	 * Performs reference compare for identity.
	 * 
	 * @param obj
	 *            The object to test against
	 * @return "true" if "obj" is the same as this
	 */
	public boolean equals(Object obj)
	{
		// Identity comparison, so two materials with equal contents are still distinct keys in
		// MaterialDB's entry map.
		return obj == this;
	}

	public Material clone()
	{
		// The shallow copy shares the attribute object and both sizes with the original.
		Material clone = (Material) super.clone();
		// we can share the texturer because it is immutable
		return clone;
	}

	/** Possibly different from equals() because it tests by contents. */
	public boolean pseudoEquals(Material mat)
	{
		// Sizes match within an absolute tolerance of 1e-12, so rounding noise from unit
		// conversion does not separate otherwise equal materials.
		return mat == this
			|| mat != null
			&& getName().equals(mat.getName())
			&& d_width.epsilonEquals(mat.d_width, 1e-12)
			&& d_height.epsilonEquals(mat.d_height, 1e-12)
			&& MatUtil.makeImagesHashable(d_material).equals(mat.d_material);
	}

	/** Possibly different from hashCode() because it identifies by contents. */
	public int pseudoHashCode()
	{
		// The sum ignores the width and height tolerance used by pseudoEquals, so materials that
		// differ by less than 1e-12 can still hash differently.
		return getName().hashCode() + d_width.hashCode() + d_height.hashCode()
			+ MatUtil.makeImagesHashable(d_material).hashCode();
	}
	
	public List<IImage> getImages()
	{
		List<IImage> images = new ArrayList<>();
		// Images are listed in MatChannel order, and channels without a texture are skipped;
		// setImages depends on this order.
		for(MatChannel chnl : MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null)
			{
				images.add(tex.image);
			}
		}
		return images;
	}
	
	/**
	 * <b>This must be the same order as {@link #getImages()} returns them.</b>
	 */
	public void setImages(List<? extends IImage> images) throws IOException
	{
		// An empty list leaves the material unchanged and fires no event.
		if(images.isEmpty()) return;
		// Only MatAttrs can build a replacement through applyTexture; any other attribute type is
		// left unchanged.
		if(!(d_material instanceof MatAttrs)) return;
		MatAttrs dmat = (MatAttrs) d_material;
		
		int ix = 0;
		for(MatChannel chnl : MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null)
			{
				// The list must hold one image for each textured channel; a shorter list throws
				// IndexOutOfBoundsException after some textures may already have been applied to
				// the local copy.
				IImage newImg = images.get(ix++);
				tex = tex.apply(newImg);
				dmat = dmat.applyTexture(chnl, tex);
			}
		}
		
		// The new attributes are published only after every channel has been rebuilt.
		d_material = dmat;
		changedEvt();
	}

	/**
	 * Changes the material attributes. Calling <code>setAttributes()</code> will fire an event to
	 * any registered listeners.
	 * 
	 * @param mat
	 *            The new material attributes
	 */
	public void setAttributes(IMatAttrs mat)
	{
		d_material = mat;
		changedEvt();
	}

	/**
	 * Gets the material attributes.
	 * 
	 * @return The material attributes
	 */
	public IMatAttrs getAttributes()
	{
		return d_material;
	}

	public UnitDouble getWidth()
	{
		return d_width;
	}
	protected void setWidth(UnitDouble width)
	{
		d_width = width;
		changedEvt();
	}
	public UnitDouble getHeight()
	{
		return d_height;
	}
	protected void setHeight(UnitDouble height)
	{
		d_height = height;
		changedEvt();
	}
	public void setSize(UnitDouble width, UnitDouble height)
	{
		// No event fires when both sizes are already equal.
		if(!d_width.equals(width) || !d_height.equals(height))
		{
			d_width = width;
			d_height = height;
			changedEvt();
		}
	}

	/**
	 * Returns whether or not the material is valid. The material is not valid if it uses a
	 * texture whose image is not valid.
	 * 
	 * @return Whether the material is valid
	 */
	public boolean isValid()
	{
		for(MatChannel chnl : MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null)
			{
				// Stops at the first textured channel whose image is invalid.
				if(!tex.image.isValid())
				{
					return false;
				}
			}
		}
		return true;
	}

	public static BufferedImage makeSafe(BufferedImage img)
	{
		if(img == null) return null;
		
		// Redraws the image into an opaque RGB buffer. Any alpha is dropped, so transparent pixels
		// take the buffer's black background.
		BufferedImage compat = new BufferedImage(img.getWidth(),
			img.getHeight(),
			BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = compat.createGraphics();
		g2d.drawImage(img, null, 0, 0);
		g2d.dispose();
		return compat;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("[[Texture]");
		for(MatChannel chnl : MatChannel.values())
		{
			if(MatUtil.isSupported(d_material, chnl))
			{
				Color c = d_material.getColor(chnl);
				Texture tex = d_material.getTexture(chnl);
				sb.append(chnl.name());
				sb.append(": ");
				if(c != null)
				{
					sb.append("color=");
					sb.append(c.toString());
					sb.append(" ");
				}
				if(tex != null)
				{
					sb.append("tex=");
					sb.append(new File(tex.image.getFilename()).getName());
					sb.append(" ");
				}
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Stream format version. readObject reads this value and ignores it, so the field order
		// below must not change.
		final int version = 1;
		oos.writeInt(version);
		
		// The cache flag is set only on streams that accept properties; otherwise the texture
		// images are not stored with the material.
		if(oos instanceof IPropertySet)
		{
			((IPropertySet) oos).set(Texture.PROP_CACHE_IN_STREAM, true);
		}
		else
		{
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
		}
		oos.writeObject(d_material);
		oos.writeObject(d_width);
		oos.writeObject(d_height);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.readInt();
		d_material = (IMatAttrs) ois.readObject();
		d_width = (UnitDouble) ois.readObject();
		d_height = (UnitDouble) ois.readObject();
	}

	public void save(File dir, String filename) throws IOException
	{		
		TeciProps tp = new TeciProps();
		
		tp.set(PROP_MAT_NAME, this.getName());
		tp.set(PROP_VERSION, PropVersion.curr().ordinal());
		tp.set(PROP_WIDTH, getWidth());
		tp.set(PROP_HEIGHT, getHeight());
		
		// Image paths are stored relative to the save directory so that the material folder can be
		// moved as a whole.
		getAttributes().save(tp, img -> {
			File file = new File(img.getFilename());
			return FilenameManager.getRelativeFilename(dir, file, false);
		});
		
		File f = new File(dir, filename);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(f);
			tp.storeToXML(fos, null);
		}
		catch(Throwable t)
		{
			// IOExceptions pass through unchanged; any other failure is wrapped so the method
			// throws only IOException.
			if(t instanceof IOException) throw (IOException) t;
			throw new IOException(t);
		}
		finally
		{
			if(fos != null)
			{
				fos.close();
			}
		}
	}
	
	public static Material load(File dir, String filename) throws IOException
	{
		File propsFile = new File(dir, filename);
		TeciProps tp = loadProps(propsFile);
		
		String name = tp.getString(PROP_MAT_NAME);
		// Falls back to the file name without its extension when the name property is missing.
		if(name == null)
		{
			name = FilenameManager.splitFilename(filename)[0];
		}
		
		UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
		UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);
		
		// Relative texture names are resolved against the directory that holds the properties
		// file.
		IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
			File file = FilenameManager.resolveFile(dir, fn, false);
			return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
		});
		
		return new Material(name, matAttrs, width, height);
	}
	
	private static TeciProps loadProps(File infoFile) throws IOException
	{
		try(InputStream is = new FileInputStream(infoFile))
		{
			TeciProps tp = new TeciProps();
			tp.loadFromXML(is);
			
			int version = tp.getInt(PROP_VERSION);
			// Version 0 files have no name, store plain numbers with a separate unit property, and
			// keep one diffuse image next to the file. The properties are rewritten in place into
			// the current layout.
			if(version < PropVersion.VERSION_0001.ordinal())
			{
				
				String name = FilenameManager.splitFilename(infoFile.getName())[0];
				tp.set(PROP_MAT_NAME, name);
				
				Unit lenUnit = getLenUnit(tp);
				// Version 0 widths are bare numbers in the legacy unit. The default is 1 m
				// converted into that unit; for feet that is about 3.28.
				double width = tp.getDouble((String) PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
				double height = tp.getDouble((String) PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));
				
				tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
				tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
				tp.remove(PROP_UNITS);
				
				// Marks the upgraded properties as current. The local version variable keeps its
				// old value, so the next step still runs.
				tp.set(PROP_VERSION, PropVersion.curr().ordinal());
				
				// assume the file has a single "diffuse" file next to it with the same name
				String imgName = infoFile.getName();
				imgName = FilenameManager.splitFilename(imgName)[0];
				
				tp.set("diffuse.tex", imgName);
				
				// The diffuse colour is white, so the texture shows without a tint.
				IMatAttrs.DIFFUSE_COLOR.save(tp, i -> "", Color.WHITE);
			}
			// Applies to both version 0 and version 1 files, so upgrades stack one after the
			// other.
			if(version < PropVersion.VERSION_0002.ordinal())
			{
				// Add a default specular color
				IMatAttrs.SPECULAR_COLOR.save(tp, i -> "", IMatAttrs.SPECULAR_COLOR.defVal);
			}
			
			return tp;
		}
	}
	
	private static Unit getLenUnit(TeciProps props)
	{
		String prop = props.getString(PROP_UNITS);
		if(prop == null) return SI.METER;
		
		final int UNIT_METERS = 0;
		final int UNIT_FEET = 1;
		
		// Legacy files may hold an integer code: 0 means meters and 1 means feet. Any other value
		// is parsed as a unit name.
		if(prop.equals(Integer.toString(UNIT_METERS)))
			return SI.METER;
		else if(prop.equals(Integer.toString(UNIT_FEET)))
			return NonSI.FOOT;
		else
		{
			try
			{
				Unit u = Unit.valueOf(prop);
				if(UnitDouble.areCompatible(u, SI.METER))
					return u;
				else
				{
					String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
					System.err.println(msg);
				}
			}
			catch(IllegalArgumentException e)
			{
				String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
				System.err.println(txt);
			}
		}
		
		// Unknown or non-length units fall back to meters after the message is printed.
		return SI.METER;
	}
}

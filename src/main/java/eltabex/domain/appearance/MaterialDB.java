/*
 * Keeps a set of appearance materials, each tagged in d_materials as local (embedded in the model)
 * or file-backed (an XML props file in a "textures" folder under the user or application
 * directory). scan() clears the set and reloads it from those folders, and loadFrom() merges
 * another database's local materials into it. importToDB() copies a local material's images and
 * props into the user folder and re-adds it as file-backed. add(Material, boolean) and
 * remove(Material, boolean) keep the parent collection and d_materials in step, so changes should
 * go through them.
 */
package eltabex.domain.appearance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theTimer;

public class MaterialDB extends Composite<Material> implements IMaterialDB
{
	static final long serialVersionUID = 68132489912485147L;
	
	private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());
	
	private static enum Version
	{
		VERSION_0000;
		
		public static Version curr() { return values()[values().length - 1]; }
	}
	
	/** Flags for how to handle the file system when loading images. */
	public static final int FS_OPTIONS = 3;
	
	public static final String TEX_DIR_NAME = "textures";
	private static final String INFO_EXTN = "xml";
	
	private transient File d_appStaticDir;
	private transient File d_userAppDataDir;
	/**
	 * Keyed by identity and transient, so readObject must rebuild it; a material held by the
	 * parent but missing here counts as neither local nor permanent.
	 */
	private transient Map<Material, Entry> d_materials;

	public MaterialDB()
	{
		this(null, null);
	}
	public MaterialDB(File appDir, File userDir)
	{
		super(Intl.intl("Appearances"), Material.class);
		d_appStaticDir = appDir;
		d_userAppDataDir = userDir;
		d_materials = new LinkedIdentityHashMap<>();
	}
	
	public void setDBDirs(File appDir, File userDir)
	{
		d_appStaticDir = appDir;
		d_userAppDataDir = userDir;
	}
	
	/** Update this database to match the supplied database. */
	public void loadFrom(MaterialDB db)
	{
		reset();
		
		// reset() has already dropped local materials, so an empty source leaves only the
		// file-backed ones.
		if(db.flatten().isEmpty()) return;
		
		// build current map
		Map<HashMaterial, Material> matSet = new HashMap<>();
		// Built after reset(), so this map holds only file-backed materials, keyed by HashMaterial
		// so that matching goes by content.
		for(Material mat : flatten())
		{
			matSet.put(new HashMaterial(mat), mat);
		}
		
		// loop through other collection's materials
		for(Material mat : db.flatten())
		{
			if(!db.isLocal(mat))
			{
				// we are only importing embedded materials
				continue;
			}
			HashMaterial hmat = new HashMaterial(mat);
			Material existing = matSet.get(hmat);
			if(existing != null)
			{
				// replace the existing material
				remove(existing, false);
				// The incoming copy takes the matched file-backed slot (local=false), and the old
				// instance's props file is kept because deleteFiles is false.
				add(mat, false);
			}
			else
			{
				add(mat, true);
			}
		}
	}
	
	protected void removeLocal()
	{
		// Local materials are gathered first and then removed; deleteFiles has no effect here
		// because remove() deletes files only for file-backed entries.
		List<Material> toRemove = new ArrayList<>();
		for(Material mat : flatten())
		{
			if(isLocal(mat))
			{
				toRemove.add(mat);
			}
		}
		for(Material mat : toRemove)
		{
			remove(mat, false);
		}
	}
	
	/** Serialization is handled by writeObject() and readObject(). */
	protected boolean getSerializeMembersEnabled()
	{
		// With member serialization off, the list written by writeObject is the only state that is
		// stored.
		return false;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Version ordinal written first; readObject reads it and ignores it.
		out.writeInt(Version.curr().ordinal());
		
		Set<Material> inUseAppearances = Collections.emptySet();
		if(getDomain() != null)
		{
			PyroMod domain = getDomain();
			
			inUseAppearances = domain.getInUseAppearances();
		}
		
		List<Material> toWrite = new ArrayList<>();
		for(Material mat : flatten())
		{
			// Local materials are always written; file-backed ones only when the domain reports
			// them in use, and with no domain none are.
			if(isLocal(mat) || inUseAppearances.contains(mat))
			{
				toWrite.add(mat);
			}
		}
		
		out.writeObject(toWrite);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.readInt();
		
		// The constructor does not run during deserialization, so the transient map would be null
		// here without this line.
		d_materials = new LinkedIdentityHashMap<>();
		Collection<Material> materials = (Collection<Material>) in.readObject();
		for(Material tex : materials)
		{
			// add(IPyroObject) marks each material local, so file-backed materials that were
			// written in use come back as local.
			add(tex);
		}
	}
	
	public File getTexDir(File dir)
	{
		// A null directory gives null, which scanDir treats as nothing to scan.
		if(dir == null) return null;
		
		File texDir = new File(dir, TEX_DIR_NAME);
		if(!texDir.isDirectory())
		{
			// A plain file named "textures" is deleted to make room for the directory; mkdir's
			// result is not checked, so the returned path may still not be a directory.
			if(texDir.exists()) texDir.delete();
			texDir.mkdir();
		}
		return texDir;
	}
	
	public FilenameFilter getPropFilenameFilter()
	{
		final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
		
		return new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				File file = new File(dir, name);
				// Accepts only regular files whose name passes the "xml" extension filter.
				return file.isFile() && fileFilter.accept(file);
			}
		};
	}
	
	public void scan()
	{
		// Every tracked material is dropped without deleting files before the folders are read
		// again.
		removeAll(new ArrayList<>(d_materials.keySet()), false);
		
		// Scan the user directory first, then the application directory
		scanDir(getTexDir(d_userAppDataDir));
		scanDir(getTexDir(d_appStaticDir));
	}

	private void scanDir(File texDir)
	{
		System.out.printf("Scanning materials...");
		System.out.flush();
		theTimer timer = new theTimer();
		
		// listFiles gives null for a missing or unreadable directory.
		File[] matFiles = texDir == null ? null : texDir.listFiles(getPropFilenameFilter());
		if(matFiles == null) return;
		
		for(File matFile : matFiles)
		{
			try
			{
				// A failure on one file is logged and the scan moves on to the next file.
				Material mat = loadDBMat(matFile);
				
				// Scanned materials are file-backed (local=false).
				add(mat, false);
			}
			catch(Throwable t)
			{
				TeciLogging.log(LOGGER, t);
			}
		}
		
		System.out.printf("done (%g sec)%n", timer.curr());
	}
	
	/** @param infoFile i.e., one of the <filename>.xml files */
	protected Material loadDBMat(File infoFile) throws IOException
	{
		if(!infoFile.exists()) return null;
		// Image names in the props file are resolved against the props file's own directory.
		return Material.load(infoFile.getParentFile(), infoFile.getName());
	}
	
	protected void saveDBMat(Material mat) throws IOException
	{
		// Writes to the application folder's props file if one exists under this name, otherwise
		// to the user folder.
		File file = getDBPropsFile(mat);
		mat.save(file.getParentFile(), file.getName());
	}

	public static IImage cacheImage(IImage img)
	{
		return img.cacheImage();
	}

	public void updateFile(Material tex) throws IOException
	{
		// Only save materials that are permanent
		if(isPermanent(tex))
		{
			// Local materials are never written to disk.
			saveDBMat(tex);
		}
	}

	public boolean isLocal(Material tex)
	{
		// The texture is local if its entry is marked local
		Entry entry = d_materials.get(tex);
		return entry != null && entry.local;
	}
	
	/** Returns true if the texture is associated with a file. */
	public boolean isPermanent(Material tex)
	{
		// The texture is permanent if it is in the database
		Entry entry = d_materials.get(tex);
		return entry != null && !entry.local;
	}

	private File getDBPropsFile(Material mat)
	{
		// With a null directory, File(null, child) yields the relative path "textures/<name>.xml".
		File appProps = getPropsFile(d_appStaticDir, TEX_DIR_NAME, mat.getName());
		if(appProps.exists())
		{
			return appProps;
		}
		else
		{
			return getPropsFile(d_userAppDataDir, TEX_DIR_NAME, mat.getName());
		}
	}
	
	private static File getPropsFile(File dir, String texDir, String matName)
	{
		dir = new File(dir, texDir);
		return new File(dir, matName + "." + INFO_EXTN);
	}
	
	public boolean add(IPyroObject tex)
	{
		if(!(tex instanceof Material))
		{
			return false;
		}
		return add((Material)tex, true);
	}
	protected boolean add(Material tex, boolean local)
	{
		boolean result = super.add(tex);
		if(result)
		{
			d_materials.put(tex, new Entry(local));
		}
		return result;
	}
	
	/** Copies the material to the texture database if it is local. */
	public boolean importToDB(Material mat) throws Exception
	{
		// Only local materials can be imported; anything else returns false with no changes.
		if(!isLocal(mat)) return false;
		
		// copy the image to the texture db directory if it is not already there
		List<IImage> images = mat.getImages();
		List<IImage> newImages = new ArrayList<>(images.size());
		for(IImage img : images)
		{
			boolean saveImg = true;
			
			File srcFile = new File(img.getFilename());
			File userDest = new File(getTexDir(d_userAppDataDir), srcFile.getName());
			File appDest = new File(getTexDir(d_appStaticDir), srcFile.getName());
			
			// The user folder wins when both folders hold an image with this file name.
			File existing =
				userDest.exists() ? userDest : appDest.exists() ? appDest : null;
			if(existing != null)
			{
				// either the user or application directory has an image by this name
				IImage existingImg = loadImage(existing.getAbsolutePath());
				
				// Identical content reuses the existing file with no copy; different content gets
				// a numbered name beside the existing file, which may be in the application
				// folder.
				if(existingImg.makeHashable().equals(img))
				{
					// images are the same
					saveImg = false;
					userDest = existing;
				}
				else
				{
					// images are different. we will need to come up with a unique filename
					userDest = findNewFilename(existing);
				}
			}
			
			if(saveImg)
			{
				System.out.print("Copying image to db: \"" + userDest.getName() + "\"...");
				
				int saveOptions = 1;
				if(!img.save(userDest.getAbsolutePath(), saveOptions))
				{
					throw new IOException(String.format(Intl.intl("Could not save image to %s."),
						userDest.getAbsolutePath()));
				}
				
				System.out.println("done");
			}
			
			// Reloaded from the destination so the material points at the database copy; the order
			// matches getImages(), as setImages() requires.
			newImages.add(loadImage(userDest.getAbsolutePath()));
		}
		mat.setImages(newImages);
		
		// save the material
		File propsFile = getDBPropsFile(mat);
		// On a name clash the material is renamed to the free numbered name, e.g. an existing
		// "brick.xml" gives "brick_1.xml" and the name "brick_1".
		if(propsFile.exists())
		{
			propsFile = findNewFilename(propsFile);
			mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
		}
		saveDBMat(mat);
		
		// replace the instance of the material in the texture db with this instance
		remove(mat, false);
		// Re-added with local=false, so isPermanent() is now true for this material.
		add(mat, false);
		
		return true;
	}
	
	public static IImage loadImage(String path)
	{
		return ImageManager.getImage(path, 3, 0);
	}
	
	/**
	 * Returns the file unchanged if it does not exist; otherwise it tries numbered names. For
	 * "wood_3.png" the id starts at 3 and the base becomes "wood", so it tries wood_3.png, then
	 * wood_4.png, and so on; a non-numeric suffix keeps the full base and starts at 1.
	 */
	private static File findNewFilename(File file)
	{
		File dir = file.getParentFile();
		String[] name = FilenameManager.splitFilename(file.getName());
		int lastUnderscore = name[0].lastIndexOf('_');
		int id = 1;
		if(lastUnderscore > 0)
		{
			String idStr = name[0].substring(lastUnderscore + 1);
			try
			{
				id = Integer.parseInt(idStr);
				// must be successful to get to this point
				name[0] = name[0].substring(0, lastUnderscore);
			}
			catch(NumberFormatException e)
			{
			}
		}
		while(file.exists())
		{
			String testName = name[0] + "_" + Integer.toString(id++) + "." + name[1];
			file = new File(dir, testName);
		}
		return file;
	}

	public boolean remove(IPyroObject obj)
	{
		if(!(obj instanceof Material)) return false;
		
		Material mat = (Material) obj;
		return remove(mat, true);
	}
	public boolean remove(Material tex, boolean deleteFiles)
	{
		// pause updates, since there could be listeners on the texture
		pauseUpdates();
		// resumeUpdates() sits in finally so it runs on every early return or exception.
		try
		{
			if(!super.remove(tex)) return false;
			
			Entry removedEntry = d_materials.remove(tex);
			// A material in the parent but not in the map is still reported as removed, with no
			// file handling.
			if(removedEntry == null) return true;
			
			// Only a file-backed material with deleteFiles set has its props file deleted; its
			// images are left on disk.
			if(!removedEntry.local && deleteFiles)
			{
				File propsFile = getDBPropsFile(tex);
				
				List<File> files = new ArrayList<>();
				files.add(propsFile);
				
				for(File file : files)
				{
					file.delete();
				}
			}
			
			// the texture was removed
			return true;
		}
		finally
		{
			resumeUpdates();
		}
	}
	
	public void removeAll(Collection<? extends Material> materials, boolean deleteFiles)
	{
		for(Material tex : materials)
		{
			remove(tex, deleteFiles);
		}
	}
	
	public void reset()
	{
		// Only local materials are cleared; file-backed ones stay.
		removeLocal();
	}
	
	private static class Entry
	{
		public boolean local;
		public Entry(boolean local)
		{
			this.local = local;
		}
	}
}

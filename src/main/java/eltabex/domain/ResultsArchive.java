/*
 * Keeps a list of records of archived simulation results and moves result files between a results
 * folder and its "archive" subfolder. archive() creates that subfolder, hands the files to an
 * IMethod, optionally deletes the originals and records the outcome; restore() and remove() later
 * work from a record's stored location and method. The two method singletons store either a plain
 * folder of copies or one zip file. Each resolves back to its singleton when deserialized, so
 * records read from a saved model still refer to the same constants.
 */
package eltabex.domain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The archived results of earlier simulations of the model. Archiving copies (or zips) result
 * files into the "archive" folder beside them and records it; restoring copies them back.
 */
public class ResultsArchive implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Name of the folder, beside the results, that holds the archives. */
    public static final String ARCHIVE_DIR = "archive";

    /** How results are stored in an archive. */
    public interface IMethod extends Serializable
    {
        /** Stores the files; @return the archive created (a folder or a file) */
        File archive(Collection<File> files, File archiveDir, String name, Object options) throws IOException;

        /** Copies the archived files into the folder. */
        void restore(File archive, File destDir) throws IOException;
    }

    /** Options of the compressed method: the zip compression level, 0 (none) to 9 (best). */
    public static final class CompressedOptions implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public final int level;

        /**
         * Out-of-range levels are clamped rather than rejected: 12 becomes 9 and -3 becomes 0.
         */
        public CompressedOptions(int level) { this.level = Math.max(0, Math.min(9, level)); }
    }

    /** Files copied into a folder. */
    public static final IMethod DIRECTORY = new DirectoryMethod();
    /** Files stored in a zip file. */
    public static final IMethod COMPRESSED = new CompressedMethod();

    /** One archive of results. */
    public static final class Record implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String name;
        /** Creation time, milliseconds since the epoch. */
        public final long dateCreated;
        /** Path of the archive folder or file. */
        public final String location;
        public final IMethod method;

        public Record(String name, long dateCreated, String location, IMethod method)
        {
            this.name = name;
            this.dateCreated = dateCreated;
            this.location = location;
            this.method = method;
        }

        @Override
        public String toString() { return name; }
    }

    /**
     * Records are kept in the order they were archived; getRecords hands out a read-only view, so
     * changes go through archive() and remove().
     */
    private final List<Record> d_records = new ArrayList<>();

    public List<Record> getRecords() { return Collections.unmodifiableList(d_records); }

    /**
     * Archives the result files, which lie in resultsDir.
     * @param retain false to delete the originals once archived
     */
    public Record archive(File resultsDir, Collection<File> files, String name, IMethod method, Object options,
        boolean retain) throws IOException
    {
        File archiveDir = new File(resultsDir, ARCHIVE_DIR);
        Files.createDirectories(archiveDir.toPath());
        // The method gets the cleaned name, while the record below keeps the name as given; for
        // example, "a/b" is shown unchanged but stored as "a_b".
        File archive = method.archive(files, archiveDir, safeName(name), options);
        // Deletion happens only after the method has returned, so if archiving throws, the
        // originals stay and no record is added.
        if (!retain)
            for (File f : files)
                Files.deleteIfExists(f.toPath());
        Record rec = new Record(name, System.currentTimeMillis(), archive.getAbsolutePath(), method);
        d_records.add(rec);
        return rec;
    }

    /** Copies the archived files of the record into the folder. */
    public void restore(Record rec, File destDir) throws IOException
    {
        Files.createDirectories(destDir.toPath());
        rec.method.restore(new File(rec.location), destDir);
    }

    /** Forgets the record and deletes its archive. */
    public void remove(Record rec) throws IOException
    {
        // The record leaves the list first, so it is gone even if deleting the archive then
        // throws.
        d_records.remove(rec);
        deleteTree(new File(rec.location).toPath());
    }

    private static String safeName(String name)
    {
        // The characters \ / : * ? " < > | become underscores and outer blanks are trimmed, so "
        // run:1 " becomes "run_1"; a name of only blanks falls back to "results".
        String s = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return s.isEmpty() ? "results" : s;
    }

    private static File unique(File dir, String base, String ext)
    {
        File f = new File(dir, base + ext);
        // Counts up from 1 until a name is free. If "run.zip" exists the result is "run_1.zip",
        // and if that exists too, "run_2.zip". Nothing is created here, so the name is only known
        // to be free at the moment of the check.
        for (int i = 1; f.exists(); i++)
            f = new File(dir, base + "_" + i + ext);
        return f;
    }

    /**
     * Deletes children before their folder, since Files.delete fails on a folder that is not
     * empty; a path that does not exist is left alone.
     */
    private static void deleteTree(Path p) throws IOException
    {
        if (!Files.exists(p))
            return;
        if (Files.isDirectory(p))
            try (Stream<Path> children = Files.list(p))
            {
                for (Path c : children.toList())
                    deleteTree(c);
            }
        Files.delete(p);
    }

    private static final class DirectoryMethod implements IMethod
    {
        private static final long serialVersionUID = 1L;

        @Override
        public File archive(Collection<File> files, File archiveDir, String name, Object options) throws IOException
        {
            // With an empty extension the archive is a folder, made unique in the same way as the
            // zip files.
            File dir = unique(archiveDir, name, "");
            Files.createDirectories(dir.toPath());
            for (File f : files)
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dir;
        }

        @Override
        public void restore(File archive, File destDir) throws IOException
        {
            // listFiles returns null when the archive is not a readable folder, and that case
            // becomes an IOException; the loop below skips any subfolders.
            File[] files = archive.listFiles();
            if (files == null)
                throw new IOException("Archive not found: " + archive);
            for (File f : files)
                if (f.isFile())
                    Files.copy(f.toPath(), new File(destDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        /**
         * Without this, deserialization would create a second DirectoryMethod; returning the
         * constant keeps DIRECTORY the single instance.
         */
        private Object readResolve() { return DIRECTORY; }
    }

    private static final class CompressedMethod implements IMethod
    {
        private static final long serialVersionUID = 1L;

        @Override
        public File archive(Collection<File> files, File archiveDir, String name, Object options) throws IOException
        {
            File zip = unique(archiveDir, name, ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip.toPath()))))
            {
                // Options that are not CompressedOptions, null included, give the best
                // compression, level 9.
                out.setLevel(options instanceof CompressedOptions o ? o.level : 9);
                for (File f : files)
                {
                    out.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), out);
                    out.closeEntry();
                }
            }
            return zip;
        }

        @Override
        public void restore(File archive, File destDir) throws IOException
        {
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath()))))
            {
                for (ZipEntry e; (e = in.getNextEntry()) != null; )
                {
                    if (e.isDirectory())
                        continue;
                    // Any folder part of the entry name is dropped, so each file lands directly in
                    // destDir, matching the flat layout archive() writes; an existing file of that
                    // name is overwritten.
                    File out = new File(destDir, new File(e.getName()).getName());
                    try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(out.toPath())))
                    {
                        // Only os is closed here; the zip stream must stay open for the next
                        // entry.
                        copy(in, os);
                    }
                }
            }
        }

        private static void copy(InputStream in, OutputStream out) throws IOException
        {
            byte[] buf = new byte[8192];
            // Stops when read() returns -1 at the end of the current entry.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }

        private Object readResolve() { return COMPRESSED; }
    }
}

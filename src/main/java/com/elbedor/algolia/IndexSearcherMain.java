/*
 * Prints every published record of one or more index files to standard output. With a directory
 * argument, each plain file whose name contains "zip" has its first ".idx" entry extracted under
 * /tmp and printed. Other children whose names contain ".idx" are printed in place. Any other
 * argument is printed as a single index file. resolveInside rejects archive entry names that
 * resolve outside the folder they are extracted into.
 */
package com.elbedor.algolia;

import com.algolia.search.Index;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IndexSearcherMain {
	public static void main(String[] args) throws FileNotFoundException {
		if(args.length < 1) {
			System.out.println("call with a directory or filename to search all zip or .idx files");
			System.exit(-1);
		}
		
		String directory = args[0];
		
		Index.initLibrary("elbedor");
		File dir = new File(directory);
		if(dir.isDirectory()) {
			for(File child : dir.listFiles()) {
				// Matching ignores case and uses substrings, so "a.ZIP.bak" is opened as an
				// archive too.
				if (!child.isDirectory() && child.getName().toLowerCase().contains("zip")) {
					String fn = getIndexFile(child);
					dumpFile(fn);
				} else if(child.getName().toLowerCase().contains(".idx")) {
					dumpFile(child.getAbsolutePath());
				}
			}
		} else {
			dumpFile(directory);
		}
		System.exit(0);
		
	}
	
	private static void dumpFile(String fileName) throws FileNotFoundException {
		// getIndexFile returns null when an archive has no ".idx" entry or cannot be read, and
		// such archives are skipped without output.
		if(fileName != null) {
			MapObjectListener listener = new MapObjectListener();
			Index<MapObjectIndexable> mapidx = new Index<MapObjectIndexable>(listener, fileName, MapObjectIndexable.class);
			Map<String, MapObjectIndexable> entries = mapidx.getAllPublishedEntriesByUID();
			Collection<MapObjectIndexable> records = entries.values();
			System.out.println("File: " + fileName);
			for(MapObjectIndexable record : records) {
				System.out.println(record);
			}
		}
	}

	/**
	 * Returns the extracted path of the first ".idx" entry found, or null.
	 */
	private static String getIndexFile(File file) {
		ZipFile zip = null;
		
		try
        {
            zip = new ZipFile(file); 

            Enumeration<?> entries = zip.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();

                if (entry.getName().contains(".idx"))
                {
                	if (entry.isDirectory())
                    {
                        System.err.println("Extracting directory: " + entry.getName());
                        resolveInside(new File("."), entry.getName());
                        (new File(entry.getName())).mkdir();
                        continue;
                    }

                    System.err.println("Extracting file: " + entry.getName());
                    // For example, "data/a.idx" resolves to /tmp/data/a.idx and /tmp/data is
                    // created; "../a.idx" resolves to /a.idx, so an IOException is thrown, and the
                    // catch below turns it into null.
                    File target = resolveInside(new File("/tmp"), entry.getName());
                    target.getParentFile().mkdirs();
                    String extractedFileName = "/tmp/" + entry.getName();
					// copyInputStream closes both streams itself, so neither needs closing here.
					copyInputStream(zip.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(extractedFileName)));
                    return extractedFileName;
                }
            }
        }
        catch (IOException ioe)
        {
            System.err.println("Unhandled exception:");
            ioe.printStackTrace();
            return null;
        }
        finally {
        	if(zip != null) {
        		try {
					zip.close();
				} catch (Exception e) {

				}
        	}
        }
		return null;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the check, and Path.startsWith
	 * compares whole name elements, so /tmpx does not count as inside /tmp.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File baseDir = base.getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return target;
	}
	
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int len;

        // read returns -1 only at the end of the stream; a read of zero bytes just writes nothing.
        while((len = in.read(buffer)) >= 0)
        out.write(buffer, 0, len);

        // Both streams are closed here, so the caller hands over ownership of them.
        in.close();
        out.close();
    }
}

package vectorGraphics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts XML files.
 *
 */
public class XMLFilenameFilter implements FilenameFilter {

	/**
	 * Tests if a specified file should be included in a file list.
	 *
	 * @param   dir    the directory in which the file was found.
	 * @param   name   the name of the file.
	 * @return  <code>true</code> if and only if the name should be
	 * included in the file list; <code>false</code> otherwise.
	 */
	public boolean accept(File dir, String name) {
		// Only regular files are accepted, so directories are excluded even if their name ends
		// with ".xml". The extension check ignores case.
		if (new File(dir, name).isFile() && name.toLowerCase().endsWith(".xml"))
			return true;
		else
			return false;
	}
}

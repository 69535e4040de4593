package unnamed;

import ftpmid.FtpMid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Gauge;

/**
 * File operations and archive browsing
 */
public final class FileOps
{
	public static boolean hasSiemensFile = false;

	/**
	 * Extensions from ini file, one line per file type
	 */
	public static String[] extensions;
	/**
	 * Archive extensions as ".ext/" path markers
	 */
	public static String[] dirPrefixes;
	/**
	 * Value cache: directory checking results
	 */
	public static String lastDirPath = null;
	public static boolean lastDirResult = false;

	/**
	 * Archive object
	 */
	public static ZipArchive archive = null;
	/**
	 * Archive size cache
	 */
	public static long archiveTotalSize = 0L;
	public static long archiveCompressedSize = 0L;

	/**
	 * Detect the Siemens file class and load the extension lists from /ext.ini
	 */
	public FileOps() throws IOException
	{
		try
		{
			// The probe only tests that the class can be loaded.
			Class.forName("com.siemens.mp.io.File");
			hasSiemensFile = true;
		}
		catch (ClassNotFoundException e)
		{
			hasSiemensFile = false;
		}

		// Read the extension lines into memory
		upload.ByteStream br = new upload.ByteStream(2048, this.getClass()
				.getResourceAsStream("/ext.ini"), false);
		// Without the UTF-8 BOM the stream is closed and loading fails.
		if (!br.checkBom())
		{
			br.close();
			throw new IOException("/ext.ini is not in UTF-8 BOM");
		}
		Vector lines = new Vector(16, 16);
		char ch;
		while (br.available() > 0)
		{
			String line = "";
			// Lines split on '\n' only. A last line without a newline is still added.
			while ((ch = br.readChar()) != '\n')
			{
				line += ch;
				if (br.available() <= 0)
					break;
			}
			lines.addElement(line);
		}
		extensions = new String[lines.size()];
		lines.copyInto(extensions);
		br.close();
		// The vector is emptied so it can be reused to collect the markers.
		lines.setSize(0);

		// Parse file extensions to fast check whether path contains archive and at which position
		// Archives are searched by prefix
		String p = extensions[4];
		String prefix = "";
		int i;
		while (p.length() > 0)
		{
			// q drops the leading dot, and i stops at the next dot or at the end. p then resumes
			// at that dot, so each pass consumes one extension.
			String q = p.substring(1);
			if ((i = q.indexOf(".")) < 0)
				i = q.length();
			lines.addElement("." + q.substring(0, i) + "/");
			prefix += "." + q.substring(0, i) + "/";
			p = q.substring(i);
		}
		dirPrefixes = new String[lines.size()];
		lines.copyInto(dirPrefixes);
	}

	public static boolean isDirectory(String file)
	{
		// The cache compares references, so only the very same String object hits it. A failed
		// open is cached as false.
		if (FileOps.lastDirPath == file)
			return FileOps.lastDirResult;

		int pe = findPathPrefixEnd(file);
		// Inside an archive, only a trailing slash marks a directory, and the file system is not
		// consulted.
		if (pe >= 0 && file.charAt(file.length() - 1) == '/')
			return true;
		// Without FileConnection, the trailing slash alone decides.
		if (Settings.useFileConnection == false)
		{
			if (file.charAt(file.length() - 1) == '/')
				return true;
			return false;
		}
		FileConnection fc = null;
		boolean dir = false;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + file, Connector.READ);
			dir = fc.isDirectory();
			fc.close();
		}
		catch (Exception e)
		{
			dir = false;
		}
		FileOps.lastDirPath = file;
		FileOps.lastDirResult = dir;
		return dir;
	}

	public static boolean exists(String dir)
	{
		FileConnection fc = null;
		boolean exists = false;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
			exists = fc.exists();
			fc.close();
		}
		catch (Exception e)
		{
			exists = false;
		}
		return exists;
	}

	/**
	 * @return String[] file systems
	 */
	public static String[] listRoots() throws IOException
	{
		Vector vs = new Vector();
		Enumeration es = FileSystemRegistry.listRoots();
		String r;
		while (es.hasMoreElements())
		{
			r = (String) es.nextElement();
			vs.addElement(r);
		}
		String[] roots = new String[vs.size()];
		vs.copyInto(roots);
		return roots;
	}

	/**
	 * Extract zip archive contents to folder
	 * 
	 * @param files List of selected entries (or null to select all)
	 * @param folder Extraction target path (it must end with '/')
	 * @param pg Progress indicator
	 * @return Success (assuming that archive was opened by previous call)
	 */
	public static boolean extractArchive(Vector files, String folder, Gauge pg)
	{
		if (archive == null)
			return false;
		boolean success = true;
		try
		{
			Enumeration e = archive.listEntries();
			ZipEntry entry;
			String name;
			String folderName;
			int idx = 0;
			while (e.hasMoreElements())
			{
				entry = (ZipEntry) e.nextElement();
				name = entry.name;
				// Check if entry is selected
				if (files != null)
				{
					for (idx = 0; idx < files.size(); idx++)
					{
						folderName = (String) files.elementAt(idx);
						if (folderName.charAt(folderName.length() - 1) == '/')
						{
							if (name.startsWith(folderName))
								break;
						}
						if (name.compareTo(folderName) == 0)
							break;
					}
				}
				// A file in the list selects one exact entry name, and a name ending in '/'
				// selects the whole subtree. idx reaching files.size() means nothing matched.
				// Entries that are absolute or contain ".." are never written.
				if ((files == null || idx < files.size()) && isWithinFolder(name))
				{
					if (name.charAt(name.length() - 1) == '/')
					{
						success = FileOps.createDirectories(folder + name) && success;
					}
					else
					{
						success = writeStreamToFile(archive.openEntry(entry), folder + name, pg) && success;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return success;
	}

	/**
	 * Check that an entry name is relative and has no ".." segment
	 */
	private static boolean isWithinFolder(String name)
	{
		// Both separators are checked. "a/../b" and "\x" are rejected, while "a/..b" is accepted.
		// An empty name is rejected.
		int len = name.length();
		if (len == 0 || name.charAt(0) == '/' || name.charAt(0) == '\\')
			return false;
		int start = 0;
		for (int n = 0; n <= len; n++)
		{
			if (n == len || name.charAt(n) == '/' || name.charAt(n) == '\\')
			{
				if (n - start == 2 && name.charAt(start) == '.' && name.charAt(start + 1) == '.')
					return false;
				start = n + 1;
			}
		}
		return true;
	}

	/**
	 * List zip archive entries
	 * 
	 * @param file Path to archive file
	 * @param prefix Only list entries starting with this prefix
	 */
	private static String[] listArchiveEntries(String file, String prefix) throws Exception
	{
		boolean justOpened = false;
		try
		{
			// An open archive is reused on later calls, so sizes are summed only when it is first
			// opened.
			if (archive == null)
			{
				archive = new ZipArchive(file);
				archiveTotalSize = 0;
				archiveCompressedSize = 0;
				justOpened = true;
			}
			Enumeration e = archive.listEntries();
			ZipEntry entry;
			String name;
			IntVector hashes = null;
			Vector v = new Vector();
			// Hashes of implicit subdirectory names already added
			hashes = new IntVector();
			while (e.hasMoreElements())
			{
				entry = (ZipEntry) e.nextElement();
				if (justOpened)
				{
					archiveTotalSize += entry.getSize();
					archiveCompressedSize += entry.compressedSize;
				}
				// The leading '/' lets the root prefix "/" match every entry.
				name = "/" + entry.name;
				if (name.charAt(name.length() - 1) == '/')
				{
					// Once the archive lists any directory entry explicitly, no further implicit
					// directories are added from file paths.
					hashes = null;
					name = name.substring(0, name.length() - 1);
				}
				if (name.startsWith(prefix))
				{
					// Direct children of the prefix
					if (name.lastIndexOf('/') < prefix.length())
					{
						name = "/" + entry.name;
						v.addElement(name.substring(prefix.length()));
					}
					else if (hashes != null)
					{
						// For a deeper entry, only the first path segment below the prefix is
						// listed, as "d/" for "/b/d/e.txt". Hashes keep each name from being added
						// twice.
						String dirName = name.substring(prefix.length(), name.indexOf("/",
								prefix.length()));
						int hc = dirName.hashCode();
						if (hashes.indexOf(hc) < 0)
						{
							hashes.add(hc);
							v.addElement(dirName + "/");
						}
					}
				}
			}
			String[] entries = dirsFirst(sortedCopy(v));
			// An implicit directory found before its explicit entry would otherwise appear twice.
			return removeDuplicates(entries);
		}
		catch (Exception e)
		{
			// A damaged archive is not kept open, so the next archive listed is read afresh.
			archive.close();
			archive = null;
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Sort entries
	 */
	private static Vector sortedCopy(Vector v)
	{
		Vector copy = new Vector();
		for (int n = 0; n < v.size(); n++)
			insertSorted(copy, (String) v.elementAt(n));
		return copy;
	}

	private static void insertSorted(Vector v, String e)
	{
		for (int n = 0; n < v.size(); n++)
		{
			// Insertion happens before the first strictly greater element, so equal strings keep
			// their order. compareTo is case-sensitive, so uppercase sorts before lowercase.
			if (((String) v.elementAt(n)).compareTo(e) > 0)
			{
				v.insertElementAt(e, n);
				return;
			}
		}
		v.addElement(e);
	}

	/**
	 * Sort items to have directories appear before files
	 */
	private static String[] dirsFirst(Vector v)
	{
		// Sort so that directories appear first
		String name = null;
		// Each group keeps its sorted order. Names must be non-empty.
		String[] entries = new String[v.size()];
		int c = 0;
		for (int n = 0; n < v.size(); n++)
		{
			name = (String) v.elementAt(n);
			if (name.charAt(name.length() - 1) == '/')
				entries[c++] = name;
		}
		for (int n = 0; n < v.size(); n++)
		{
			name = (String) v.elementAt(n);
			if (name.charAt(name.length() - 1) != '/')
				entries[c++] = name;
		}
		return entries;
	}

	/**
	 * Return count of zipped files, or -1 without an open archive
	 */
	public static int archiveEntryCount()
	{
		// -1 distinguishes "no archive" from an empty one.
		if (archive == null)
			return -1;
		return archive.size();
	}

	/**
	 * Get size of an archive entry (original or compressed)
	 * 
	 * @param file Entry path, or empty for the whole archive
	 * @param compressed Return compressed size
	 * @return Size
	 */
	public static long getSize(String file, boolean compressed)
	{
		// An empty path returns the totals cached when the archive was opened.
		if (archive != null && file.length() == 0)
		{
			if (compressed == false)
				return archiveTotalSize;
			else
				return archiveCompressedSize;
		}
		if (archive != null)
		{
			// Any directory path reports the entry count of the whole archive.
			if (file.charAt(file.length() - 1) == '/')
			{
				// Directories report the archive entry count
				Vector v = new Vector();
				v.addElement(file);
				return FileOps.archiveEntryCount();
			}
			ZipEntry entry = archive.getEntry(file);
			if (entry != null)
			{
				if (compressed == false)
					return entry.getSize();
				else
					return entry.compressedSize;
			}
		}
		// -1 means there is no open archive or no such entry.
		return -1;
	}

	public static InputStream openArchiveEntry(String name) throws IOException
	{
		if (archive != null)
			return archive.openEntry(archive.getEntry(name));
		return null;
	}

	/**
	 * Parse path to search for the last archive prefix in it
	 * 
	 * @return position after the archive prefix, or -1
	 */
	public static int findPathPrefixEnd(String dir)
	{
		String path = dir.toLowerCase();
		int pos = -1;
		int match = -1;
		int be;
		for (int n = 0; n < dirPrefixes.length; n++)
		{
			be = path.indexOf(dirPrefixes[n]);
			// This keeps the marker found furthest into the path, so the innermost archive in the
			// path wins.
			if (pos < 0 && be >= 0 || be > pos)
			{
				pos = be;
				match = n;
			}
		}
		// A real directory whose name ends like an archive is not treated as one. The recursion
		// ends because the checked prefix lacks the marker's trailing slash. For "e:/a.zip/b/",
		// the marker sits at 4, "e:/a.zip" is checked, and 9 is returned.
		if (pos >= 0
				&& isDirectory(dir.substring(0, pos + dirPrefixes[match].length() - 1)) == false)
			return pos + dirPrefixes[match].length();
		return -1;
	}

	/**
	 * List directory files and directories
	 * 
	 * @param dir Desired directory
	 * @param hidden List hidden files
	 */
	public static String[] listDirectory(String dir, boolean hidden) throws Exception
	{
		FileConnection fc = null;
		String[] entries = null;
		String name;

		int pos = -1;
		if ((pos = findPathPrefixEnd(dir)) >= 0)
		{
			// Archive handling
			return listArchiveEntries(dir.substring(0, pos - 1), dir.substring(pos - 1));
		}
		try
		{
			// Close opened archives
			if (archive != null)
			{
				archive.close();
				archive = null;
			}
			Vector vs = new Vector();
			fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
			Enumeration es = fc.list("*", hidden);
			while (es.hasMoreElements())
			{
				name = es.nextElement().toString();
				vs.addElement(name);
			}
			// Sort so that directories appear first
			entries = dirsFirst(sortedCopy(vs));
			fc.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		// This stays null when the directory could not be listed.
		return entries;
	}

	public static int getFileType(String path)
	{
		// Loop all extensions, find match
		String lower = path.toLowerCase();
		int ri = lower.lastIndexOf('.');
		if (ri < 0)
			return 0;
		int type;
		String toFind = lower.substring(ri);

		// The result is the line index plus one, or 0 when nothing matches. Indices 6 to 9 return
		// 36 to 39.
		for (int idx = 0; idx < FileOps.extensions.length; idx++)
		{
			ri = FileOps.extensions[idx].indexOf(toFind);
			if (ri < 0 || FileOps.extensions[idx].charAt(ri) != '.')
				continue;
			type = idx;
			// Lines 6 to 9 map to later type codes
			if (type == 6)
				type = 35;
			if (type == 7)
				type = 36;
			if (type == 8)
				type = 37;
			if (type == 9)
				type = 38;
			return type + 1;
		}
		return 0;
	}

	private static void deleteRecursive(String path, boolean recr) throws IOException
	{
		FileConnection fc = (FileConnection) Connector.open("file:///" + path);
		if (fc.isDirectory() && recr)
		{
			// Stripping the slash keeps joined child paths to a single '/'. Children, hidden ones
			// included, are deleted before their directory.
			if (path.charAt(path.length() - 1) == '/')
				path = path.substring(0, path.length() - 1);
			Enumeration es = fc.list("*", true);
			while (es.hasMoreElements())
				deleteRecursive(path + "/" + es.nextElement().toString(), true);
		}
		fc.delete();
		fc.close();
	}

	public static boolean delete(String path, boolean recr)
	{
		FileConnection fc = null;
		try
		{
			// Without recursion, only a file or an empty directory can be deleted.
			if (recr)
				deleteRecursive(path, recr);
			else
			{
				fc = (FileConnection) Connector.open("file:///" + path);
				fc.delete();
				fc.close();
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isHidden(String file)
	{
		FileConnection fc = null;
		boolean hidden = false;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + file, Connector.READ);
			hidden = fc.isHidden();
			fc.close();
		}
		catch (Exception e)
		{
			hidden = false;
		}
		return hidden;
	}

	/**
	 * Size of a file, or of a directory including its subdirectories
	 * (-2 if the directory size is unavailable, -1 on error)
	 */
	public static long getDirectorySize(String dir)
	{
		FileConnection fc = null;
		long size = 0;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
			if (fc.isDirectory())
			{
				size = fc.directorySize(true);
				// -2 means the directory size is unknown, as opposed to -1 for an error.
				if (size < 0)
					size = -2;
			}
			else
				size = fc.fileSize();
			fc.close();
		}
		catch (Exception e)
		{
			size = -1;
		}
		return size;
	}

	public static boolean isReadOnly(String file)
	{
		// Every path inside an archive is reported as read-only.
		if (findPathPrefixEnd(file) >= 0)
			return true;
		FileConnection fc = null;
		boolean readonly = false;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + file, Connector.READ);
			readonly = !fc.canWrite();
			fc.close();
		}
		catch (Exception e)
		{
			readonly = false;
		}
		return readonly;
	}

	public static long getAvailableSize(String file)
	{
		long size = -1;
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + file, Connector.READ);
			size = fc.availableSize();
			fc.close();
		}
		catch (Exception e)
		{}
		return size;
	}

	public static long getTotalSize(String file)
	{
		long size = -1;
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + file, Connector.READ);
			size = fc.totalSize();
			fc.close();
		}
		catch (Exception e)
		{}
		return size;
	}

	public static boolean setReadOnly(String path, boolean readOnly)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
			fc.setWritable(!readOnly);
			fc.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean setHidden(String path, boolean hidden)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
			fc.setHidden(hidden);
			fc.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static long getLastModified(String path)
	{
		long timestamp = 0;
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
			timestamp = fc.lastModified();
			fc.close();
		}
		catch (Exception e)
		{}
		return timestamp;
	}

	public static boolean renameFile(String oldName, String newName)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + oldName);
			fc.rename(newName);
			fc.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}

	}

	public static boolean createDirectory(String folder)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + folder, Connector.READ_WRITE);
			if (!fc.exists())
				fc.mkdir();
			fc.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean createDirectories(String dir)
	{
		// On failure, the parent is created first and then this directory is retried with a
		// trailing slash. "e:/a/b/" recurses on "e:/a".
		if (createDirectory(dir) == false)
		{
			if (dir.charAt(dir.length() - 1) == '/')
				dir = dir.substring(0, dir.length() - 1);
			if (createDirectories(dir.substring(0, dir.lastIndexOf('/'))) == true)
				return createDirectory(dir + "/");
			return false;
		}
		return true;
	}

	/**
	 * Copy the entries of a directory one by one, a subdirectory with its own entries
	 */
	public static boolean copyDirectory(String srcDir, String dstDir)
	{
		if (srcDir.charAt(srcDir.length() - 1) != '/')
			srcDir += "/";
		if (dstDir.charAt(dstDir.length() - 1) != '/')
			dstDir += "/";
		boolean success = false;
		try
		{
			String[] list = listDirectory(srcDir, true);
			success = true;
			for (int n = 0; n < list.length; n++)
			{
				String name = list[n];
				if (name.charAt(name.length() - 1) == '/')
					name = name.substring(0, name.length() - 1);
				success = copyFileOrDirectory(srcDir + name, dstDir + name) && success;
			}
		}
		catch (Exception e)
		{}
		return success;
	}

	/**
	 * Copy a file, or a directory with its subdirectories into a new directory of that name; the
	 * source is kept
	 */
	public static boolean copyFileOrDirectory(String src, String dest)
	{
		if (!isDirectory(src))
			return copyFile(src, dest);
		// A directory is not copied into itself
		if (dest.startsWith(src + "/"))
			return false;
		boolean created = createDirectory(dest + "/");
		return copyDirectory(src, dest) && created;
	}

	// Save a stream to a file, creating missing parent directories
	private static boolean writeStreamToFile(InputStream is, String fname, Gauge pg)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + fname);
			if (!fc.exists())
			{
				// Missing parent directories are created before the file itself, and an existing
				// file is truncated instead.
				createDirectories(fname.substring(0, fname.lastIndexOf('/') + 1));
				fc.create();
			}
			else
				fc.truncate(0);
			byte[] buf = new byte[65536];
			int bytesRead;
			OutputStream os = fc.openOutputStream();
			// The gauge advances by bytes written, so its maximum should be the total bytes to
			// extract. The input stream is closed on failure too, so the next entry can be opened.
			while ((bytesRead = is.read(buf)) >= 0)
			{
				os.write(buf, 0, bytesRead);
				if (pg != null)
					pg.setValue(pg.getValue() + bytesRead);
			}
			os.close();
			is.close();
			fc.close();
			return true;
		}
		catch (IOException e)
		{
			try
			{
				is.close();
				if (fc != null)
					fc.close();
			}
			catch (IOException e1)
			{}
			return false;
		}
	}

	public static boolean copyFile(String src, String dest)
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		FileConnection fsrc = null;
		FileConnection fdst = null;
		try
		{
			fsrc = (FileConnection) Connector.open("file:///" + src, Connector.READ);
			if (!fsrc.exists())
				throw new Exception();
			fdst = (FileConnection) Connector.open("file:///" + dest);
			if (!fdst.exists())
				fdst.create();
			else
				fdst.truncate(0);
			ProgressCanvas pc = new ProgressCanvas();
			// The canvas needs its maximum before its first paint
			pc.setProgress(0, 100, src.substring(src.lastIndexOf('/') + 1));
			FtpMid.dsp.setCurrent(pc);
			dis = fsrc.openDataInputStream();
			dos = fdst.openDataOutputStream();
			long total = fsrc.fileSize();
			long size = total;
			long done = 0;
			long blockSize;
			blockSize = 10 * 1024;
			byte[] buffer = new byte[(int) blockSize];
			int nread;
			while (size != 0)
			{
				String s = src.substring(src.lastIndexOf('/') + 1);
				pc.setProgress((int) (100 * done / total), 100, s);
				// Each read is capped at the remaining size, so exactly fileSize bytes are copied.
				// When the size is zero the loop is skipped and total is never divided by.
				nread = dis.read(buffer, 0, size > blockSize ? (int) blockSize : (int) size);
				dos.write(buffer, 0, nread);
				size -= nread;
				done = total - size;
			}
			pc.setProgress(100, 100, "Ok");

			dis.close();
			dos.close();
			fsrc.close();
			fdst.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String formatCurrentTimestamp()
	{
		Calendar c = Calendar.getInstance();
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1)
			day = '0' + day;
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		if (month.length() == 1)
			month = '0' + month;
		String year = String.valueOf(c.get(Calendar.YEAR));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1)
			hour = '0' + hour;
		String minute = String.valueOf(c.get(Calendar.MINUTE));
		if (minute.length() == 1)
			minute = '0' + minute;
		String second = String.valueOf(c.get(Calendar.SECOND));
		if (second.length() == 1)
			second = '0' + second;

		// The format is ddMMyy_HHmmss, with every field zero-padded to two digits.
		return day + month + year.substring(2) + "_" + hour + minute + second;
	}

	/**
	 * Format timestamp to dd.mm.yyyy hh:mm:ss
	 */
	public static String formatTimestamp(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1)
			day = '0' + day;
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		if (month.length() == 1)
			month = '0' + month;
		String year = String.valueOf(c.get(Calendar.YEAR));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1)
			hour = '0' + hour;
		String minute = String.valueOf(c.get(Calendar.MINUTE));
		if (minute.length() == 1)
			minute = '0' + minute;
		String second = String.valueOf(c.get(Calendar.SECOND));
		if (second.length() == 1)
			second = '0' + second;
		return day + '.' + month + '.' + year + ' ' + hour + ':' + minute + ':' + second;
	}

	/**
	 * @param withBOM Write Unicode BOM EF BB BF at the beginning
	 */
	public static boolean writeTextFile(String fname, String text, boolean withBOM)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open("file:///" + fname);
			if (!fc.exists())
				fc.create();
			else
				fc.truncate(0);
			DataOutputStream os = fc.openDataOutputStream();
			// Write UTF-8 BOM
			if (withBOM)
			{
				os.writeByte(0xef);
				os.writeByte(0xbb);
				os.writeByte(0xbf);
			}
			// Write UTF-8 text
			os.write(text.getBytes("UTF-8"));
			os.close();
			fc.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static String formatDecimal(double d, int decimalDigits)
	{
		String s = String.valueOf(d);
		int i = s.indexOf('.');
		int l = s.length();
		// Extra digits are cut, not rounded: 1.23456 with 2 digits gives "1.23", while 1.5 stays
		// "1.5".
		if (i >= 0 && l > i + decimalDigits + 1)
			return s.substring(0, i + decimalDigits + 1);
		return s;
	}

	public static String formatSize(long size)
	{
		// The result starts with a newline and lists the larger units first. 1536 gives "\n1.5 " +
		// texts[7] + "\n1536 " + texts[8].
		String s = "\n";
		if (size > 1048576L)
			s += formatDecimal((double) size / 1048576, 2) + " " + Strings.text[121] + "\n";
		if (size > 1024L)
			s += formatDecimal((double) size / 1024, 2) + " " + Strings.text[7] + "\n";
		s += String.valueOf(size) + " " + Strings.text[8];
		return s;
	}

	/**
	 * Remove duplicated entries from array
	 */
	private static String[] removeDuplicates(String[] src)
	{
		boolean unique = false;
		String[] temp = new String[src.length];
		int tpos = 0;
		for (int n = 0; n < src.length; n++)
		{
			unique = true;
			for (int i = n + 1; i < src.length; i++)
				if (src[n].equals(src[i]))
					unique = false;
			// Of each run of equal names, only the last occurrence is kept.
			if (unique)
			{
				temp[tpos] = src[n];
				tpos++;
			}
		}
		String[] copy = new String[tpos];
		for (int i = 0; i < tpos; i++)
			copy[i] = temp[i];
		return copy;
	}
}

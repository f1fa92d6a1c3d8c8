/*
 * Reads zip data with ZipInputStream and copies each entry through one 2048-byte buffer loop.
 * unarchive writes every entry under the target directory. getUncompressed reads only the first
 * entry into memory.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reverse of the zip archivers: extracts a zip archive into a directory, or gives back the content
 * of a stream compressed by ZipArchiver.getCompressed (one entry).
 */
public class ZipUnarchiver implements Unarchiver {

	private static final int BUFFER = 2048;

	@Override
	public void unarchive(File source, File target) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(source))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				// Canonical paths resolve ".." segments, so an entry named ../x ends up outside
				// root and is rejected before anything is written.
				String root = target.getCanonicalPath();
				String path = file.getCanonicalPath();
				// The separator suffix stops a sibling directory from matching. For example,
				// /out2/a starts with /out but not with /out/.
				if (!path.equals(root) && !path.startsWith(root + File.separator)) {
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent directories are created here because a zip does not have to list
					// directory entries before the files inside them.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						// ZipInputStream returns -1 at the end of the current entry, so only this
						// entry's bytes are copied.
						copy(in, out);
					}
				}
				in.closeEntry();
			}
		}
	}

	@Override
	public InputStream getUncompressed(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipInputStream in = new ZipInputStream(is);
		// A stream with no entries gives an empty result, and any entries after the first are
		// ignored.
		if (in.getNextEntry() != null) {
			copy(in, bos);
			in.closeEntry();
		}
		return new ByteArrayInputStream(bos.toByteArray());
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[BUFFER];
		int count;
		while ((count = in.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
		}
	}
}

/*
 * Compresses and expands byte ranges with gzip in memory, packs a directory tree into a zip file,
 * and unpacks a zip file into a directory. All streaming goes through one private copy loop. File
 * and archive streams are closed by try-with-resources.
 */
package fox.core.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具：gzip字节压缩，zip文件打包与解包
 */
public class GZIPUtil {

	/**
	 * The gzip stream must be closed before toByteArray, because closing writes the trailer;
	 * reading byteOut inside the try would give a truncated result.
	 */
	public static byte[] zip(byte[] content, int pos, int len) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(byteOut)) {
			out.write(content, pos, len);
		}
		return byteOut.toByteArray();
	}

	/**
	 * Expands the whole range into memory. Data that is not gzip makes the stream constructor
	 * throw ZipException.
	 */
	public static byte[] unzip(byte[] content, int pos, int len) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content, pos, len))) {
			copy(in, byteOut);
		}
		return byteOut.toByteArray();
	}

	/**
	 * 将目录打包成zip文件
	 * @param dir 目录
	 * @param zipFile zip文件
	 * @param base 条目名称前缀
	 */
	public static void zipDirectory(File dir, File zipFile, String base) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			zipEntries(out, dir, base);
		}
	}

	/**
	 * Entry names are relative to the top directory. With base 'app', a file sub/a.txt becomes
	 * 'app/sub/a.txt', preceded by a directory entry 'app/sub/'; an empty base drops the prefix. A
	 * null listing, as for a non-directory, adds nothing.
	 */
	private static void zipEntries(ZipOutputStream out, File dir, String base) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String entryName = base.length() == 0 ? file.getName() : base + "/" + file.getName();
			if (file.isDirectory()) {
				// The trailing slash marks a directory entry, which also keeps empty directories
				// in the archive.
				out.putNextEntry(new ZipEntry(entryName + "/"));
				out.closeEntry();
				zipEntries(out, file, entryName);
			} else {
				out.putNextEntry(new ZipEntry(entryName));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * 解压zip文件到目录，条目名称按指定字符集解码，无法解码时抛出异常
	 */
	public static void unzipFile(File zipFile, File dir, String charsetName) throws IOException {
		// charsetName decodes the entry names; an unknown name makes Charset.forName throw before
		// anything is read.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile), Charset.forName(charsetName))) {
			// The trailing separator stops a sibling such as dir2 from passing the prefix test
			// meant for dir.
			String dirPath = dir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// Canonical paths resolve '..' and links. An entry like '../a' that would land
				// outside dir is therefore rejected with an IOException, and extraction stops.
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("zip entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Creates the parent chain for file entries whose directory entries are absent or
				// come later in the archive.
				file.getParentFile().mkdirs();
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
					// copy stops at the end of the current entry. Closing out leaves the zip
					// stream open for the next entry.
					copy(in, out);
				}
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until the end of input and closes neither stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}

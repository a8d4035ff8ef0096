/*
 * Zips a folder with zip4j using Deflate at its highest level, and extracts a whole archive into a
 * folder.
 */
package com.lge.clip.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtil {
	private ZipUtil(){
        // utility class
    }

	public static void zip(String srcPath, String zipPath) throws ZipException {
		ZipFile zipFile = new ZipFile(zipPath);
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
        // false makes a single-part archive, so the split-length argument 0 is not used.
        zipFile.createZipFileFromFolder(srcPath, parameters, false, 0);
	}

	public static void unzip(String zipPath, String destPath) throws ZipException {
		ZipFile zipFile = new ZipFile(zipPath);
		// Writes every entry of the archive under destPath.
		zipFile.extractAll(destPath);
	}
}

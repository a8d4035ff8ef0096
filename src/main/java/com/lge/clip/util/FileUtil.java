/*
 * Wraps java.nio and java.io file operations. It checks existence without following symbolic links
 * and creates directories with a configurable POSIX permission set, except on Windows. It also
 * deletes trees recursively through one shared visitor, reads a bounded byte range, and appends to
 * files after creating missing parent directories. Permissions given to setFilePermission apply
 * only to directories that mkdirs creates afterwards on non-Windows systems.
 */
package com.lge.clip.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public class FileUtil {
	private FileUtil(){
        // utility class
    }
	
	public static final String READ_ONLY = "r";
	/**
	 * Shared visitor for rmdirs. It deletes each file as it is visited and each directory only
	 * after its contents, so a directory is already empty when Files.delete reaches it.
	 */
	private static SimpleFileVisitor<Path> sFileVisitor = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (!attrs.isDirectory()) {
                Files.delete(file);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ioe) throws IOException {
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
        }

        // A file whose attributes cannot be read is skipped, and the walk goes on instead of
        // aborting.
        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ioe) throws IOException {
            return FileVisitResult.CONTINUE;
        }
    };

	/**
	 * Default directory permission: owner has full access, group has read and execute, others have
	 * none.
	 */
	static Set<PosixFilePermission> sDirPermission = PosixFilePermissions.fromString("rwxr-x---");
	static FileAttribute<Set<PosixFilePermission>> sDirAttribute = PosixFilePermissions.asFileAttribute(sDirPermission);
	/**
	 * Decided once at class load from os.name. Windows takes the File.mkdirs path because POSIX
	 * attributes are not supported there.
	 */
	static boolean sIsWindows = System.getProperty("os.name").toLowerCase().contains("windows");

	/**
	 * Expects a nine-character form such as "rwxr-x---". fromString throws
	 * IllegalArgumentException on other input before either field is assigned, so both stay
	 * unchanged.
	 */
	public static void setFilePermission(String filePermission) {
	    sDirPermission = PosixFilePermissions.fromString(filePermission);
        sDirAttribute = PosixFilePermissions.asFileAttribute(sDirPermission);
	}

	public static boolean exists(String path) {
		return exists(Paths.get(path));
	}

	public static boolean exists(Path path) {
		return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * On Windows the String overload does the work itself, and elsewhere it delegates to the Path
	 * overload. The Path overload calls back here only on Windows, so the two never loop.
	 */
	public static void mkdirs(String path) throws IOException{
	    if (sIsWindows) {
	        if (exists(path) == false) {
	            File newDir = new File(path);
	            if (newDir.mkdirs() == false)
	                throw new IOException("cannot create directory:"+path);
	        }
	    } else {
	        mkdirs(Paths.get(path));
	    }
	}

	public static void mkdirs(Path path) throws IOException {
        if (sIsWindows) {
            mkdirs(path.toString());
        } else {
            if (exists(path) == false) {
                // createDirectories also creates missing parents, each with sDirAttribute. The
                // process umask may narrow the resulting permissions.
                Files.createDirectories(path, sDirAttribute);
            }
        }
    }

	public static void rmdirs(String path) throws IOException {
		rmdirs(Paths.get(path));
	}

	public static void rmdirs(Path path) throws IOException {
		// A missing path is a no-op rather than an error.
		if (exists(path) == true)
			Files.walkFileTree(path, sFileVisitor);
	}

	/**
	 * Returns only the name of the first directory that listFiles yields. Listing order is not
	 * defined, so with several subdirectories the one picked can vary. It throws when the path is
	 * missing, is not a directory (listFiles gives null), or holds no subdirectory.
	 */
	public static String findFirstSubDir(String path) throws IOException {
		if (exists(path) == false)
			throw new IOException("directory:"+path+" does not exist");

        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    return file.getName();
                }
            }
        }

        throw new IOException("cannot find subdirectory inside "+path);
	}

	public static long lengthOfFile(String path) throws IOException{
	    try (RandomAccessFile raf = new RandomAccessFile(path, READ_ONLY)){
	    	return raf.length();
	    }
	}

	/**
	 * Example: for a 100-byte file, offset 90 with maxReadLength 50 yields 10 bytes, offset 100
	 * yields an empty array, and offset 101 throws. Math.min keeps the length within int range
	 * because maxReadLength is an int.
	 */
	public static byte[] readBytesFromFile(String path, long offset, int maxReadLength) throws IOException{
	    if (maxReadLength < 0) {
            throw new IOException("cannot read file:"+path+", offset:"+offset+", maxReadLength:"+maxReadLength+" is less than 0");
        }

	    byte[] buffer = null;
	    try (RandomAccessFile raf = new RandomAccessFile(path, READ_ONLY)){
	        long fileLength = raf.length();

	        if (fileLength < offset) {
	            throw new IOException("cannot read file:"+path+", offset:"+offset+" is bigger than file length:"+fileLength);
	        }

            int length = (int) Math.min(fileLength - offset, maxReadLength);
            buffer = new byte[length];

            raf.seek(offset);
            // One read call is made; if it returns fewer bytes than requested, the method throws
            // instead of retrying.
            int readLength = raf.read(buffer);

            if (length != readLength) {
                throw new IOException("cannot read file:"+path+", file length:"+fileLength+", offset:"+offset+", maxReadLength:"+maxReadLength
                        +", desire read length:"+length
                        +", real read length:"+readLength);
            }
	    }

	    return buffer;
	}

	public static byte[] readAllBytesFromFile(String path) throws IOException {
	    return  readAllBytesFromFile(Paths.get(path));
	}

	public static byte[] readAllBytesFromFile(Path path) throws IOException {
        return  Files.readAllBytes(path);
    }

	/**
	 * Decodes with the platform default charset.
	 */
	public static String readStringFromFile(String path) throws IOException{
        return new String(readAllBytesFromFile(path));
	}

	public static void appendBytesToFile(String path, byte[] bytes) throws IOException {
		appendBytesToFile(Paths.get(path), bytes);
	}

	public static void appendBytesToFile(Path path, byte[] bytes) throws IOException {
		Path parent = path.getParent();
		// Parent directories are created first, with the same permissions mkdirs uses.
		if (parent != null)
			mkdirs(parent);
		// CREATE with APPEND writes at the end of an existing file or creates a new one.
		Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

}

/*
 * Exercises FileUtil and ZipUtil on files inside a JUnit temporary folder, which is created before
 * and deleted after each test. The cases cover creating and removing a nested tree, reading a byte
 * range, appending with parent creation, and finding a sub folder. A zip and unzip round trip must
 * give back the same bytes.
 */
package com.lge.clip.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAndZipUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void mkdirsAndRmdirsHandleAWholeTree() throws IOException {
        // None of a, b or c exist yet, so mkdirs must create all three levels.
        Path leaf = folder.getRoot().toPath().resolve("a/b/c");
        FileUtil.mkdirs(leaf.toString());
        Files.write(leaf.resolve("file"), bytes("x"));
        assertTrue(FileUtil.exists(leaf.resolve("file")));

        // rmdirs removes a non-empty tree: a still holds b, c and the file.
        FileUtil.rmdirs(folder.getRoot().toPath().resolve("a").toString());
        assertFalse(FileUtil.exists(folder.getRoot().toPath().resolve("a")));
    }

    @Test
    public void readBytesFromFileHonoursOffsetAndLength() throws IOException {
        Path file = folder.getRoot().toPath().resolve("data");
        Files.write(file, bytes("0123456789"));

        // Offset 2 and length 3 of "0123456789" give "234". At offset 8 only two bytes remain, so
        // a length of 5 is cut to "89". Offset 10 equals the file length and gives an empty array.
        // Offset 11 is past the end and must throw IOException.
        assertArrayEquals(bytes("234"), FileUtil.readBytesFromFile(file.toString(), 2, 3));
        assertArrayEquals(bytes("89"), FileUtil.readBytesFromFile(file.toString(), 8, 5));
        assertEquals(0, FileUtil.readBytesFromFile(file.toString(), 10, 5).length);
        try {
            FileUtil.readBytesFromFile(file.toString(), 11, 1);
            fail("an offset past the end was read");
        } catch (IOException expected) {
            // offset beyond the file length
        }
    }

    @Test
    public void appendBytesToFileCreatesParentsAndAppends() throws IOException {
        Path file = folder.getRoot().toPath().resolve("new/dir/log");
        // Neither new nor dir exists. The first call creates them and the file, and the second
        // call appends rather than overwrites, giving "one,two".
        FileUtil.appendBytesToFile(file.toString(), bytes("one,"));
        FileUtil.appendBytesToFile(file.toString(), bytes("two"));
        assertArrayEquals(bytes("one,two"), Files.readAllBytes(file));
    }

    @Test
    public void findFirstSubDirFindsOneOrFails() throws IOException {
        Path root = folder.newFolder("root").toPath();
        // A plain file is not a sub folder, so findFirstSubDir must throw IOException. Once "sub"
        // exists, it returns just the folder's name, not a path.
        Files.write(root.resolve("plain file"), bytes("x"));
        try {
            FileUtil.findFirstSubDir(root.toString());
            fail("a folder without sub folders answered");
        } catch (IOException expected) {
            // no sub directory
        }
        Files.createDirectory(root.resolve("sub"));
        assertEquals("sub", FileUtil.findFirstSubDir(root.toString()));
    }

    @Test
    public void aZippedFolderUnzipsByteForByte() throws Exception {
        Path source = folder.newFolder("source").toPath();
        Files.createDirectories(source.resolve("inner"));
        // 4096 arbitrary bytes from a fixed seed, so the binary content is the same on every run.
        byte[] binary = new byte[4096];
        new java.util.Random(7).nextBytes(binary);
        Files.write(source.resolve("inner/binary.bin"), binary);
        Files.write(source.resolve("text.txt"), bytes("hello zip"));

        String zip = folder.getRoot().toPath().resolve("out.zip").toString();
        // The archive holds the source folder itself, so unzipping yields target/source/..., as
        // the checks below expect.
        ZipUtil.zip(source.toString(), zip);
        Path target = folder.newFolder("target").toPath();
        ZipUtil.unzip(zip, target.toString());

        assertArrayEquals(binary, Files.readAllBytes(target.resolve("source/inner/binary.bin")));
        assertArrayEquals(bytes("hello zip"), Files.readAllBytes(target.resolve("source/text.txt")));
    }
}

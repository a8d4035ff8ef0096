/*
 * Tests HttpDownloader against a local Vert.x HTTP server on an ephemeral port. The server returns
 * 100000 random bytes for /image.bin and a 404 for any other path. The download helper turns the
 * callback into a blocking call with a 30 second limit. The cases cover a successful write into a
 * missing parent folder and a 404 that fails with FAIL and leaves no file. They also cover a
 * directory target that fails and closes the connection, and a malformed URI rejected at the call
 * itself.
 */
package com.lge.clip.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lge.clip.TestServer;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloaderTest {
    /**
     * Filled once in startServer from seed 3. The served body and the expected file content are
     * the same array.
     */
    private static final byte[] CONTENT = new byte[100000];
    private static Vertx vertx;
    private static HttpServer server;
    private static HttpDownloader downloader;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        new java.util.Random(3).nextBytes(CONTENT);
        vertx = Vertx.vertx();
        // Listening on port 0 lets the system pick a free port; actualPort supplies it to the
        // URLs.
        server = TestServer.await(h -> vertx.createHttpServer().requestHandler(request -> {
            if (request.path().equals("/image.bin")) {
                request.response().end(Buffer.buffer(CONTENT));
            } else {
                request.response().setStatusCode(404).end("missing");
            }
        }).listen(0, "127.0.0.1", h));
        // One downloader on the shared Vert.x instance is used by every test.
        downloader = new HttpDownloader(vertx, LoggerFactory.getLogger(HttpDownloaderTest.class));
    }

    @AfterClass
    public static void stopServer() {
        vertx.close();
    }

    private AsyncResult<Void> download(File file, String path) throws Exception {
        CompletableFuture<AsyncResult<Void>> done = new CompletableFuture<>();
        // "tx" is the transaction id passed through. done::complete captures the AsyncResult
        // whether the download succeeds or fails.
        downloader.download(file.getPath(), "http://127.0.0.1:" + server.actualPort() + path, "tx", done::complete);
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void aDownloadWritesTheBodyToTheFile() throws Exception {
        // The dir parent does not exist, so a successful download must create it before writing.
        File file = new File(folder.getRoot(), "dir/image.bin");
        assertFalse(download(file, "/image.bin").failed());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingResourceFailsAndWritesNothing() throws Exception {
        File file = new File(folder.getRoot(), "none.bin");
        assertEquals(HttpDownloader.ErrorCode.FAIL.getCode(), TestServer.failureCode(download(file, "/none.bin")));
        // After the 404, no file may be left at the target path.
        assertFalse(file.exists());
    }

    @Test
    public void aFileThatCannotBeWrittenFailsAndTheConnectionIsClosed() throws Exception {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // A separate server completes closed when its connection ends, so the test can see the
        // downloader drop the connection after a write failure. It answers every path with the
        // content.
        HttpServer own = TestServer.await(h -> vertx.createHttpServer()
                .connectionHandler(connection -> connection.closeHandler(v -> closed.complete(null)))
                .requestHandler(request -> request.response().end(Buffer.buffer(CONTENT))).listen(0, "127.0.0.1", h));
        CompletableFuture<AsyncResult<Void>> done = new CompletableFuture<>();
        // the target is a directory, so no chunk can be written
        downloader.download(folder.getRoot().getPath(), "http://127.0.0.1:" + own.actualPort() + "/image.bin", "tx", done::complete);
        assertEquals(HttpDownloader.ErrorCode.FAIL.getCode(), TestServer.failureCode(done.get(30, TimeUnit.SECONDS)));
        // Blocks until the connection has closed; the wait throws after 30 seconds if it never
        // closes.
        closed.get(30, TimeUnit.SECONDS);
    }

    /**
     * The space and '^' are not legal in a URI, so download throws URISyntaxException directly
     * instead of reporting through the callback.
     */
    @Test(expected = URISyntaxException.class)
    public void aMalformedUriIsRefused() throws Exception {
        downloader.download(new File(folder.getRoot(), "x").getPath(), "http://127.0.0.1:1/bad path^", "tx", result -> { });
    }
}

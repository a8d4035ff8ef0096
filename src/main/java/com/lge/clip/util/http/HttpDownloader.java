package com.lge.clip.util.http;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.InternalConstants;
import com.lge.clip.api.Handler;
import com.lge.clip.util.FileUtil;
import com.lge.clip.util.HexDump;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.logging.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Downloads the contents of a URL into a file.
 */
public class HttpDownloader {

    /**
     * Separates path and query when the request target is rebuilt from the URI parts. The fragment
     * is never sent.
     */
    private static final String SEP_URL_PATH_QUERY = "?";
    private static final String PROTOCOL_HTTPS = "https";

    /**
     * The value URI.getPort() returns when the URI has no explicit port.
     */
    private static final int PORT_IS_NOT_SPECIFIED = -1;

    private static final int DEFAULT_PORT_HTTP = 80;

    private static final int DEFAULT_PORT_HTTPS = 443;

    /**
     * A new HttpClient is created for each download call and closed when the download ends or
     * fails.
     */
    private Vertx vertx;
    private Logger logger;

    /**
     * HttpDownloader constructor
     * @param vertx vertx
     * @param logger logger
     */
    public HttpDownloader(Vertx vertx, Logger logger) {
        this.vertx = vertx;
        this.logger = logger;
    }

    /**
     * download file from the URL.
     * @param filePath file path
     * @param uri URI
     * @param txId transaction id
     * @param handler handler
     * @throws URISyntaxException if the given string cannot be parsed as a URI
     */
    public void download(String filePath, String uri, String txId, Handler<AsyncResult<Void>> handler)
            throws URISyntaxException {
        // A malformed string throws URISyntaxException here, before any connection is made.
        download(filePath, new URI(uri), txId, handler);
    }

    /**
     * download file from the URL.
     * @param filePath file path
     * @param urlEncodedUri URI
     * @param txId transaction id
     * @param handler handler
     */
    public void download(String filePath, URI urlEncodedUri, String txId, Handler<AsyncResult<Void>> handler) {

        if (logger.isDebugEnabled()) {
            // Logs the full URL, including the query string.
            logger.debug(HttpDownloader.class.getSimpleName() + ", download contents, " + "URL:" + urlEncodedUri.toString()
                    + ", filePath:" + filePath + ", txId:" + txId);
        }

        // options
        HttpClientOptions httpOpts = new HttpClientOptions();

        // check scheme(http/https)
        String protocol = urlEncodedUri.getScheme();

        // The scheme is compared ignoring case, so "HTTPS" also enables TLS. Any other scheme, or
        // none, is requested over plain HTTP.
        if (StringUtils.equalsIgnoreCase(protocol, PROTOCOL_HTTPS)) {
            httpOpts.setSsl(true);
            // verify host
            httpOpts.setVerifyHost(true);
        }

        // set port, using default port when passing no port number to URI
        int port = urlEncodedUri.getPort();

        if (port == PORT_IS_NOT_SPECIFIED) {
            // default HTTP PORT in case of SSL disabled,
            if (httpOpts.isSsl()) {
                port = DEFAULT_PORT_HTTPS;
            } else {
                port = DEFAULT_PORT_HTTP;
            }
        }

        // The request below carries only path and query, so host and port must be set here as the
        // client defaults.
        httpOpts.setDefaultPort(port);

        // set IP address or host name
        httpOpts.setDefaultHost(urlEncodedUri.getHost());

        // create Httpclient
        HttpClient httpClient = vertx.createHttpClient(httpOpts);

        // create path and query
        String pathQuery = urlEncodedUri.getPath()
                + (urlEncodedUri.getQuery() != null ? SEP_URL_PATH_QUERY + urlEncodedUri.getQuery() : "");

        // get
        HttpClientRequest reqDownload = httpClient
                .get(pathQuery, (HttpClientResponse respDownload) -> {

                    // normal case : 200 OK
                    if (respDownload.statusCode() != InternalConstants.HTTP_STATUS_CODE_SUCCESS) {
                        // Any status other than 200, including other 2xx codes and redirects,
                        // fails the download. The body is not read and nothing is written to the
                        // file.
                        String errorMsg = "http response error, status code:" + respDownload.statusCode();
                        handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                                ErrorCode.FAIL.getCode(), errorMsg)));
                        logger.error(errorMsg);
                        // Closed only after the handler has been told of the failure.
                        httpClient.close();
                        return;
                    }

                    // body handler
                    respDownload.handler((Buffer buffer) -> {
                        // Runs once per received chunk, so chunks are written in arrival order.
                        try {
                            byte[] payload = buffer.getBytes();
                            FileUtil.appendBytesToFile(filePath, payload);
                            if (logger.isDebugEnabled()) {
                                logger.debug(HttpDownloader.class.getSimpleName() + ", download payload:"
                                        + HexDump.dumpHexString(payload) + ", has been appended to file:" + filePath + ", txId:" + txId);
                            }
                        } catch (IOException e) {
                            handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                                    ErrorCode.FAIL.getCode(), e.toString())));
                            // terminate: the rest of the body is dropped, and the client is closed
                            // at its end without reporting success
                            respDownload.handler(b -> {
                            }).endHandler(end -> httpClient.close());
                            logger.error(ClipExceptionUtil.getMessageAndStackTrace(e));
                        }
                    });

                    // end handler
                    respDownload.endHandler((Void v) -> {
                        String message = "download complete, URL:" + urlEncodedUri.toString() + ", filePath:" + filePath
                                + ", txId:" + txId;
                        // Success is reported only when the whole response body has been received.
                        handler.handle(Future.succeededFuture());
                        if (logger.isDebugEnabled()) {
                            logger.debug(HttpDownloader.class.getSimpleName() + ", " +  message);
                        }
                        httpClient.close();
                    });
                });

        // Connection-level errors, such as an unresolvable host, a refused connection or a TLS
        // failure, arrive here rather than in the response handler.
        reqDownload.exceptionHandler((Throwable e) -> {
            handler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    ErrorCode.FAIL.getCode(), e.toString())));
            httpClient.close();
        });

        // Sends the GET request with no body. Nothing goes out on the wire before this call.
        reqDownload.end();
    }

    /**
     * ErrorCode enum
     */
    public enum ErrorCode {
        ILLEGAL_ARGUMENT(1),
        FAIL(0);

        private int errorCode;

        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getCode() {
            return this.errorCode;
        }
    }
}

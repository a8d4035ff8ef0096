/*
 * Gives callers one object for issuing HTTP requests through a replaceable ISendable transport.
 * Every send overload funnels into one of two methods that call the transport's six-argument send.
 * Where the caller gave none, they fill in a null body, a fixed timeout of 30000 or a no-op
 * response handler, and they turn a string body into bytes using UTF-8 or a named charset. The
 * nested builder collects connection options and wraps an event-bus sender or a supplied one. It
 * hands the message to the caller only after the transport's open succeeds.
 */
package com.lge.clip.http.request.api;

import com.lge.clip.http.request.HttpEventbusSender;
import com.lge.clip.http.request.HttpRequestConnOptions;
import com.lge.clip.http.request.HttpRequestResult;
import com.lge.clip.http.request.ISendable;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;

import java.nio.charset.Charset;
import java.util.Objects;

public class HttpRequestMessage {

    /**
     * Receives every call; setSender can replace it later, and sends after that go to the new
     * transport.
     */
    ISendable sender;

    public HttpRequestMessage(ISendable sender) {
        this.sender = sender;
    }

    public void setSender(ISendable sender) {
        this.sender = sender;
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody) {
        // With no handler given, a no-op handler discards the result, and the call still passes
        // through the default-timeout overload below.
        send(uri, httpMethod, httpHeader, httpBody,noop -> {});
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader) {
        send(uri, httpMethod, httpHeader, (byte[]) null ,noop -> {});
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody, long requestTimeout) {
        send(uri, httpMethod, httpHeader, httpBody, requestTimeout,noop -> {});
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody, Handler<AsyncResult<HttpRequestResult>> responseHandler) {

        // Every overload without a timeout ends here, so 30000 is the only default timeout
        // applied.
        sender.send(uri, httpMethod, httpHeader, httpBody, 30000, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, byte[] httpBody, long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler) {

        // Every overload with an explicit timeout ends here; this class always passes a handler
        // and never uses the transport's five-argument send.
        sender.send(uri, httpMethod, httpHeader, httpBody, requestTimeout, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody) {
        // A null string body throws NullPointerException here, before anything is sent.
        byte[] body = httpBody.getBytes(Charset.forName("UTF-8"));

        send(uri, httpMethod, httpHeader, body);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, long requestTimeout) {
        byte[] body = httpBody.getBytes(Charset.forName("UTF-8"));

        send(uri, httpMethod, httpHeader, body, requestTimeout);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, long requestTimeout) {
        send(uri, httpMethod, httpHeader, (byte[]) null, requestTimeout);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, String enc) {
        // Charset.forName throws for an unknown or illegal name before any request is made; with
        // "ISO-8859-1", for example, each character becomes one byte.
        byte[] body = httpBody.getBytes(Charset.forName(enc));

        send(uri, httpMethod, httpHeader, body);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, String enc, long requestTimeout) {
        byte[] body = httpBody.getBytes(Charset.forName(enc));

        send(uri, httpMethod, httpHeader, body, requestTimeout);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        byte[] body = httpBody.getBytes(Charset.forName("UTF-8"));

        send(uri, httpMethod, httpHeader, body, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        byte[] body = httpBody.getBytes(Charset.forName("UTF-8"));

        send(uri, httpMethod, httpHeader, body, requestTimeout, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader,  Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        send(uri, httpMethod, httpHeader, (byte[]) null, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, String enc, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        byte[] body = httpBody.getBytes(Charset.forName(enc));

        send(uri, httpMethod, httpHeader, body, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, String httpBody, String enc, long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        byte[] body = httpBody.getBytes(Charset.forName(enc));

        send(uri, httpMethod, httpHeader, body, requestTimeout, responseHandler);
    }

    public void send(String uri, HttpMethod httpMethod, MultiMap httpHeader, long requestTimeout, Handler<AsyncResult<HttpRequestResult>> responseHandler) {
        send(uri, httpMethod, httpHeader, (byte[]) null, requestTimeout, responseHandler);
    }

    /**
     * Passes straight to the transport; the builder calls this before handing out an instance.
     */
    public void open(HttpRequestConnOptions connOptions, Handler<AsyncResult<Void>> completionHandler) {
        sender.open(connOptions, completionHandler);
    }

    public void close(Handler<AsyncResult<Void>> completionHandler) {
        sender.close(completionHandler);
    }

    public void close() {

        // Without a handler, the outcome of closing is ignored.
        sender.close(noop -> {});
    }

    /**
     * Keeps every setting in one HttpRequestConnOptions made with the builder; each setter changes
     * that object and returns the builder for chaining, so later instances from the same builder
     * are opened with the same options object.
     */
    public static class HttpMessageBuilder {
        private Vertx vertx;
        private HttpRequestConnOptions connOpts;

        public HttpMessageBuilder(Vertx vertx) {
            this.vertx = vertx;
            this.connOpts = new HttpRequestConnOptions();
        }

        public HttpMessageBuilder setHost(String host) {
            connOpts.setHost(host);
            return this;
        }

        public HttpMessageBuilder setUri(String uri) {
            connOpts.setUri(uri);
            return this;
        }

        public HttpMessageBuilder setPort(int port) {
            connOpts.setPort(port);
            return this;
        }

        public HttpMessageBuilder setSsl(boolean useSsl) {
            connOpts.setUseSsl(useSsl);
            return this;
        }

        public HttpMessageBuilder setSni(boolean useSni) {
            connOpts.setUseSni(useSni);
            return this;
        }

        public HttpMessageBuilder setSslProperties(String certificatePath, String certificatePassword) {
            connOpts.setSslProperties(certificatePath, certificatePassword);
            return this;
        }

        public HttpMessageBuilder setUseKeepAlive(boolean useKeepAlive) {
            connOpts.setUseKeepAlive(useKeepAlive);
            return this;
        }

        public HttpMessageBuilder setUsePipeLine(boolean usePipeLine) {
            connOpts.setUsePipeLine(usePipeLine);
            return this;
        }

        public HttpMessageBuilder setMaxPoolSize(int maxPoolSize) {
            connOpts.setMaxPoolSize(maxPoolSize);
            return this;
        }

        public HttpMessageBuilder setPipeLineLimit(int pipelineLimit) {
            connOpts.setPipelineLimit(pipelineLimit);
            return this;
        }

        public HttpMessageBuilder setIdleTimeout(int idleTimeout) {
            connOpts.setIdleTimeout(idleTimeout);
            return this;
        }

        public void getInstance(Handler<AsyncResult<HttpRequestMessage>> resultHandler) {
            // A new event-bus sender is built on each call, so two getInstance calls give two
            // separate transports.
            HttpEventbusSender sender = new HttpEventbusSender(vertx);
            createImpl(sender, resultHandler);
        }

        public void getInstance(ISendable sender, Handler<AsyncResult<HttpRequestMessage>> resultHandler) {
            createImpl(sender, resultHandler);
        }

        private void createImpl(ISendable sender, Handler<AsyncResult<HttpRequestMessage>> resultHandler) {
            HttpRequestMessage message = new HttpRequestMessage(sender);
            if (Objects.nonNull(connOpts)) {
                // The caller's handler runs once open completes: on failure it gets the cause and
                // the message is dropped, on success it gets the opened message.
                message.open(connOpts, res -> {
                    if (res.failed()) {
                        resultHandler.handle(Future.failedFuture(res.cause()));
                        return;
                    }

                    resultHandler.handle(Future.succeededFuture(message));
                });
            }
        }

    }
}

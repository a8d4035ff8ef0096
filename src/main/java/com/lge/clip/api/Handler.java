/*
 * Re-declares the Vert.x handler contract in this package, with one handle call per event.
 */
package com.lge.clip.api;

public interface Handler<E> extends io.vertx.core.Handler<E> {

    void handle(E event);

}

package com.lge.clip.util.indexlogger;

import io.vertx.core.logging.Logger;

/**
 * Logger that prefixes messages with a device id.
 *
 */
public class IndexLogger {
	private Logger delegate = null;
    /**
     * The "{}" placeholders are filled by the delegate. For example, device "d1" and message "hi"
     * log as "<d1> hi", the same text format() builds.
     */
    private static final String sFormat = "<{}> {}";

	/**
	 * Package-private, so instances can only be created from within this package.
	 */
	IndexLogger(Logger logger) {
		super();
		delegate = logger;
	}

	public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @SuppressWarnings("unused")
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    /**
     * The prefix is built by concatenation, so msg itself may hold "{}" placeholders for the
     * varargs overloads. For example, "x={}" with argument 5 logs as "<d1> x=5".
     */
    private String format(String deviceId, Object msg) {
        return "<" + deviceId + "> " + msg;
    }

    /**
     * pass the delegated method
     *
     * @param msg message
     */
    public void error(Object msg) {
        // Passed through unchanged, with no device prefix.
        delegate.error(msg);
    }

    /**
     * convert argment into A format
     *
     * @param deviceId device Id
     * @param msg message
     */
    public void error(String deviceId, Object msg) {
        delegate.error(sFormat, deviceId, msg);
    }

    @SuppressWarnings("unused")
    public void error(String deviceId, Object msg, Throwable t) {
        delegate.error(sFormat, deviceId, msg, t);
    }

    public void error(String deviceId, Object msg, Object... objects) {
        // Unlike the info, debug and trace variants, error builds the prefixed string even when
        // the level is disabled.
        delegate.error(format(deviceId, msg), objects);
    }

    @SuppressWarnings("unused")
    public void error(String deviceId, Object msg, Throwable t, Object... objects) {
        delegate.error(format(deviceId, msg), t, objects);
    }

    /**
     * pass the delegated method
     *
     * @param msg message
     */
    public void warn(Object msg) {
        delegate.warn(msg);
    }

    /**
     * convert warn argment into A format
     *
     * @param deviceId device Id
     * @param msg message
     */
    public void warn(String deviceId, Object msg) {
        delegate.warn(sFormat, deviceId, msg);
    }

    @SuppressWarnings("unused")
    public void warn(String deviceId, Object msg, Throwable t) {
        delegate.warn(sFormat, deviceId, msg, t);
    }

    public void warn(String deviceId, Object msg, Object... objects) {
        // The string is built whether or not warn is enabled.
        delegate.warn(format(deviceId, msg), objects);
    }

    public void warn(String deviceId, Object msg, Throwable t, Object... objects) {
        delegate.warn(format(deviceId, msg), t, objects);
    }

    /**
     * pass the delegated method
     *
     * @param msg message
     */
    public void info(Object msg) {
        delegate.info(msg);
    }

    /**
     * convert info argment into A format
     *
     * @param deviceId device Id
     * @param msg msg
     */
    public void info(String deviceId, Object msg) {
        delegate.info(sFormat, deviceId, msg);
    }

    @SuppressWarnings("unused")
    public void info(String deviceId, Object msg, Throwable t) {
        delegate.info(sFormat, deviceId, msg, t);
    }

    public void info(String deviceId, Object msg, Object... objects) {
        // The level is checked first, so the string is not concatenated when info logging is off.
        if (delegate.isInfoEnabled()) {
            delegate.info(format(deviceId, msg), objects);
        }
    }

    @SuppressWarnings("unused")
    public void info(String deviceId, Object msg, Throwable t, Object... objects) {
        if (delegate.isInfoEnabled()) {
            delegate.info(format(deviceId, msg), t, objects);
        }
    }

    /**
     * pass the delegated method
     *
     * @param msg mesage
     */
    public void debug(Object msg) {
        delegate.debug(msg);
    }

    /**
     * convert debug argment into A format
     *
     * @param deviceId device Id
     * @param msg message
     */
    public void debug(String deviceId, Object msg) {
        delegate.debug(sFormat, deviceId, msg);
    }

    @SuppressWarnings("unused")
    public void debug(String deviceId, Object msg, Throwable t) {
        delegate.debug(sFormat, deviceId, msg, t);
    }

    public void debug(String deviceId, Object msg, Object... objects) {
        // The level is checked first, so the string is not built when debug logging is off.
        if (delegate.isDebugEnabled()) {
            delegate.debug(format(deviceId, msg), objects);
        }
    }

    public void debug(String deviceId, Object msg, Throwable t, Object... objects) {
        if (delegate.isDebugEnabled()) {
            delegate.debug(format(deviceId, msg), t, objects);
        }
    }

    /**
     * pass the delegated method
     *
     * @param msg message
     */
    public void trace(Object msg) {
        delegate.trace(msg);
    }

    /**
     * convert trace argment into A format
     *
     * @param deviceId device Id
     * @param msg message
     */
    public void trace(String deviceId, Object msg) {
        delegate.trace(sFormat, deviceId, msg);
    }

    @SuppressWarnings("unused")
    public void trace(String deviceId, Object msg, Throwable t) {
        delegate.trace(sFormat, deviceId, msg, t);
    }

    public void trace(String deviceId, Object msg, Object... objects) {
        // The level is checked first, so the string is not built when trace logging is off.
        if (delegate.isTraceEnabled()) {
            delegate.trace(format(deviceId, msg), objects);
        }
    }

    @SuppressWarnings("unused")
    public void trace(String deviceId, Object msg, Throwable t, Object... objects) {
        if (delegate.isTraceEnabled()) {
            delegate.trace(format(deviceId, msg), t, objects);
        }
    }

}

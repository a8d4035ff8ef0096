/*
 * When a keyword is set, this Logback turbo filter accepts a log event if its format string or any
 * String parameter contains the keyword, which in Logback lets the event through whatever the
 * logger's level. Otherwise it answers NEUTRAL and leaves the decision to later filters and the
 * level check.
 */
package com.lge.clip.util.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Objects;

import org.slf4j.Marker;

/**
 * Accepts log events whose format or string parameters contain the keyword.
 *
 */
public class MessageTurboFilter extends TurboFilter {

    private String keyword = null;

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format,
            Object[] params, Throwable t) {
        // With no keyword set, including after setKeyword(null), the filter never takes part in
        // the decision.
        if (Objects.isNull(keyword)) {
            return FilterReply.NEUTRAL;
        }

        if (Objects.nonNull(format) && format.contains(keyword)) {
            return FilterReply.ACCEPT;
        }

        if (Objects.nonNull(params)) {
            for (Object param: params) {
                // Only String parameters are searched, so an Integer 42 never matches the keyword
                // "42".
                if (param instanceof String) {
                    if (((String)param).contains(keyword)) {
                        return FilterReply.ACCEPT;
                    }
                }
            }
        }

        return FilterReply.NEUTRAL;
    }

    /**
     * setKeyword.
     *
     * @param keyword keyword
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}

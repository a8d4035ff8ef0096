package com.lge.clip.util;

import java.util.UUID;

/**
 * Ids that tie the log lines of one protocol message together.
 */
public class MessageId {
    private MessageId() {
        // utility class
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}

/*
 * Unit checks for small helpers. They cover BytesUtil byte-order conversion and byte search,
 * CollectionUtil header-list conversion, the characters in SecureRandomGenerator transaction ids,
 * DateTimeUtil formatting and MessageTurboFilter keyword matching. No server is started.
 */
package com.lge.clip.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lge.clip.util.logback.MessageTurboFilter;

import ch.qos.logback.core.spi.FilterReply;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

import org.junit.Test;

public class UtilTest {

    @Test
    public void bytesUtilReadsAndWritesBothByteOrders() {
        byte[] data = {0x01, 0x02, 0x03, 0x04, (byte) 0xFF};
        // Bytes 01 02 03 04 read little-endian give 0x04030201, and read big-endian give
        // 0x01020304. From offset 1, bytes 02 03 04 FF read little-endian give 0xFF040302 as a
        // positive long, because the value is unsigned 32-bit.
        assertEquals(0x04030201L, BytesUtil.uint32LeToLong(data, 0));
        assertEquals(0x01020304L, BytesUtil.uint32BeToLong(data, 0));
        assertEquals(0xFF040302L, BytesUtil.uint32LeToLong(data, 1));
        // The writers reverse the readers: each value written back in its own byte order gives the
        // bytes 01 02 03 04.
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03, 0x04}, BytesUtil.longToUint32Le(0x04030201L));
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03, 0x04}, BytesUtil.longToUint32Be(0x01020304L));
        // indexOf returns the position of the byte, 4 for 0xFF, and -1 when the byte is absent.
        assertEquals(4, BytesUtil.indexOf(data, (byte) 0xFF));
        assertEquals(-1, BytesUtil.indexOf(data, (byte) 0x07));
    }

    @Test
    public void collectionUtilMergesRepeatedKeysAndLowerCasesKeys() {
        // Three Accept entries, one entry with a null key, and one Host entry.
        List<Entry<String, Object>> headers = Arrays.asList(new SimpleEntry<>("Accept", "a"),
                new SimpleEntry<>("Accept", "b"), new SimpleEntry<>("Accept", "c"), new SimpleEntry<>(null, "x"),
                new SimpleEntry<>("Host", "h"));
        // The repeated Accept values merge into a JsonArray in their original order. The single
        // Host value stays a plain string, and the null-keyed entry does not appear.
        assertEquals(new JsonObject().put("Accept", new JsonArray().add("a").add("b").add("c")).put("Host", "h"),
                CollectionUtil.mapEntryListToJsonObject(headers));
        // toLowerCaseKey lowercases each key but keeps every entry separate. The null-keyed entry
        // is absent here too.
        assertEquals(Arrays.asList(new SimpleEntry<>("accept", "a"), new SimpleEntry<>("accept", "b"),
                new SimpleEntry<>("accept", "c"), new SimpleEntry<>("host", "h")), CollectionUtil.toLowerCaseKey(headers));
    }

    @Test
    public void transactionIdsHoldNoPathOrPlusSigns() {
        // 500 generated ids are checked, and none may contain '/' or '+'.
        for (int i = 0; i < 500; i++) {
            String txId = SecureRandomGenerator.nextTxId();
            assertFalse(txId, txId.contains("/") || txId.contains("+"));
        }
    }

    @Test
    public void dateTimeUtilUsesTheConfiguredFormat() throws Exception {
        // The format is set on DateTimeUtil itself and used by both parsing and printing, so
        // parsing a string and printing it back must give the same text.
        DateTimeUtil.setTimeFormat("yyyy/MM/dd HH.mm");
        Date date = DateTimeUtil.parseTimeFormat("2020/02/29 13.45");
        assertEquals("2020/02/29 13.45", DateTimeUtil.getTimeString(date));
    }

    @Test
    public void messageTurboFilterAcceptsEventsThatMentionTheKeyword() {
        MessageTurboFilter filter = new MessageTurboFilter();
        // With no keyword set, decide answers NEUTRAL even for a message.
        assertEquals(FilterReply.NEUTRAL, filter.decide(null, null, null, "device dev42 says hi", null, null));

        filter.setKeyword("dev42");
        assertEquals(FilterReply.ACCEPT, filter.decide(null, null, null, "device dev42 says hi", null, null));
        // The keyword is matched in the format text or in an argument: "dev42" given as a String
        // argument is accepted. The same text held in a StringBuilder argument is not matched and
        // stays NEUTRAL.
        assertEquals(FilterReply.ACCEPT, filter.decide(null, null, null, "<{}> {}", new Object[] {1, "dev42"}, null));
        assertEquals(FilterReply.NEUTRAL, filter.decide(null, null, null, "<{}>", new Object[] {new StringBuilder("dev42")}, null));
        assertEquals(FilterReply.NEUTRAL, filter.decide(null, null, null, "other", null, null));
    }
}

package com.norsalor.bridgegate.handler.json;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.google.common.collect.ImmutableList;

public class JSONDataHandlerTest {

    private static String field(String json, String... path) {
        JSONDataHandler handler = new JSONDataHandler(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                null, "UTF-8", null);
        return handler.getField(ImmutableList.copyOf(path));
    }

    /** A name that follows the object of the path is not looked for inside that object. */
    @Test
    public void getFieldDoesNotLeaveTheObjectOfThePath() {
        assertNull(field("{\"a\":{\"c\":1},\"b\":\"x\"}", "a", "b"));
        assertNull(field("{\"a\":{},\"b\":\"x\"}", "a", "b"));
    }
}

/*
 * Checks that CZUtil.fnReplace unwraps each {fn ...} escape to its body, even when two escapes
 * touch, and leaves a {d ...} escape as it is.
 */
package com.elveria.client.jdbc.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CZUtilTest {

    @Test
    public void fnEscapesAreUnwrappedWhereverTheyStand() {
        assertEquals("now()", CZUtil.fnReplace("{fn now()}"));
        assertEquals("select a()b(), {d '2024-01-01'}", CZUtil.fnReplace("select {fn a()}{fn b()}, {d '2024-01-01'}"));
    }
}

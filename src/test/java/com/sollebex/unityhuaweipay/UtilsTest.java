/*
 * Checks that getNoSign sorts keys, drops the sign entry and null values, and writes a non-string
 * value such as the Integer 0 as text.
 */
package com.sollebex.unityhuaweipay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class UtilsTest {

    @Test
    public void getNoSignSortsByKeyAndLeavesOutSignAndNulls() {
        Map<String, Object> params = new HashMap<>();
        params.put("time", "1700000000000");
        params.put("amount", "1.00");
        params.put("sign", "abc");
        params.put("errMsg", null);
        params.put("returnCode", 0);

        assertEquals("amount=1.00&returnCode=0&time=1700000000000", Utils.getNoSign(params));
    }
}

/*
 * Round-trips a parameter string that holds non-ASCII text through Des.encrypt and Des.decrypt. It
 * checks that the sent form differs from the input and decrypts back to the exact input.
 */
package com.valtavex.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesTest {
    @Test
    public void paramsGoOutEncryptedAndComeBack() {
        String params = "type=loginV2&mobile=13800000000&pwd=秘密";
        String sent = Des.encrypt(params);
        assertNotEquals(params, sent);
        assertEquals(params, Des.decrypt(sent));
    }
}

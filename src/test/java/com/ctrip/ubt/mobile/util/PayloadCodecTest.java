package com.ctrip.ubt.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * The HTTP send path's encoding (JSON -> AES -> LZ77 -> URL-safe text for d=) and its inverse,
 * which the collector stand-in uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadCodecTest {

    @Test
    public void lz77RoundTripsAndCompressesRepeatsIntoUrlSafeText() {
        LZ77Util lz = LZ77Util.getInstance();
        StringBuilder json = new StringBuilder("[[\"m_action\",\"3\"],[{\"os\":\"Android\"},\"app\"],[");
        for (int i = 0; i < 200; i++) {
            json.append("[").append(i).append(",1700000000000,\"home\",\"click\",\"btn\",\"cat\",{},").append(i).append("],");
        }
        byte[] text = json.append("[]]]").toString().getBytes(StandardCharsets.UTF_8);
        String packed = lz.compress(text);
        assertArrayEquals(text, lz.decompress(packed));
        assertTrue("repeats shrink: " + packed.length() + " < " + text.length, packed.length() < text.length / 3);
        assertTrue(packed.matches("[A-Za-z0-9_-]*"));

        Random random = new Random(7);
        for (int n : new int[]{0, 1, 2, 3, 4, 19, 4096, 4097, 70000}) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                // few symbols, so long and overlapping matches at every distance occur
                data[i] = (byte) (n % 2 == 0 ? random.nextInt(3) : random.nextInt(256));
            }
            assertArrayEquals("length " + n, data, lz.decompress(lz.compress(data)));
        }
    }

    @Test
    public void aesThenLz77RoundTripsAndTheCipherHidesThePlainText() throws Throwable {
        byte[] json = "[[\"m_trace\",\"3\"],[{},\"app\",\"cid\",\"VID\",1,{}],[[0,1,\"p\",\"code\",{},2]]]"
                .getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AESCipherUtil.encrypt(json);
        assertTrue(encrypted.length % 16 == 0);
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("m_trace"));
        String d = LZ77Util.getInstance().compress(encrypted);
        assertArrayEquals(json, AESCipherUtil.decrypt(LZ77Util.getInstance().decompress(d)));
        assertArrayEquals(json, AESCipherUtil.decryptBase64(AESCipherUtil.encryptBase64(json)));
    }
}

package com.ctrip.ubt.mobile.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * LZ77 (LZSS) compression for the HTTP send path, whose result goes into the dispatch URL's
 * query as it is, so the compressed bytes are written as URL-safe Base64 (A-Z a-z 0-9 - _, no
 * padding).
 *
 * Compressed layout: groups of up to eight items, each group led by a flag byte whose bit i
 * (lowest first) tells whether item i is a back reference (1) or a literal byte (0). A back
 * reference is two bytes: the distance minus one in the high 12 bits (1..4096 bytes back) and
 * the length minus three in the low 4 bits (3..18 bytes). The data ends where the input ends.
 */
public class LZ77Util {
    private static final int WINDOW = 4096;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 18;
    private static final int HASH_BITS = 13;
    private static final int MAX_CHAIN = 128;

    private static final LZ77Util instance = new LZ77Util();

    private LZ77Util() {
    }

    public static LZ77Util getInstance() {
        return instance;
    }

    /** Compresses data and returns it as URL-safe Base64 text; null for null input. */
    public String compress(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(compressBytes(data));
    }

    /** Inverse of compress(). */
    public byte[] decompress(String text) {
        if (text == null) {
            return null;
        }
        return decompressBytes(Base64.getUrlDecoder().decode(text.trim()));
    }

    public byte[] compressBytes(byte[] data) {
        int n = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(n + n / 8 + 16);
        int[] head = new int[1 << HASH_BITS];
        Arrays.fill(head, -1);
        int[] prev = new int[Math.max(n, 1)];

        byte[] group = new byte[16];
        int groupLen = 0;
        int flags = 0;
        int items = 0;
        int pos = 0;
        while (pos < n) {
            int bestLen = 0;
            int bestDist = 0;
            if (pos + MIN_MATCH <= n) {
                int cand = head[hash(data, pos)];
                int chain = 0;
                while (cand >= 0 && pos - cand <= WINDOW && chain++ < MAX_CHAIN) {
                    int len = 0;
                    while (len < MAX_MATCH && pos + len < n && data[cand + len] == data[pos + len]) {
                        len++;
                    }
                    if (len > bestLen) {
                        bestLen = len;
                        bestDist = pos - cand;
                        if (len == MAX_MATCH) {
                            break;
                        }
                    }
                    cand = prev[cand];
                }
            }
            if (bestLen >= MIN_MATCH) {
                int token = ((bestDist - 1) << 4) | (bestLen - MIN_MATCH);
                flags |= 1 << items;
                group[groupLen++] = (byte) (token >>> 8);
                group[groupLen++] = (byte) token;
                for (int i = 0; i < bestLen; i++) {
                    insert(data, pos + i, head, prev);
                }
                pos += bestLen;
            } else {
                group[groupLen++] = data[pos];
                insert(data, pos, head, prev);
                pos++;
            }
            if (++items == 8) {
                out.write(flags);
                out.write(group, 0, groupLen);
                flags = 0;
                items = 0;
                groupLen = 0;
            }
        }
        if (items > 0) {
            out.write(flags);
            out.write(group, 0, groupLen);
        }
        return out.toByteArray();
    }

    public byte[] decompressBytes(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2 + 16);
        byte[] buf = new byte[Math.max(64, in.length * 2)];
        int size = 0;
        int i = 0;
        while (i < in.length) {
            int flags = in[i++] & 0xff;
            for (int item = 0; item < 8 && i < in.length; item++) {
                if ((flags & (1 << item)) != 0) {
                    if (i + 1 >= in.length) {
                        throw new IllegalArgumentException("truncated LZ77 back reference");
                    }
                    int token = ((in[i] & 0xff) << 8) | (in[i + 1] & 0xff);
                    i += 2;
                    int dist = (token >>> 4) + 1;
                    int len = (token & 0x0f) + MIN_MATCH;
                    if (dist > size) {
                        throw new IllegalArgumentException("LZ77 back reference before the start");
                    }
                    if (size + len > buf.length) {
                        buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + len));
                    }
                    for (int k = 0; k < len; k++) {
                        buf[size] = buf[size - dist];
                        size++;
                    }
                } else {
                    if (size == buf.length) {
                        buf = Arrays.copyOf(buf, buf.length * 2);
                    }
                    buf[size++] = in[i++];
                }
            }
        }
        out.write(buf, 0, size);
        return out.toByteArray();
    }

    private static int hash(byte[] d, int p) {
        int h = ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
        return (h * 0x9E3779B1) >>> (32 - HASH_BITS);
    }

    private static void insert(byte[] d, int p, int[] head, int[] prev) {
        if (p + MIN_MATCH <= d.length) {
            int h = hash(d, p);
            prev[p] = head[h];
            head[h] = p;
        }
    }
}

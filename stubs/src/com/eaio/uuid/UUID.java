/*
 * Stand-in for com.eaio.uuid.UUID (the "uuid" library): the served artifact needs CORBA, which
 * Java 11+ lacks, and has no constructor taking an Android Context. Only the members the SDK
 * calls (com.ctrip.ubt.mobile.util.UUIDUtil): UUID(), UUID(Context) and toString().
 *
 * Makes RFC 4122 version-1 (time-based) ids: a 60-bit count of 100 ns intervals since
 * 1582-10-15 that never repeats or goes back within the process, a random 14-bit clock
 * sequence, and a 48-bit node. UUID(Context) derives the node from the device's ANDROID_ID;
 * otherwise (or when none is available) the node is random with the multicast bit set, as
 * RFC 4122 section 4.5 asks for nodes that are not a network card address.
 */
package com.eaio.uuid;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class UUID {

    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long RANDOM_NODE = (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    private static final long CLOCK_SEQ = RANDOM.nextInt(1 << 14);
    private static long lastTime = Long.MIN_VALUE;

    private final long time;
    private final long clockSeqAndNode;

    public UUID() {
        this(RANDOM_NODE);
    }

    public UUID(Context context) {
        this(nodeOf(context));
    }

    private UUID(long node) {
        long t = nextTime();
        // time_low, time_mid, version 1 and time_hi
        time = (t << 32) | ((t >>> 16) & 0xFFFF0000L) | 0x1000L | ((t >>> 48) & 0x0FFFL);
        // variant 10, clock sequence, node
        clockSeqAndNode = 0x8000000000000000L | (CLOCK_SEQ << 48) | (node & 0xFFFFFFFFFFFFL);
    }

    private static synchronized long nextTime() {
        long now = System.currentTimeMillis() * 10000L + GREGORIAN_OFFSET;
        if (now <= lastTime) {
            now = lastTime + 1;
        }
        lastTime = now;
        return now;
    }

    private static long nodeOf(Context context) {
        try {
            String androidId = context == null ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) {
                return RANDOM_NODE;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes("UTF-8"));
            long node = 0;
            for (int i = 0; i < 6; i++) {
                node = (node << 8) | (digest[i] & 0xFF);
            }
            return node | 0x010000000000L;
        } catch (Exception e) {
            return RANDOM_NODE;
        }
    }

    /** The usual 8-4-4-4-12 lower-case hex form. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(36);
        hex(sb, time >>> 32, 8).append('-');
        hex(sb, time >>> 16, 4).append('-');
        hex(sb, time, 4).append('-');
        hex(sb, clockSeqAndNode >>> 48, 4).append('-');
        hex(sb, clockSeqAndNode, 12);
        return sb.toString();
    }

    private static StringBuilder hex(StringBuilder sb, long value, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            sb.append(Character.forDigit((int) ((value >>> (i * 4)) & 0xF), 16));
        }
        return sb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUID && ((UUID) o).time == time && ((UUID) o).clockSeqAndNode == clockSeqAndNode;
    }

    @Override
    public int hashCode() {
        return (int) (time ^ (time >>> 32) ^ clockSeqAndNode ^ (clockSeqAndNode >>> 32));
    }
}

package com.product.util;

/**
 * Unique long ids: milliseconds since 2020, the host id and a sequence within the millisecond.
 */
public class UniqueID {
    private static final long EPOCH = 1577836800000L;
    private static long hostId;
    private static long lastMs;
    private static long sequence;

    public void setHostId(String hostId) {
        UniqueID.hostId = Long.parseLong(hostId) & 0x3FF;
    }

    public static long getUniqueID() {
        return getUniqueID(true);
    }

    /**
     * Both forms make the id the same way; the flag is kept for the callers that pass it.
     */
    public static synchronized long getUniqueID(boolean wait) {
        long now = System.currentTimeMillis();
        if (now == lastMs) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                while (now <= lastMs) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0;
        }
        lastMs = now;
        return ((now - EPOCH) << 22) | (hostId << 12) | sequence;
    }
}

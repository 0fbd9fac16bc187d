/*
 * Checks that free space minus a fixed reserve covers the install size not yet allocated on disk.
 */
package org.jalvedex.port;

final class InstallSpace {
    static final long STEAM_RESERVE = 512L * 1024L * 1024L;

    static boolean enough(long usable, long full, long allocated, long reserve) {
        long available = Math.max(0L, full - Math.max(0L, allocated));
        return usable >= reserve && available <= usable - reserve;
    }

    private InstallSpace() {
    }
}

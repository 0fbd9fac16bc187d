/*
 * Loads the woh_android native library and exposes its decodeVzip routine.
 */
package org.jalvedex.port;

final class SteamChunkCodec {

    static {

        System.loadLibrary("woh_android");

    }

    static native int decodeVzip(byte[] input, int inputLength,

                                 byte[] output);

}

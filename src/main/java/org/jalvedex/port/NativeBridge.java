package org.jalvedex.port;

/** JNI facade of the native game engine: JSON snapshots out, named commands in (see the engine protocol). */
final class NativeBridge {

    static {

        // Loaded once when the class initializes, as SteamChunkCodec loads it.
        System.loadLibrary("woh_android");

    }

    static native long createConfigured(String root, String edition, String language);

    static native String snapshot(long handle);

    /** Applies a command and answers with a complete snapshot (historyPreview answers with its preview). */
    static native String command(long handle, String name, String payload);

    static native void waveClock(long handle, long uptimeMillis);

    static native void destroy(long handle);

    private NativeBridge() {}
}

// Stand-in for libbox's Libbox entry points (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    /** Makes the engine's base, working and temporary folders. */
    public static void setup(String basePath, String workingPath, String tempPath) throws Exception {
        for (String path : new String[]{basePath, workingPath, tempPath}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("setup: cannot create " + path);
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(platform);
    }
}

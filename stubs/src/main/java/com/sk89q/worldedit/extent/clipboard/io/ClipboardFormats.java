// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;

/** No format is registered in the stand-in, so every lookup finds none. */
public final class ClipboardFormats {
    private ClipboardFormats() {}

    public static ClipboardFormat findByFile(File file) { return null; }

    public static ClipboardFormat findByAlias(String alias) { return null; }
}

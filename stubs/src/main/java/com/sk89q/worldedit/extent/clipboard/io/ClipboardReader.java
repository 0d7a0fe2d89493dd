// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.io.ClipboardReader): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.Closeable;
import java.io.IOException;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

public interface ClipboardReader extends Closeable {
    Clipboard read() throws IOException;
}

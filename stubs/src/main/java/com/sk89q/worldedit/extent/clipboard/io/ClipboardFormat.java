// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

public interface ClipboardFormat {
    ClipboardReader getReader(InputStream in) throws IOException;
}

// Stand-in for WorldEdit (com.sk89q.worldedit.extent.Extent): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.extent;

public interface Extent {
}

// Stand-in for WorldEdit (com.sk89q.worldedit.function.operation.Operation): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.function.operation;

public interface Operation {
    Operation resume();
}

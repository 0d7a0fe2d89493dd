// Stand-in for WorldEdit (com.sk89q.worldedit.function.operation.Operations): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.function.operation;

public final class Operations {
    private Operations() {}

    public static void complete(Operation op) {
        while (op != null) op = op.resume();
    }
}

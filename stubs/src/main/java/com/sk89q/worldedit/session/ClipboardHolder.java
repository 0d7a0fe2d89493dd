// Stand-in for WorldEdit (com.sk89q.worldedit.session.ClipboardHolder): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.math.transform.Transform;

public class ClipboardHolder {
    private final Clipboard clipboard;
    private Transform transform = new AffineTransform();

    public ClipboardHolder(Clipboard clipboard) { this.clipboard = clipboard; }

    public Clipboard getClipboard() { return clipboard; }
    public Transform getTransform() { return transform; }
    public void setTransform(Transform transform) { this.transform = transform; }
    public PasteBuilder createPaste(Extent target) { return new PasteBuilder(); }

    /** The stand-in has no paste: a clipboard never exists here, since no format reads one. */
    public static final class PasteBuilder {
        public PasteBuilder to(BlockVector3 position) { return this; }
        public PasteBuilder ignoreAirBlocks(boolean ignore) { return this; }
        public Operation build() { throw new UnsupportedOperationException("the WorldEdit stand-in does not paste"); }
    }
}

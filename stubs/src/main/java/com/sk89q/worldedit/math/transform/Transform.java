// Stand-in for WorldEdit (com.sk89q.worldedit.math.transform.Transform): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public interface Transform {
    boolean isIdentity();
    Vector3 apply(Vector3 input);
    Transform combine(Transform other);
}

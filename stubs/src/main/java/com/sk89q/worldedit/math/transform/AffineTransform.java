// Stand-in for WorldEdit (com.sk89q.worldedit.math.transform.AffineTransform): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

/** A 3x4 matrix: rotation about Y and scaling, applied to points. */
public class AffineTransform implements Transform {
    private final double[] m;

    public AffineTransform() { this(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}); }

    private AffineTransform(double[] m) { this.m = m; }

    private AffineTransform times(double[] o) {
        double[] r = new double[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                double v = col == 3 ? m[row * 4 + 3] : 0;
                for (int k = 0; k < 3; k++) v += m[row * 4 + k] * o[k * 4 + col];
                r[row * 4 + col] = v;
            }
        }
        return new AffineTransform(r);
    }

    public AffineTransform rotateY(double degrees) {
        // Cos and sin are rounded to whole numbers, so only right-angle turns rotate correctly,
        // unlike WorldEdit.
        double c = Math.round(Math.cos(Math.toRadians(degrees))), s = Math.round(Math.sin(Math.toRadians(degrees)));
        return times(new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0});
    }

    public AffineTransform scale(double x, double y, double z) { return times(new double[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0}); }

    @Override
    public boolean isIdentity() { return java.util.Arrays.equals(m, new AffineTransform().m); }

    @Override
    public Vector3 apply(Vector3 v) {
        return Vector3.at(m[0] * v.x() + m[1] * v.y() + m[2] * v.z() + m[3],
                m[4] * v.x() + m[5] * v.y() + m[6] * v.z() + m[7],
                m[8] * v.x() + m[9] * v.y() + m[10] * v.z() + m[11]);
    }

    @Override
    public Transform combine(Transform other) {
        // Non-affine transforms throw here, while WorldEdit chains them instead.
        if (other instanceof AffineTransform a) return times(a.m);
        throw new UnsupportedOperationException("only affine transforms combine here");
    }
}

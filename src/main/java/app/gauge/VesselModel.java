/*
 * Holds one triangle mesh: positions as x, y, z triples, vertex index triples, texture data, a
 * scale and a y offset, and per-vertex and per-triangle arrays sized from the counts.
 */
package app.gauge;

import java.util.Arrays;

public final class VesselModel
{
    public final int triangleCount, vertexCount;
    public final int[] indices, uvIndices, triangleOrder;
    public final float[] positions;
    public final float scale, yOffset;
    public final float[] transformedX, transformedY, transformedZ, uvs, triangleDepth;

    /**
     * Positions and indices are copied; uvs and uvIndices keep the caller's arrays. Integer
     * division drops incomplete triples, e.g. 10 floats give 3 vertices.
     */
    public VesselModel ( float[] _positions, int[] vertexIndices, float[] _uvs, int[] _uvIndices, float _scale, float _yOffset ) {
        positions = Arrays.copyOf(_positions, _positions.length);
        indices = Arrays.copyOf(vertexIndices, vertexIndices.length);
        uvs = _uvs;
        uvIndices = _uvIndices;
        scale = _scale;
        yOffset = _yOffset;
        vertexCount = positions.length / 3;
        triangleCount = indices.length / 3;
        transformedX = new float[vertexCount];
        transformedY = new float[vertexCount];
        transformedZ = new float[vertexCount];
        triangleDepth = new float[triangleCount];
        triangleOrder = new int[triangleCount];
    }
}

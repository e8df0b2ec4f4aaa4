// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): reads the sections of a VarintWriter tile body.
package com.gartalix.gis.vector_cut.screenloction.tools.varint;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VarintReader {
    private final Map<String, byte[]> layers = new HashMap<>();

    /**
     * Skips headerSize bytes (4 for VarintWriter's section count), then reads every section (label sections
     * included). layerSizes (attribute counts per layer) is not needed by this layout.
     */
    public VarintReader(ByteBuffer buffer, int headerSize, Map<String, Integer> layerSizes) {
        buffer.position(buffer.position() + headerSize);
        while (buffer.hasRemaining()) {
            byte[] name = new byte[readVarint(buffer)];
            buffer.get(name);
            byte[] data = new byte[readVarint(buffer)];
            buffer.get(data);
            String layerName = new String(name, StandardCharsets.UTF_8);
            layers.put(layerName, data);
        }
    }

    private static int readVarint(ByteBuffer buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buffer.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** The section's bytes (array() is exactly them), or null when the tile has no such layer. */
    public ByteBuffer getLayerBuffer(String layerName) {
        byte[] data = layers.get(layerName);
        return data == null ? null : ByteBuffer.wrap(data);
    }
}

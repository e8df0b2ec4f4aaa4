// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): a multi-layer tile body with varint-prefixed sections.
package com.gartalix.gis.vector_cut.screenloction.writer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Layout: a 4-byte big-endian section count, then per section varint(name length), UTF-8 name, varint(data
 * length), data. Varints are unsigned LEB128 (7 bits a byte, low bits first, high bit set on all but the last).
 */
public class VarintWriter implements Writer {
    /** Bytes before the first section (the section count). */
    private static final int HEADER_SIZE = 4;

    private final ByteArrayOutputStream sections = new ByteArrayOutputStream();
    private int count = 0;

    public void addLayer(String name, byte[] data) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        writeVarint(nameBytes.length);
        sections.writeBytes(nameBytes);
        writeVarint(data.length);
        sections.writeBytes(data);
        count++;
    }

    private void writeVarint(int value) {
        while ((value & ~0x7F) != 0) {
            sections.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        sections.write(value);
    }

    @Override
    public byte[] getData() {
        return ByteBuffer.allocate(HEADER_SIZE + sections.size()).putInt(count).put(sections.toByteArray()).array();
    }
}

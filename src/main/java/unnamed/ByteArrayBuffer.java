package unnamed;

import java.util.Arrays;

/**
 * Content is buffer[0, count). toChunk copies just that prefix, so later writes never change a
 * returned chunk.
 */
public final class ByteArrayBuffer extends ResizableBuffer {
    public byte[] buffer;

    public int count;

    public ByteArrayBuffer() {}

    @Override
    public final Object toChunk() {
        byte[] bytes = Arrays.copyOf(buffer, count);
        return new ByteChunk(bytes);
    }

    @Override
    public final void ensureCapacity(int size) {
        byte[] tmp = buffer;
        if (tmp.length < size) {
            // Grow to at least double the current capacity
            buffer = Arrays.copyOf(tmp, Math.max(size, tmp.length * 2));
        }
    }

    @Override
    public final int size() {
        return count;
    }
}

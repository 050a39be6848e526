package unnamed;

import java.util.Arrays;

/**
 * Content is buffer[0, count). toChunk copies just that prefix, so later writes never change a
 * returned chunk.
 */
public final class ByteArrayBuffer extends ResizableBuffer {
    public byte[] buffer;

    public int count;

    public ByteArrayBuffer(byte[] bytes) {
        buffer = bytes;
        count = bytes.length;
        ensureCapacity(10);
    }

    @Override
    public final Object toChunk() {
        // The chunk is a UByteArray in its JVM form, a byte[].
        byte[] bytes = Arrays.copyOf(buffer, count);
        return bytes;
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

/** Base of the growable primitive-array buffers: the chunk built so far, growth and size. */
abstract class ResizableBuffer {
    public abstract Object toChunk();

    public abstract void ensureCapacity(int size);

    public abstract int size();
}

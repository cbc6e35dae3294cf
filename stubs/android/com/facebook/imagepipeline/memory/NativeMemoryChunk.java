package com.facebook.imagepipeline.memory;

import java.io.Closeable;

/**
 * Stand-in for Fresco 1.5.0's NativeMemoryChunk, whose memory comes from Fresco's native library,
 * which has no build for this host: the same chunk of bytes, kept on the Java heap, so that the
 * image pipeline can hold what it downloads under Robolectric. Compiled over the AAR's class.
 */
public class NativeMemoryChunk implements Closeable {
    private final int size;
    private byte[] bytes;

    public NativeMemoryChunk(int size) {
        this.size = size;
        bytes = new byte[size];
    }

    @Override
    public synchronized void close() {
        bytes = null;
    }

    public synchronized boolean isClosed() {
        return bytes == null;
    }

    public int getSize() {
        return size;
    }

    /**
     * Once closed, reads and writes fail here with a NullPointerException from the null array,
     * whereas Fresco's chunk checks its state first and throws IllegalStateException.
     */
    public synchronized int write(int offset, byte[] src, int srcOffset, int count) {
        int n = Math.min(Math.max(0, size - offset), count);
        System.arraycopy(src, srcOffset, bytes, offset, n);
        return n;
    }

    public synchronized int read(int offset, byte[] dst, int dstOffset, int count) {
        int n = Math.min(Math.max(0, size - offset), count);
        System.arraycopy(bytes, offset, dst, dstOffset, n);
        return n;
    }

    public synchronized byte read(int offset) {
        return bytes[offset];
    }

    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        synchronized (this) {
            synchronized (other) {
                System.arraycopy(bytes, offset, other.bytes, otherOffset, count);
            }
        }
    }

    /** Identifies the chunk; nothing here reads memory through it. */
    public long getNativePtr() {
        return System.identityHashCode(this);
    }
}

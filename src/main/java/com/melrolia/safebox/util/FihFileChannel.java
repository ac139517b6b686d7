package com.melrolia.safebox.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Reads a region of a file at a long offset through a small window instead of a memory map, so
 * regions of large files need no address space.
 */
public class FihFileChannel {

    private static final int WINDOW_SIZE = 64 * 1024;

    private final RandomAccessFile mFile;

    public FihFileChannel(String path, String mode) throws FileNotFoundException {
        mFile = new RandomAccessFile(path, mode);
    }

    /**
     * The mode is accepted for FileChannel compatibility; the buffer only reads.
     */
    public FihMappedByteBuffer map(FileChannel.MapMode mode, long position, long size)
            throws IOException {
        if (position < 0 || size < 0 || position + size > mFile.length()) {
            throw new IOException("region " + position + "+" + size + " outside file");
        }
        FihMappedByteBuffer buffer = new FihMappedByteBuffer(mFile, position, size);
        if (size > 0) {
            buffer.load(0);
        }
        return buffer;
    }

    public void close() throws IOException {
        mFile.close();
    }

    public static class FihMappedByteBuffer {

        private final RandomAccessFile mFile;
        private final long mPosition;
        private final long mSize;
        private byte[] mWindow;
        private long mWindowStart;
        private int mWindowLength;

        FihMappedByteBuffer(RandomAccessFile file, long position, long size) {
            mFile = file;
            mPosition = position;
            mSize = size;
        }

        /**
         * Byte at index, counted from the mapped position.
         */
        public byte get(int index) {
            if (index < 0 || index >= mSize) {
                throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
            }
            if (mWindow == null || index < mWindowStart || index >= mWindowStart + mWindowLength) {
                try {
                    load(index);
                } catch (IOException e) {
                    throw new IllegalStateException("read failed at " + (mPosition + index), e);
                }
            }
            return mWindow[(int) (index - mWindowStart)];
        }

        /**
         * Nothing is written through this buffer, so there is nothing to flush.
         */
        public void force() {
        }

        public void clear() {
            mWindow = null;
            mWindowLength = 0;
        }

        void load(long index) throws IOException {
            int length = (int) Math.min(WINDOW_SIZE, mSize - index);
            if (mWindow == null) {
                mWindow = new byte[(int) Math.min(WINDOW_SIZE, mSize)];
            }
            mFile.seek(mPosition + index);
            mFile.readFully(mWindow, 0, length);
            mWindowStart = index;
            mWindowLength = length;
        }
    }
}

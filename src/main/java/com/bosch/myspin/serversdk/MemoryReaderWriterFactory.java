package com.bosch.myspin.serversdk;

import android.os.SharedMemory;
import android.system.ErrnoException;

import com.bosch.myspin.serversdk.compression.NativeCompressionHandler;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Factory to create a MemoryBlock for a shared memory.
 */
public final class MemoryReaderWriterFactory {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    /**
     * Create a MemoryBlock from a SharedMemory object.
     * @param sharedMemory the android.os.SharedMemory object
     * @return the MemoryBlock object to write into the shared memory
     */
    public static MemoryBlock fromSharedMemory(SharedMemory sharedMemory) throws IOException {
        // Mapping happens in the constructor, so a failure surfaces here as IOException.
        return new SharedMemoryAccessor(sharedMemory);
    }

    /**
     * Create a MemoryBlock from a LegacySharedMemory object.
     * @param legacySharedMemory the LegacySharedMemory object
     * @return the MemoryBlock object to write into the shared memory
     */
    public static MemoryBlock fromLegacy(final LegacySharedMemory legacySharedMemory) {
        return new MemoryBlock() {
            @Override
            public final int getSize() {
                return legacySharedMemory.getSize();
            }

            @Override
            public final void write(byte[] bytes) throws IOException {
                // Where each write lands depends on the stream LegacySharedMemory returns.
                OutputStream outputStream = legacySharedMemory.getOutputStream();
                outputStream.write(bytes);
            }

            @Override
            public final long getAddress() {
                return legacySharedMemory.getAddress();
            }

            // Nothing to unmap here. The legacy memory keeps its own lifetime.
            @Override public final void release() {
            }
        };
    }

    /**
     * Accessor to access a shared memory.
     */
    static final class SharedMemoryAccessor implements MemoryBlock {
        private int size = -1;
        private long address;
        private ByteBuffer byteBuffer;

        /**
         * Constructor.
         * @param sharedMemory the SharedMemory object to access
         * @throws IOException if the shared memory cannot be mapped
         */
        SharedMemoryAccessor(SharedMemory sharedMemory) throws IOException {
            try {
                byteBuffer = sharedMemory.mapReadWrite();
                size = sharedMemory.getSize();
                // Native address of the mapped buffer, so native code can use the same region.
                address = NativeCompressionHandler.getBufferAddressNative(byteBuffer);
            } catch (ErrnoException e) {
                Logger.logError(logComponent, "MemoryReaderWriterFactory, ", e);
                throw new IOException(e);
            }
        }

        @Override
        public final int getSize() {
            return size;
        }

        @Override
        public final void write(byte[] bytes) {
            ((Buffer) byteBuffer).clear();
            byteBuffer.put(bytes);
        }

        @Override
        public final long getAddress() {
            return address;
        }

        @Override public final void release() {
            if (byteBuffer != null) {
                // Nulled so a second release does nothing. write after release fails with
                // NullPointerException.
                SharedMemory.unmap(byteBuffer);
                byteBuffer = null;
            }
        }
    }
}

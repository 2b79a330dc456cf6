package com.bosch.myspin.serversdk;

import java.io.IOException;

/**
 * Interface for a memory block.
 */
public interface MemoryBlock {
    /**
     * Size of the shared memory in bytes. This is the upper bound for write.
     */
    int getSize();

    /**
     * Write the input data to the shared memory.
     * @param data: data to be written to the shared memory.
     * @throws IOException
     */
    void write(byte[] data) throws IOException;

    /**
     * Get the memory address.
     * @return memory address
     */
    long getAddress();

    /**
     * Release the shared memory.
     */
    void release();
}

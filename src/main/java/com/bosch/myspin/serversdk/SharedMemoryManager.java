/*
 * Gets a shared memory region from a bound service over Binder and wraps it as a MemoryBlock.
 * openMemory picks the path by API level: newer devices read an android.os.SharedMemory
 * parcelable, and older ones read a file descriptor plus a size to build a LegacySharedMemory.
 * Both request methods send the same interface token and transaction code and expect a reply that
 * starts with an int status of 0. Parcels are recycled in finally blocks, and a failed transaction
 * ends as an IOException.
 */
package com.bosch.myspin.serversdk;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;

/**
 * Requests SharedMemory or LegacySharedMemory from the service.
 */
public final class SharedMemoryManager {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;

    /**
     * Request the shared memory from the service and create the memory block
     * for LegacySharedMemory or SharedMemory depending on the Android version.
     * @param binder IBinder
     * @return MemoryBlock
     * @throws IOException
     */
    public static MemoryBlock openMemory(IBinder binder) throws IOException {
        // SDK_INT above O means API 27 or later, where android.os.SharedMemory exists; for
        // example, API 26 takes the legacy branch below.
        boolean isAndroid_O_MR1 = Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
        if (isAndroid_O_MR1) {
            SharedMemory sharedMemory = requestSharedMemory(binder);
            return MemoryReaderWriterFactory.fromSharedMemory(sharedMemory);
        }
        LegacySharedMemory legacySharedMemory = requestLegacySharedMemory(binder);
        return MemoryReaderWriterFactory.fromLegacy(legacySharedMemory);
    }

    /**
     * Requests a SharedMemory from the service.
     * @param binder IBinder
     */
    private static SharedMemory requestSharedMemory(IBinder binder) throws IOException {
        Logger.logDebug(logComponent, "SharedMemoryManager/requestSharedMemoryFromService()");
        if (binder == null) {
            // A null binder raises an unchecked exception, not IOException, so callers that only
            // catch IOException will not handle it.
            throw new IllegalArgumentException("Argument IBinder must no be null");
        }
        SharedMemory sharedMemory = null;
        // Both pooled parcels are returned in the finally block whether the transaction succeeds,
        // throws IOException or throws RemoteException.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.bosch.de.myspin.android.appsdk.service.ICarConnectionClient");
            // The legacy method sends the same token and code; only how the reply is read differs.
            binder.transact(4097, data, reply, 0);
            if (reply != null) {
                // The reply begins with an int status; any non-zero value throws IOException,
                // which passes through the finally block uncaught because only RemoteException is
                // handled.
                final int replyContentPrefix = reply.readInt();
                if (replyContentPrefix != 0) {
                    throw new IOException("Reply content prefix error. Reply prefix: [" + replyContentPrefix + " ]");
                } else {
                    // The result can be null; that case is turned into an IOException after the
                    // finally block.
                    sharedMemory = reply.readParcelable(SharedMemory.class.getClassLoader());
                    Logger.logDebug(logComponent,
                            "SharedMemoryManager/requestSharedMemoryFromService: "
                                    + " (AppSDK => Service) found ? " + (sharedMemory != null));
                }
            } else {
                throw new IOException("Reply parcel is null");
            }
        } catch (RemoteException e) {
            // The RemoteException is only logged; sharedMemory stays null, so the check after
            // finally reports it as an IOException.
            Logger.logError(logComponent, "SharedMemoryManager/requestSharedMemoryFromService. ", e);
        } finally {
            if (reply != null) {
                reply.recycle();
            }
            data.recycle();
        }
        if (sharedMemory == null) {
            throw new IOException("SharedMemory is null");
        }
        return sharedMemory;
    }

    /**
     * Requests a LegacySharedMemory from the service.
     * @param binder IBinder
     */
    private static LegacySharedMemory requestLegacySharedMemory(IBinder binder) throws IOException {
        Logger.logDebug(logComponent, "SharedMemoryManager/requestSharedMemoryFromServiceLegacy()");
        if (binder == null) {
            throw new IllegalArgumentException("Argument IBinder must no be null");
        }
        ParcelFileDescriptor parcelFileDescriptor = null;
        // This stays 0 unless the reply is read, but in that case the descriptor is also null and
        // the method throws before using it.
        int memorySize = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.bosch.de.myspin.android.appsdk.service.ICarConnectionClient");
            binder.transact(4097, data, reply, 0);
            if (reply != null) {
                final int replyContentPrefix = reply.readInt();
                if (replyContentPrefix != 0) {
                    throw new IOException("Reply content prefix error. Reply prefix: [" + replyContentPrefix + " ]");
                } else {
                    Logger.logDebug(logComponent,
                            "SharedMemoryManager/requestSharedMemoryFromServiceLegacy, "
                                    + " (AppSDK => Service) found ? " + reply.hasFileDescriptors());
                    // Reply order matters: first the file descriptor, then the int size, matching
                    // the read sequence here.
                    parcelFileDescriptor = reply.readFileDescriptor();
                    memorySize = reply.readInt();
                }
            } else {
                throw new IOException("Reply parcel is null");
            }
        } catch (RemoteException e) {
            Logger.logError(logComponent, "SharedMemoryManager/requestSharedMemoryFromServiceLegacy", e);
        } finally {
            if (reply != null) {
                reply.recycle();
            }
            data.recycle();
        }
        // This covers both a logged RemoteException and a reply that carried no descriptor.
        if (parcelFileDescriptor == null) {
            throw new IOException("ParcelFileDescriptor is null");
        }
        // The raw FileDescriptor is wrapped together with the size read from the reply.
        return new LegacySharedMemory(parcelFileDescriptor.getFileDescriptor(), "MySpinServiceSharedMemory", memorySize);
    }
}

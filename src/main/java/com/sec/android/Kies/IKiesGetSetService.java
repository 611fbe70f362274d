/*
 * Declares a Binder interface with two calls, GETProcess and PUTProcess, each taking string
 * arguments and returning a string. Stub receives incoming transactions, checks the interface
 * token, reads the arguments in order, calls the subclass implementation and writes its string
 * result into the reply. A service provides the two abstract methods by extending Stub. Callers
 * must send the transaction codes FIRST_CALL_TRANSACTION plus 0 and plus 1 defined at the end.
 */
package com.sec.android.Kies;

import android.os.IBinder;

public interface IKiesGetSetService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.sec.android.Kies.IKiesGetSetService {
        /**
         * Interface token: a caller must write this exact string before its arguments, or
         * enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.sec.android.Kies.IKiesGetSetService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Records this object with the descriptor, so a same-process queryLocalInterface
            // lookup returns it directly instead of going through a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_GetProcess: {

                    data.enforceInterface(DESCRIPTOR);

                    // Reads must follow the client's write order: package names, key, source.
                    java.lang.String packagename0 = data.readString();
                    java.lang.String encryptionKey1 = data.readString();
                    java.lang.String source2 = data.readString();

                    java.lang.String _result = GETProcess(packagename0, encryptionKey1, source2);
                    // The no-exception marker must come before the result, so the caller reads it
                    // first and then reads the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_PutProcess: {

                    data.enforceInterface(DESCRIPTOR);

                    // Reads must follow the client's write order: package names, key, source, destroy.
                    java.lang.String packagename0 = data.readString();
                    java.lang.String encryptionKey1 = data.readString();
                    java.lang.String source2 = data.readString();
                    java.lang.String destroy3 = data.readString();

                    java.lang.String _result = PUTProcess(packagename0, encryptionKey1, source2, destroy3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public java.lang.String GETProcess(java.lang.String packagename, java.lang.String encryptionKey, java.lang.String source) throws android.os.RemoteException;
    
    public java.lang.String PUTProcess(java.lang.String packagename, java.lang.String encryptionKey, java.lang.String source, java.lang.String destroy) throws android.os.RemoteException;

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION; renumbering them breaks callers that still
     * send the old values.
     */
    static final int TRANSACTION_GetProcess = (IBinder.FIRST_CALL_TRANSACTION+0);

    static final int TRANSACTION_PutProcess = (IBinder.FIRST_CALL_TRANSACTION+1);
}

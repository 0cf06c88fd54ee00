/*
 * Defines a binder interface with three calls, one returning a process id and two returning
 * strings, together with the stub and proxy that carry them across processes. A service subclasses
 * Stub and implements the three methods; a client passes the IBinder it gets to asInterface and
 * calls the result. Across processes each call becomes a transaction: Proxy writes the descriptor
 * token, the Stub's onTransact checks it, runs the method and writes the answer, and Proxy reads
 * it back.
 */
package y7;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The game service's binder interface: the pid of the game process and the package of the game
 * running there (null when none runs). Written as the aidl tool writes it.
 */
public interface IwiGameInterface extends IInterface {
    int getPid() throws RemoteException;

    String getSessionToken() throws RemoteException;

    String getPackageName() throws RemoteException;

    abstract class Stub extends Binder implements IwiGameInterface {
        /**
         * Stub and Proxy must both use this descriptor; if the token does not match,
         * enforceInterface throws on the service side.
         */
        private static final String DESCRIPTOR = "y7.IwiGameInterface";
        /**
         * The codes number the calls in order from FIRST_CALL_TRANSACTION. Both sides share these
         * constants, so a new call needs a new code rather than a reordering.
         */
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSessionToken = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IwiGameInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the service's own process the binder is the Stub itself, and it is returned
            // without a proxy; otherwise calls go through Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IwiGameInterface ? (IwiGameInterface) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPid:
                    data.enforceInterface(DESCRIPTOR);
                    // writeNoException goes first so that Proxy's readException finds the no-error
                    // header before the value.
                    reply.writeNoException();
                    reply.writeInt(getPid());
                    return true;
                case TRANSACTION_getSessionToken:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getSessionToken());
                    return true;
                case TRANSACTION_getPackageName:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getPackageName());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IwiGameInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the request for all three calls. The data parcel is recycled every time, but
             * the reply only on failure, because on success the caller still has to read it and
             * then recycles it.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    // An exception that the service wrote into the reply is rethrown here.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPid);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getSessionToken() throws RemoteException {
                Parcel reply = call(TRANSACTION_getSessionToken);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getPackageName() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPackageName);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

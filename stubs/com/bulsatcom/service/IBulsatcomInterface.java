/*
 * Stand-in for the AIDL interface of the HP4406 box's front-panel service
 * (com.skyworthdigital.bulsatcom.frontpanelledsservice), which is not rebuilt here. It has only the
 * two calls LauncherViewModel makes, in the shape the AIDL compiler gives them: a local binder is
 * used as it is, a remote one is called through transact.
 */
package com.bulsatcom.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBulsatcomInterface extends IInterface {

    String getSerialHex() throws RemoteException;

    String getKeyHex() throws RemoteException;

    abstract class Stub extends Binder implements IBulsatcomInterface {
        private static final String DESCRIPTOR = "com.bulsatcom.service.IBulsatcomInterface";
        static final int TRANSACTION_getSerialHex = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getKeyHex = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBulsatcomInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBulsatcomInterface) {
                return (IBulsatcomInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getSerialHex || code == TRANSACTION_getKeyHex) {
                data.enforceInterface(DESCRIPTOR);
                String result = code == TRANSACTION_getSerialHex ? getSerialHex() : getKeyHex();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBulsatcomInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private String call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSerialHex() throws RemoteException {
                return call(TRANSACTION_getSerialHex);
            }

            @Override
            public String getKeyHex() throws RemoteException {
                return call(TRANSACTION_getKeyHex);
            }
        }
    }
}

/*
 * Defines the billing service's three calls and the Binder plumbing that carries them between
 * processes. A client gets an instance from asInterface. In the same process it receives the local
 * Stub itself; otherwise it gets a Proxy that writes each call's arguments into a Parcel, sends
 * them under a transaction code and reads the reply. On the service side, Stub.onTransact reads
 * the arguments back in the same order and dispatches them to the abstract methods. Both sides
 * share the descriptor, the codes and the bundle encoding (an int flag, then the bundle), so the
 * field order must match exactly on each side.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app's interface to the Play Store's in-app billing service: the Java that aidl would make
 * from its AIDL file (Debian has no aidl tool), with only the calls the app makes.
 */
public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * The proxy writes this string as the interface token and enforceInterface checks it on
         * arrival, so both ends must use the same value.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact's range check
         * relies on that: getSkuDetails is first and consumePurchase is first + 2.
         */
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the Stub itself when the binder lives in this process,
            // so those calls skip parceling entirely.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // A code outside the three, such as FIRST_CALL_TRANSACTION + 3, is left to Binder's
            // default handling.
            if (code < TRANSACTION_getSkuDetails || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every call starts with apiVersion and then packageName, matching what Proxy.start
            // writes.
            int apiVersion = data.readInt();
            String packageName = data.readString();
            if (code == TRANSACTION_consumePurchase) {
                int result = consumePurchase(apiVersion, packageName, data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Within the range, a code that is neither getSkuDetails nor consumePurchase must be
            // getBuyIntent. Arguments are read in the order they were written: type then bundle,
            // or sku, type then payload.
            Bundle result = code == TRANSACTION_getSkuDetails
                    ? getSkuDetails(apiVersion, packageName, data.readString(), readBundle(data))
                    : getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        static Bundle readBundle(Parcel parcel) {
            // A leading int of 0 stands for a null bundle; any other value means the bundle's
            // contents follow.
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements IInAppBillingService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The data parcel is recycled on every path. On success the reply is returned and the
             * caller must recycle it; on failure it is recycled here before the exception is
             * rethrown. readException throws when the service wrote an exception instead of
             * writeNoException.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Writes the header shared by every call. The caller appends its own fields and passes
             * the parcel to call, which then owns and recycles it.
             */
            private static Parcel start(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                Parcel reply = call(TRANSACTION_getSkuDetails, data);
                Bundle result = readBundle(reply);
                reply.recycle();
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                Parcel reply = call(TRANSACTION_getBuyIntent, data);
                Bundle result = readBundle(reply);
                reply.recycle();
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(purchaseToken);
                Parcel reply = call(TRANSACTION_consumePurchase, data);
                // This read works because call has already consumed the no-exception marker with
                // readException.
                int result = reply.readInt();
                reply.recycle();
                return result;
            }
        }
    }
}

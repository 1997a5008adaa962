/*
 * Defines a one-method binder interface that carries a status code and an optional message. The
 * stub unpacks an incoming transaction and calls onTaskResult on the local object. The proxy
 * writes the same two values, in the same order, into a Parcel and sends them over the IBinder.
 * Both sides must agree on the descriptor and the transaction code.
 */
package com.velbetro.sayhi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskCallback extends IInterface
{
    /**
     * Sent as an int followed by a string; changing the signature means changing the proxy and
     * onTransact together.
     */
    void onTaskResult(int statusCode, String msgUiOrNull);
    
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class TaskCallbackStub extends Binder implements TaskCallback
    {
        /**
         * Interface token that every call carries; enforceInterface rejects a parcel whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.velbetro.sayhi.ITaskCallback";
        
        /** Construct the stub and attach it to the interface. */
        public TaskCallbackStub()
        {
            // Registering itself lets queryLocalInterface return this object to callers in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into a TaskCallback interface, generating
         * a proxy if needed.
         */
        public static TaskCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned as is, so calls within the process skip parceling.
            if (((iin!=null)&&(iin instanceof TaskCallback))) {
                return ((TaskCallback)iin);
            }
            return new TaskCallbackProxy(obj);
        }
        
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
        {
            // Only user call codes are checked; system codes such as INTERFACE_TRANSACTION carry
            // no token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_onTaskResult: {
                    int statusCode = data.readInt();
                    String msgUi = data.readString();
                    onTaskResult(statusCode, msgUi);
                    reply.writeNoException();
                    return (true);
                }
            }
            // Unknown codes go to Binder's default handling, which returns false for codes it does
            // not handle.
            return (super.onTransact(code, data, reply, flags));
        }
        
        private static class TaskCallbackProxy implements TaskCallback
        {
            private IBinder mRemote;
            
            TaskCallbackProxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder()
            {
                return (mRemote);
            }
            
            @Override
            public void onTaskResult(int statusCode, String msgUi)
            {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token, status and message go in the order that onTransact reads them
                    // back.
                    data.writeInterfaceToken(TaskCallbackStub.DESCRIPTOR);
                    data.writeInt(statusCode);
                    data.writeString(msgUi);
                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    mRemote.transact(TaskCallbackStub.TRANSACTION_onTaskResult, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                }
                catch (RemoteException e)
                {
                    // RemoteException is checked and onTaskResult declares none, so it is rethrown
                    // unchecked without being wrapped.
                    throw sneakyThrow(e);
                }
                finally
                {
                    // Both parcels go back to the pool whether or not the call succeeded.
                    reply.recycle();
                    data.recycle();
                }
            }

            /** Rethrows a checked exception without declaring it. */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }
        }
        
        /**
         * The first user call code; the stub and the proxy must use the same value.
         */
        static final int TRANSACTION_onTaskResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}

/*
 * Binder plumbing for a callback interface with one call, receiveMessage(msg, progress). The Stub
 * base class receives incoming transactions and hands them to receiveMessage. asInterface gives
 * callers either the local object or a Proxy that packs the same call into a Parcel. The Proxy
 * writes the token, then the string, then the int, and onTransact reads them back in that same
 * order.
 */
package com.brasara.android.pcmrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPCMRecordServiceListener extends IInterface {

	abstract class Stub extends Binder implements IPCMRecordServiceListener {
		private static final String DESCRIPTOR = "com.brasara.android.pcmrecorder.IPCMRecordServiceListener";

		/**
		 * Proxy.receiveMessage and onTransact must agree on this code.
		 */
		static final int TRANSACTION_receiveMessage = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPCMRecordServiceListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls skip parceling; otherwise
			// the binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPCMRecordServiceListener))) {
				return (IPCMRecordServiceListener) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's query for the interface descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return (true);
			}
			case TRANSACTION_receiveMessage: {
				// Checks the token written by writeInterfaceToken before reading the arguments.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				this.receiveMessage(_arg0, _arg1);
				reply.writeNoException();
				return (true);
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return (super.onTransact(code, data, reply, flags));
		}

		private static class Proxy implements IPCMRecordServiceListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return (mRemote);
			}

			public String getInterfaceDescriptor() {
				return (DESCRIPTOR);
			}

			@Override
			public void receiveMessage(String msg, int progress)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msg);
					_data.writeInt(progress);
					// Flags 0 makes this a blocking call that waits for the reply, and
					// readException rethrows any exception the remote side reported.
					mRemote.transact(Stub.TRANSACTION_receiveMessage, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void receiveMessage(String msg, int progress) throws RemoteException;
}

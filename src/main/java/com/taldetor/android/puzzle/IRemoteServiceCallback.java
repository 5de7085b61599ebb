package com.taldetor.android.puzzle;

import android.os.IBinder;

/** 
 * Callback interface for receiving values from a remote service.
 */
public interface IRemoteServiceCallback extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.taldetor.android.puzzle.IRemoteServiceCallback
	{
		private static final java.lang.String DESCRIPTOR = "com.taldetor.android.puzzle.IRemoteServiceCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.taldetor.android.puzzle.IRemoteServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.taldetor.android.puzzle.IRemoteServiceCallback asInterface(android.os.IBinder obj)
		{
			if (obj == null) { return null; }
			android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.taldetor.android.puzzle.IRemoteServiceCallback))) { return ((com.taldetor.android.puzzle.IRemoteServiceCallback) iin); }
			return new com.taldetor.android.puzzle.IRemoteServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{

			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_valueChanged:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.valueChanged(_arg0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements com.taldetor.android.puzzle.IRemoteServiceCallback
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void valueChanged(int value) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Receives a new value from the remote side; the proxy sends it as a one-way call.
	 */
	public void valueChanged(int value) throws android.os.RemoteException
	;
}

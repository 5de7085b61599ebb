/*
 * Defines a Binder interface with a single call, isUnlocked(String) returning String, for use
 * across processes. Stub is the service side: onTransact unpacks each incoming call and passes it
 * to the service's isUnlocked. Proxy is the client side: it writes the argument into a Parcel,
 * makes the transaction and reads back the answer or a remote exception. asInterface gives the
 * caller the local object when the binder is in the same process, and a Proxy otherwise. Both
 * sides must agree on the descriptor, the transaction code and the order of values in the parcels.
 */
package com.taldetor.android.puzzle;

import android.os.IBinder;

/** 
 * Remote interface of the licence app's unlock service.
 */
public interface IUnlockPuzzleRemoteService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.taldetor.android.puzzle.IUnlockPuzzleRemoteService
	{
		/**
		 * The proxy writes this token before each call, and the stub checks it with
		 * enforceInterface. Changing it on only one side makes every call fail.
		 */
		private static final java.lang.String DESCRIPTOR = "com.taldetor.android.puzzle.IUnlockPuzzleRemoteService";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.taldetor.android.puzzle.IUnlockPuzzleRemoteService interface,
		 * generating a proxy if needed.
		 */
		public static com.taldetor.android.puzzle.IUnlockPuzzleRemoteService asInterface(android.os.IBinder obj)
		{
			if (obj == null) { return null; }
			// queryLocalInterface returns an object only for a binder in this process, and then
			// calls skip parceling altogether.
			android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.taldetor.android.puzzle.IUnlockPuzzleRemoteService))) { return ((com.taldetor.android.puzzle.IUnlockPuzzleRemoteService) iin); }
			return new com.taldetor.android.puzzle.IUnlockPuzzleRemoteService.Stub.Proxy(obj);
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
			case TRANSACTION_isUnlocked:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				// The order of reads must match the order in which Proxy.isUnlocked writes the
				// values.
				_arg0 = data.readString();
				java.lang.String _result = this.isUnlocked(_arg0);
				// The status is written before the result because the proxy calls readException
				// before it reads the string.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			// Any code not handled above goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This is the first call code, and both sides rely on it. Another method would take the
		 * next one.
		 */
		static final int TRANSACTION_isUnlocked = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements com.taldetor.android.puzzle.IUnlockPuzzleRemoteService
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
			public java.lang.String isUnlocked(java.lang.String packageName) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// Flags 0 make this a blocking call that waits for the reply to be filled.
					mRemote.transact(Stub.TRANSACTION_isUnlocked, _data, _reply, 0);
					// readException rethrows here any exception that the service side reported in
					// the reply.
					_reply.readException();
					_result = _reply.readString();
				}
				finally
				{
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * Asks the service for the unlock answer for the given package; the caller compares the
	 * answer with its unlock value.
	 */
	public java.lang.String isUnlocked(java.lang.String packageName) throws android.os.RemoteException
	;
}

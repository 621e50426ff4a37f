/*
 * Carries four license-agent calls over binder between processes. A client turns the agent's
 * IBinder into this interface with Stub.asInterface and calls through the Proxy, which writes the
 * descriptor and arguments into a Parcel. On the agent's side, Stub.onTransact checks the
 * descriptor, reads the arguments, runs the agent's own method and writes the result back. Both
 * ends must agree on the descriptor, on the order of the transaction codes and on each call's
 * argument and reply layout.
 */
package com.nhn.android.lclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// 스토어 DRM agent 서비스 인터페이스 (aidl 생성 형식)
public interface ILicenseService extends IInterface
{
	public int getStatus() throws RemoteException;

	public int checkSdk(String hash) throws RemoteException;

	public String getSdk(int index) throws RemoteException;

	public String checkLicense(String request) throws RemoteException;

	public static abstract class Stub extends Binder implements ILicenseService
	{
		/**
		 * Written as the token of every request and checked by enforceInterface, which throws
		 * SecurityException on a mismatch.
		 */
		private static final String DESCRIPTOR = "com.nhn.android.lclient.ILicenseService";
		/**
		 * The codes are consecutive, so the range check in onTransact admits exactly these four.
		 */
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_checkSdk = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getSdk = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ILicenseService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// In the same process the binder is the Stub itself, so it is returned directly and
			// calls skip parcelling; any other binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILicenseService)
			{
				return (ILicenseService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_getStatus || code > TRANSACTION_checkLicense)
			{
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// The no-exception header goes before the result, because the proxy's readException
			// reads it before the value.
			reply.writeNoException();
			switch (code)
			{
			case TRANSACTION_getStatus:
				reply.writeInt(getStatus());
				break;
			case TRANSACTION_checkSdk:
				reply.writeInt(checkSdk(data.readString()));
				break;
			case TRANSACTION_getSdk:
				reply.writeString(getSdk(data.readInt()));
				break;
			// Only checkLicense's code can reach default, because the range check above lets
			// through just the four codes.
			default:
				reply.writeString(checkLicense(data.readString()));
				break;
			}
			return true;
		}

		private static class Proxy implements ILicenseService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			// 요청을 보내고 응답 Parcel을 돌려준다 (호출한 쪽이 recycle)
			private Parcel call(int code, String arg, int index) throws RemoteException
			{
				// data is recycled in finally. reply goes to the caller to read and recycle,
				// except on RemoteException, when it is recycled here before rethrowing.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// Argument layout by code: getSdk sends one int, getStatus sends nothing, and
					// checkSdk and checkLicense send one string.
					if (code == TRANSACTION_getSdk)
					{
						data.writeInt(index);
					}
					else if (code != TRANSACTION_getStatus)
					{
						data.writeString(arg);
					}
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				}
				catch (RemoteException e)
				{
					reply.recycle();
					throw e;
				}
				finally
				{
					data.recycle();
				}
			}

			@Override
			public int getStatus() throws RemoteException
			{
				Parcel reply = call(TRANSACTION_getStatus, null, 0);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public int checkSdk(String hash) throws RemoteException
			{
				Parcel reply = call(TRANSACTION_checkSdk, hash, 0);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public String getSdk(int index) throws RemoteException
			{
				Parcel reply = call(TRANSACTION_getSdk, null, index);
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public String checkLicense(String request) throws RemoteException
			{
				Parcel reply = call(TRANSACTION_checkLicense, request, 0);
				String result = reply.readString();
				reply.recycle();
				return result;
			}
		}
	}
}

/*
 * Binder interface for a host that stores typed key/value properties and reports a version across
 * processes. Stub is the receiving side: it registers the descriptor string and sends each
 * incoming transaction code to the matching abstract method. Proxy is the calling side: each
 * method writes the descriptor token and its arguments into a parcel, sends a synchronous
 * transaction and reads the reply. Both sides must agree on codes 1 to 8 and on the order of every
 * value written and read, and booleans travel as ints, 1 for true and 0 for false.
 */
package com.talnezo.addon.data;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAddonHost extends IInterface
{
  public void clearProperty(String key)
    throws RemoteException;

  public boolean getBooleanProperty(String key, boolean defaultValue)
    throws RemoteException;

  public int getIntProperty(String key, int defaultValue)
    throws RemoteException;

  public String getStringProperty(String key, String defaultValue)
    throws RemoteException;

  public int getVersion()
    throws RemoteException;

  public void setBooleanProperty(String key, boolean value)
    throws RemoteException;

  public void setIntProperty(String key, int value)
    throws RemoteException;

  public void setStringProperty(String key, String value)
    throws RemoteException;

  /**
   * Subclasses implement the eight interface methods; asInterface gives same-process callers this
   * object and remote callers a Proxy.
   */
  public static abstract class Stub extends Binder
    implements IAddonHost
  {
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object to callers in the
      // same process, so their calls skip marshalling.
      attachInterface(this, "com.talnezo.battery.api.IAddonHost");
    }

    /**
     * Returns null for a null binder, the local object when the binder lives in this process and
     * implements the interface, and otherwise a Proxy that marshals every call.
     */
    public static IAddonHost asInterface(IBinder binder)
    {
      IAddonHost host;
      if (binder == null)
        host = null;
      else {
        IInterface localInterface = binder.queryLocalInterface("com.talnezo.battery.api.IAddonHost");
        if ((localInterface != null) && ((localInterface instanceof IAddonHost)))
          host = (IAddonHost)localInterface;
        else
          host = new Proxy(binder);
      }
      return host;
    }

    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case checks the caller's interface token, reads the arguments in the order Proxy wrote
     * them and runs the method. It then writes the no-exception header before any result, because
     * Proxy calls readException before reading the result.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      boolean result = true;
      switch (code)
      {
      // Codes not handled here go to Binder's own handling, and its return value is passed back.
      default:
        result = super.onTransact(code, data, reply, flags);
        break;
      // Lets a remote caller ask which interface this binder implements.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.talnezo.battery.api.IAddonHost");
        break;
      case 1:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        int version = getVersion();
        reply.writeNoException();
        reply.writeInt(version);
        break;
      case 2:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String setIntKey = data.readString();
        int setIntValue = data.readInt();
        setIntProperty(setIntKey, setIntValue);
        reply.writeNoException();
        break;
      case 3:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String getIntKey = data.readString();
        int getIntDefault = data.readInt();
        int intResult = getIntProperty(getIntKey, getIntDefault);
        reply.writeNoException();
        reply.writeInt(intResult);
        break;
      case 4:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String setStringKey = data.readString();
        String setStringValue = data.readString();
        setStringProperty(setStringKey, setStringValue);
        reply.writeNoException();
        break;
      case 5:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String getStringKey = data.readString();
        String getStringDefault = data.readString();
        String stringResult = getStringProperty(getStringKey, getStringDefault);
        reply.writeNoException();
        reply.writeString(stringResult);
        break;
      case 6:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String setBooleanKey = data.readString();
        // Any nonzero int decodes as true.
        boolean setBooleanValue = data.readInt() != 0;
        setBooleanProperty(setBooleanKey, setBooleanValue);
        reply.writeNoException();
        break;
      case 7:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String getBooleanKey = data.readString();
        boolean getBooleanDefault = data.readInt() != 0;
        boolean booleanResult = getBooleanProperty(getBooleanKey, getBooleanDefault);
        reply.writeNoException();
        // True is sent as 1 and false as 0, matching how Proxy decodes it.
        reply.writeInt(booleanResult ? 1 : 0);
        break;
      case 8:
        data.enforceInterface("com.talnezo.battery.api.IAddonHost");
        String clearKey = data.readString();
        clearProperty(clearKey);
        reply.writeNoException();
      }

      return result;
    }

    /**
     * Client side, which turns each method call into a transaction on the remote binder and keeps
     * no state besides that binder.
     */
    private static class Proxy
      implements IAddonHost
    {
      private IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      public void clearProperty(String key)
        throws RemoteException
      {
        // Parcels come from a shared pool and go back in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          // Flags of 0 make the call wait for the reply; code 8 selects clearProperty in
          // Stub.onTransact.
          this.remote.transact(8, data, reply, 0);
          // Rethrows any exception the remote side recorded in the reply, before anything else is
          // read from it.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean getBooleanProperty(String key, boolean defaultValue) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeInt(defaultValue ? 1 : 0);
          this.remote.transact(7, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public int getIntProperty(String key, int defaultValue) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeInt(defaultValue);
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public String getStringProperty(String key, String defaultValue) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeString(defaultValue);
          this.remote.transact(5, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends only the interface token; the reply carries the version right after the exception
       * header.
       */
      public int getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void setBooleanProperty(String key, boolean value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeInt(value ? 1 : 0);
          this.remote.transact(6, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void setIntProperty(String key, int value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeInt(value);
          this.remote.transact(2, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void setStringProperty(String key, String value) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.talnezo.battery.api.IAddonHost");
          data.writeString(key);
          data.writeString(value);
          this.remote.transact(4, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

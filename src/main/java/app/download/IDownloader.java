/*
 * Defines the binder contract for a download service that starts, pauses, cancels, resumes and
 * deletes Download records and returns lists of them. A client calls asInterface on an IBinder and
 * gets either the local implementation or a Proxy. The Proxy writes each call into a Parcel under
 * a TRANSACTION_ code. On the serving side, Stub.onTransact reads the same layout back, calls the
 * abstract method and writes the result. Both sides must agree on the descriptor, the code numbers
 * and the order in which arguments are written, and a process-wide default implementation can take
 * over when the remote side does not handle a code.
 */
package app.download;

import android.os.IBinder;
import android.os.RemoteException;

import com.news.quwen.download.Download;

import java.util.List;

public interface IDownloader extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements app.download.IDownloader
    {
        /**
         * Interface token that every Proxy call writes first and that onTransact checks with
         * enforceInterface, so client and server must use the identical string or each call is
         * rejected.
         */
        public static final java.lang.String DESCRIPTOR = "com.news.quwen.download.IDownloader";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, which is what asInterface relies on to skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an app.download.IDownloader interface,
         * generating a proxy if needed.
         */
        public static app.download.IDownloader asInterface(android.os.IBinder obj)
        {
            // A null binder, for example from a service connection that has not completed, yields
            // null rather than a Proxy around nothing.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached under
            // DESCRIPTOR, in which case calls go straight to the object with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof app.download.IDownloader))) {
                return ((app.download.IDownloader)iin);
            }
            // Remote binder: each method call on the returned Proxy becomes a synchronous transact
            // on obj.
            return new app.download.IDownloader.Stub.Proxy(obj);
        }
        /**
         * The Stub is its own binder, so the object the service returns and the one clients talk
         * to are the same.
         */
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * Unpacks each request in exactly the order the matching Proxy method packed it, calls the
         * implementation on this binder thread, then writes a no-exception marker followed by any
         * result; a change to argument order on one side only corrupts every later read.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Lets a client ask which interface this binder serves; no token check is done
                // because the caller may not know it yet.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_start:
                {
                    // Fails the call if the caller did not write DESCRIPTOR as the first value,
                    // which guards against a Parcel meant for another interface.
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    // The Proxy writes 1 before a present Download and 0 for null, so a 0 here
                    // means the caller passed null and null is handed to the implementation.
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.start(_arg0);
                    // Writing the no-exception marker is required even for void calls, because the
                    // Proxy always calls readException on the reply before returning.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause:
                {
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.pause(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel:
                {
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.cancel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume:
                {
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.resume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_delete:
                {
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.delete(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDownloadsByIds:
                {
                    // Arguments arrive as an int array, possibly null if the caller passed null,
                    // then the result limit, matching the Proxy's writeIntArray followed by
                    // writeInt.
                    data.enforceInterface(descriptor);
                    int[] _arg0;
                    _arg0 = data.createIntArray();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.util.List<com.news.quwen.download.Download> _result = this.getDownloadsByIds(_arg0, _arg1);
                    reply.writeNoException();
                    // The list is written as a typed list, and the Proxy reads it back with
                    // createTypedArrayList using the Download creator; a null result travels back
                    // as null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_queryDownloads:
                {
                    // Layout is the optional Download constraint with its 1/0 presence flag, then
                    // the field id array, then the limit.
                    data.enforceInterface(descriptor);
                    com.news.quwen.download.Download _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.news.quwen.download.Download.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    int[] _arg1;
                    _arg1 = data.createIntArray();
                    int _arg2;
                    _arg2 = data.readInt();
                    java.util.List<com.news.quwen.download.Download> _result = this.queryDownloads(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getDownloadList:
                {
                    // Only a limit is read; no Download argument is sent for this call.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.util.List<com.news.quwen.download.Download> _result = this.getDownloadList(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                default:
                {
                    // Codes not listed here, including unknown ones, go to Binder, which handles
                    // system codes and returns false for the rest; a false return is what makes a
                    // Proxy fall back to the default implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * Client side of the contract, used when the binder belongs to another process; each
         * method obtains two Parcels, sends one and reads the other, and recycles both in a
         * finally block.
         */
        public static class Proxy implements app.download.IDownloader
        {
            /**
             * The remote binder every call is sent through; asBinder returns it so the caller can
             * link to its death or pass it on.
             */
            public android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void start(com.news.quwen.download.Download download) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Must be the first value in the request so that enforceInterface on the
                    // serving side can match it.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag: 1 then the Download's own parceled fields, or 0 alone when
                    // the argument is null, which is how null survives the trip.
                    if ((download!=null)) {
                        _data.writeInt(1);
                        download.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call; the thread waits until onTransact
                    // on the other side has written the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    // transact returns false when the remote side does not handle this code, and
                    // only then, if a default implementation was installed with setDefaultImpl,
                    // the call is served locally instead of reading a reply.
                    if ((!_status&&getDefaultImpl()!=null)) {
                        getDefaultImpl().start(download);
                        return;
                    }
                    // Rethrows an exception the serving side wrote into the reply; with
                    // writeNoException on the other side it simply advances past the marker.
                    _reply.readException();
                }
                finally {
                    // Recycling returns both Parcels to the shared pool; it runs on every path,
                    // including the early return to the default implementation and a thrown
                    // exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void pause(com.news.quwen.download.Download download) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((download!=null)) {
                        _data.writeInt(1);
                        download.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        getDefaultImpl().pause(download);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void cancel(com.news.quwen.download.Download download) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((download!=null)) {
                        _data.writeInt(1);
                        download.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        getDefaultImpl().cancel(download);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void resume(com.news.quwen.download.Download download) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((download!=null)) {
                        _data.writeInt(1);
                        download.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        getDefaultImpl().resume(download);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void delete(com.news.quwen.download.Download download) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((download!=null)) {
                        _data.writeInt(1);
                        download.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        getDefaultImpl().delete(download);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public java.util.List<com.news.quwen.download.Download> getDownloadsByIds(int[] ids, int maxResults) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.news.quwen.download.Download> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null ids array is written as a null marker and arrives on the serving side
                    // as null rather than as an empty array.
                    _data.writeIntArray(ids);
                    _data.writeInt(maxResults);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadsByIds, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        return getDefaultImpl().getDownloadsByIds(ids, maxResults);
                    }
                    _reply.readException();
                    // Reads the list only after readException succeeded; if the serving side
                    // returned null this yields null, so callers must handle both null and an
                    // empty list.
                    _result = _reply.createTypedArrayList(com.news.quwen.download.Download.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Sends a Download used as a constraint, an array of field ids and a result limit, and
             * returns whatever list the serving side builds from them.
             */
            @Override public java.util.List<com.news.quwen.download.Download> queryDownloads(com.news.quwen.download.Download downloadConstrain, int[] fields, int maxResults) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.news.quwen.download.Download> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((downloadConstrain!=null)) {
                        _data.writeInt(1);
                        downloadConstrain.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeIntArray(fields);
                    _data.writeInt(maxResults);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_queryDownloads, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        // Fallback path returns the default implementation's list directly; with
                        // DefaultImpl that is null.
                        return getDefaultImpl().queryDownloads(downloadConstrain, fields, maxResults);
                    }
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.news.quwen.download.Download.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<com.news.quwen.download.Download> getDownloadList(int maxResults) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.news.quwen.download.Download> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(maxResults);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadList, _data, _reply, 0);
                    if ((!_status&&getDefaultImpl()!=null)) {
                        return getDefaultImpl().getDownloadList(maxResults);
                    }
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.news.quwen.download.Download.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Shared by every Proxy in the process; setDefaultImpl fills it at most once and
             * getDefaultImpl reads it.
             */
            public static app.download.IDownloader sDefaultImpl;
        }
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order (start is +0,
         * getDownloadList is +7); renumbering or inserting one on only one side makes calls land
         * on the wrong method.
         */
        public static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_resume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        public static final int TRANSACTION_delete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        public static final int TRANSACTION_getDownloadsByIds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        public static final int TRANSACTION_queryDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        public static final int TRANSACTION_getDownloadList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        /**
         * Installs the fallback only when none is set and impl is non-null, returning true in that
         * case; a second call, or a call with null, leaves the current one in place and returns
         * false.
         */
        public static boolean setDefaultImpl(app.download.IDownloader impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static app.download.IDownloader getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    /**
     * Each Download method takes a possibly null Download that is copied through a Parcel when
     * called remotely, so changes the implementation makes to it are not seen by a remote caller.
     */
    public void start(com.news.quwen.download.Download download) throws android.os.RemoteException;
    public void pause(com.news.quwen.download.Download download) throws android.os.RemoteException;
    public void cancel(com.news.quwen.download.Download download) throws android.os.RemoteException;
    public void resume(com.news.quwen.download.Download download) throws android.os.RemoteException;
    public void delete(com.news.quwen.download.Download download) throws android.os.RemoteException;
    /**
     * Returns the downloads whose ids are listed, up to maxResults; the transport preserves a null
     * return as null.
     */
    public java.util.List<com.news.quwen.download.Download> getDownloadsByIds(int[] ids, int maxResults) throws android.os.RemoteException;
    /**
     * The fields array and constraint are passed through unchanged; how they filter results is
     * decided entirely by the implementing service.
     */
    public java.util.List<com.news.quwen.download.Download> queryDownloads(com.news.quwen.download.Download downloadConstrain, int[] fields, int maxResults) throws android.os.RemoteException;
    public java.util.List<com.news.quwen.download.Download> getDownloadList(int maxResults) throws android.os.RemoteException;

    /**
     * Fallback implementation whose void methods do nothing and whose list methods return null,
     * suitable for setDefaultImpl when a missing remote method should be silently ignored.
     */
    public static class DefaultImpl implements IDownloader {
        @Override
        public void start(Download download) throws RemoteException {
        }

        @Override
        public void pause(Download download) throws RemoteException {
        }

        @Override
        public void cancel(Download download) throws RemoteException {
        }

        @Override
        public void resume(Download download) throws RemoteException {
        }

        @Override
        public void delete(Download download) throws RemoteException {
        }

        /**
         * Returns null rather than an empty list, matching what a Proxy returns when the service
         * sends back a null list.
         */
        @Override
        public List<Download> getDownloadsByIds(int[] ids, int maxResults) throws RemoteException {
            return null;
        }

        @Override
        public List<Download> queryDownloads(Download downloadConstrain, int[] fields, int maxResults) throws RemoteException {
            return null;
        }

        @Override
        public List<Download> getDownloadList(int maxResults) throws RemoteException {
            return null;
        }

        /**
         * Has no binder, so it must not be passed where an IBinder is needed, for example as the
         * result of a service bind.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}

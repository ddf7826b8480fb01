/*
 * Defines a Binder interface for a download service and the code that carries its calls across a
 * process boundary. A client turns the service's IBinder into a DownloadService2 with
 * Stub.asInterface. When the binder lives in another process, the client gets a Proxy2, whose
 * methods pack arguments into a data Parcel after the descriptor token, call transact with a fixed
 * code per method, and unpack the reply. On the service side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the method a Stub subclass implements, and writes
 * an exception marker followed by the result. Codes 1 to 15, and the order and type of every field
 * in each Parcel, must match on both sides.
 */
package app.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

/**
 * Methods without a doc comment use codes 1 to 7: getTask 1, getAllTasks 2, addTasks 3,
 * containsTask 4, setTaskPath 5, getTaskByName 6 and isServiceRunning 7.
 */
public interface DownloadService2 extends IInterface {

    boolean containsTask(String str) throws RemoteException;

    /**
     * The list travels as a string list, and the reply carries nothing beyond a possible
     * exception.
     */
    void addTasks(List<String> list) throws RemoteException;

    List<DownloadInfo> getAllTasks() throws RemoteException;

    boolean isServiceRunning() throws RemoteException;

    /**
     * Declared without RemoteException, as are getTaskByName and getTask, so Proxy2 rethrows
     * transport failures for these three unchecked through sneakyThrow.
     */
    boolean setTaskPath(String str, String str2, boolean z);

    DownloadInfo getTaskByName(String str);

    DownloadInfo getTask(String str);

    /** Stops the downloads and deletes their files (transaction code 8). */
    void removeDownloads(List<String> tags) throws RemoteException;

    /** The running downloads with their current progress (9). */
    List<DownloadInfo> fetchProgress() throws RemoteException;

    /** The running and queued downloads (10). */
    List<DownloadInfo> getDownloadList() throws RemoteException;

    /** Whether the download with this uuid is running (11). */
    boolean isRunning(String uuid) throws RemoteException;

    /** The running or queued download with this uuid, or null (12). */
    DownloadInfo getInfo(String uuid) throws RemoteException;

    /** The download with this uuid as last stored (13). */
    DownloadInfo getCachedInfo(String uuid) throws RemoteException;

    /** Whether the download can be restored from what was saved at path (14). */
    boolean canRecover(String uuid, String path, boolean withFiles) throws RemoteException;

    /** Stops these torrent downloads and drops them from the session, their files kept (15). */
    void removeTorrents(List<String> tags) throws RemoteException;

    /**
     * Service-side base class: a subclass implements the interface methods, and incoming
     * transactions reach them through onTransact. The class also holds the static helpers that
     * clients use to get an implementation from a binder.
     */
    public static abstract class Stub extends Binder implements DownloadService2 {

        public static class Proxy2 implements DownloadService2 {

            /**
             * Shared by all proxies and read through Stub.getDefaultImpl. The methods for codes 1
             * to 8 and 15 hand the call to it when transact returns false and it is not null; the
             * methods for codes 9 to 14 do not consult it.
             */
            public static DownloadService2 sDefaultImpl;

            /**
             * Binder that receives every transaction; asBinder returns it, so the proxy maps back
             * to the same binder.
             */
            public IBinder remote;

            public Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }
            /**
             * Because getTask declares no RemoteException, the whole call sits in a try that
             * catches any Throwable, including one from the default implementation, and rethrows
             * it unchecked.
             */
            @Override
            public DownloadInfo getTask(String str) {
                try {
                    // Parcels come from a shared pool; the finally block returns both even when
                    // transact or a read throws.
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        // The service calls enforceInterface on this token and rejects the call if
                        // it differs, which is why each proxy method writes it before any
                        // argument.
                        obtain.writeInterfaceToken("i.xh0");
                        obtain.writeString(str);
                        // Flags 0 makes the call synchronous, so transact blocks until the service
                        // has filled obtain2.
                        if (!this.remote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getTask(str);
                        }
                        // Rethrows an exception the service recorded in the reply; it has to be
                        // read before the result because the marker comes first in the reply.
                        obtain2.readException();
                        // The service writes 1 followed by the object, or just 0 for null; for
                        // example, a reply of [no exception, 0] makes this return null.
                        if (obtain2.readInt() != 0) {
                            return DownloadInfo.CREATOR.createFromParcel(obtain2);
                        }
                        return null;
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Shared by codes 9 and 10, which send only the token and read back a typed list of
             * DownloadInfo.
             */
            private List<DownloadInfo> callList(int code) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    this.remote.transact(code, obtain, obtain2, 0);
                    obtain2.readException();
                    // Reads what onTransact wrote with writeTypedList, a count followed by each
                    // element.
                    return obtain2.createTypedArrayList(DownloadInfo.CREATOR);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Shared by codes 12 and 13: sends the uuid and reads the same
             * present-flag-then-object reply that getTask reads.
             */
            private DownloadInfo callInfo(int code, String uuid) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeString(uuid);
                    this.remote.transact(code, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(obtain2) : null;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public List<DownloadInfo> fetchProgress() throws RemoteException {
                return callList(9);
            }

            @Override
            public List<DownloadInfo> getDownloadList() throws RemoteException {
                return callList(10);
            }

            @Override
            public boolean isRunning(String uuid) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeString(uuid);
                    this.remote.transact(11, obtain, obtain2, 0);
                    obtain2.readException();
                    // onTransact writes 1 or 0, so any nonzero value is taken as true.
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public DownloadInfo getInfo(String uuid) throws RemoteException {
                return callInfo(12, uuid);
            }

            @Override
            public DownloadInfo getCachedInfo(String uuid) throws RemoteException {
                return callInfo(13, uuid);
            }

            /**
             * Arguments are written as uuid, path, flag, matching the left-to-right readString,
             * readString, readInt in case 14; reordering either side would shift every field.
             */
            @Override
            public boolean canRecover(String uuid, String path, boolean withFiles) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeString(uuid);
                    obtain.writeString(path);
                    // The boolean goes as an int, 1 for true and 0 for false, which case 14 turns
                    // back into a boolean with != 0.
                    obtain.writeInt(withFiles ? 1 : 0);
                    this.remote.transact(14, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void removeTorrents(List<String> tags) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeStringList(tags);
                    // If the service did not handle code 15 and a default is set, the call goes to
                    // the default and returns without reading the reply.
                    if (!this.remote.transact(15, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeTorrents(tags);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void removeDownloads(List<String> tags) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeStringList(tags);
                    if (!this.remote.transact(8, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeDownloads(tags);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isServiceRunning() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                // Starts false and becomes true only on a nonzero reply.
                boolean z = false;
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    if (!this.remote.transact(7, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isServiceRunning();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public List<DownloadInfo> getAllTasks() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    if (!this.remote.transact(2, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAllTasks();
                    }
                    obtain2.readException();
                    return obtain2.createTypedArrayList(DownloadInfo.CREATOR);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean containsTask(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                boolean z = false;
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeString(str);
                    if (!this.remote.transact(4, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().containsTask(str);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void addTasks(List<String> list) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("i.xh0");
                    obtain.writeStringList(list);
                    // This condition is the negation of the one in the other methods: the reply is
                    // read when the transaction was handled or no default exists, and otherwise
                    // the default takes the call.
                    if (this.remote.transact(3, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().addTasks(list);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean setTaskPath(String str, String str2, boolean z) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    // Starts true and is cleared when the service answers 0, which gives the same
                    // result as the other boolean readers.
                    boolean z2 = true;
                    try {
                        obtain.writeInterfaceToken("i.xh0");
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeInt(z ? 1 : 0);
                        if (!this.remote.transact(5, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setTaskPath(str, str2, z);
                        }
                        obtain2.readException();
                        if (obtain2.readInt() == 0) {
                            z2 = false;
                        }
                        return z2;
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public DownloadInfo getTaskByName(String str) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("i.xh0");
                        obtain.writeString(str);
                        if (!this.remote.transact(6, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getTaskByName(str);
                        }
                        obtain2.readException();
                        if (obtain2.readInt() != 0) {
                            return DownloadInfo.CREATOR.createFromParcel(obtain2);
                        }
                        return null;
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows any throwable (including checked RemoteException) without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The generic cast is erased, so nothing is checked at runtime and the original
                // throwable, checked or not, propagates unchanged. The RuntimeException return
                // type only lets callers write throw sneakyThrow(e) as a statement that ends the
                // branch.
                throw (T) thrown;
            }
        }

        /**
         * Fallback that Proxy2 methods use when transact reports a code as unhandled; null until
         * something assigns it.
         */
        public static DownloadService2 getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * Registering this object under the descriptor lets queryLocalInterface return it directly
         * to callers in the same process.
         */
        public Stub() {
            attachInterface(this, "i.xh0");
        }

        /**
         * Returns null for a null binder. Returns the local Stub itself when the binder belongs to
         * this process and implements the interface, and otherwise a new Proxy2 wrapping the
         * binder.
         */
        public static DownloadService2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("i.xh0");
            // A local object registered under the descriptor that does not implement
            // DownloadService2 also gets a proxy instead of a failing cast.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof DownloadService2)) {
                return new Proxy2(iBinder);
            }
            return (DownloadService2) queryLocalInterface;
        }

        /** The same as asInterface. */
        public static DownloadService2 asService(IBinder iBinder) {
            return asInterface(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order the proxy wrote them, and calls
         * the subclass method. It then writes writeNoException before any result, which is the
         * layout readException on the proxy expects. Returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor transaction
            if (code != 1598968902) {
                switch (code) {
                    case 1: {
                        data.enforceInterface("i.xh0");
                        DownloadInfo info = getTask(data.readString());
                        reply.writeNoException();
                        if (info != null) {
                            reply.writeInt(1);
                            // Flag 1 marks the object as a return value while it is written.
                            info.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("i.xh0");
                        List<DownloadInfo> list = getAllTasks();
                        reply.writeNoException();
                        reply.writeTypedList(list);
                        return true;
                    }
                    case 3:
                        data.enforceInterface("i.xh0");
                        addTasks(data.createStringArrayList());
                        reply.writeNoException();
                        return true;
                    case 4: {
                        data.enforceInterface("i.xh0");
                        // The method is called before writeNoException, so nothing goes into the
                        // reply until the result is known.
                        int result = containsTask(data.readString()) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("i.xh0");
                        int result = setTaskPath(data.readString(), data.readString(), data.readInt() != 0) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    case 6: {
                        data.enforceInterface("i.xh0");
                        DownloadInfo info = getTaskByName(data.readString());
                        reply.writeNoException();
                        if (info != null) {
                            reply.writeInt(1);
                            info.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                    case 7: {
                        data.enforceInterface("i.xh0");
                        int result = isServiceRunning() ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    // Codes 9 and 10 share one body and differ only in which method fills the
                    // list; code 9 calls fetchProgress, and code 10 calls getDownloadList.
                    case 9:
                    case 10: {
                        data.enforceInterface("i.xh0");
                        List<DownloadInfo> list = code == 9 ? fetchProgress() : getDownloadList();
                        reply.writeNoException();
                        reply.writeTypedList(list);
                        return true;
                    }
                    case 11: {
                        data.enforceInterface("i.xh0");
                        int result = isRunning(data.readString()) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    // Codes 12 and 13 read the uuid once and pick getInfo or getCachedInfo by
                    // code. The reply uses the 1-then-object or 0 convention.
                    case 12:
                    case 13: {
                        data.enforceInterface("i.xh0");
                        String uuid = data.readString();
                        DownloadInfo info = code == 12 ? getInfo(uuid) : getCachedInfo(uuid);
                        reply.writeNoException();
                        if (info != null) {
                            reply.writeInt(1);
                            info.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                    case 14: {
                        data.enforceInterface("i.xh0");
                        int result = canRecover(data.readString(), data.readString(), data.readInt() != 0) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }
                    case 8:
                        data.enforceInterface("i.xh0");
                        removeDownloads(data.createStringArrayList());
                        reply.writeNoException();
                        return true;
                    case 15:
                        data.enforceInterface("i.xh0");
                        removeTorrents(data.createStringArrayList());
                        reply.writeNoException();
                        return true;
                    // Binder handles the codes it knows and answers false for the rest, which is
                    // what lets the Proxy2 methods that check the transact result turn to the
                    // default.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Answers the descriptor query with the same descriptor string the proxy and
            // constructor use.
            reply.writeString("i.xh0");
            return true;
        }
    }

}

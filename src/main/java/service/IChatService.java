package service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.velbetro.sayhi.TaskCallback;

/**
 * The chat service that IMWrapper drives; com.velbetro.sayhi.ServerStub implements it.
 */
public interface IChatService extends IInterface
{
    void sendStamp(String userId, String stampId, int mode, boolean recallFlag, boolean notifyFriends, TaskCallback callback);

    void disconnect(boolean notifyIfApp);

    void sendPic(String picPath, TaskCallback callback);

    void clearSession();

    int getVersion();

    void fetchFile(String cdn, String userId, String fileName, TaskCallback callback);

    void sendMessage(String recipientId, String message, boolean notifyFriends, String translateLang, TaskCallback callback) throws RemoteException;

    void resend(long timestamp, boolean notify);

    void reconnect(TaskCallback callback);

    boolean isReceivingEvents();

    /**
     * Local-side stub. The service runs in the app's own process, so a bound binder is always the
     * local object.
     */
    public static abstract class Stub extends Binder implements IChatService
    {
        private static final String DESCRIPTOR = "service.IChatService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind a binder of this process, or null for any other binder.
         */
        public static IChatService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IChatService) ? (IChatService) iin : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}

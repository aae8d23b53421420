/*
 * Runs an XMPP client for the app: bound clients and the service's own methods post numbered
 * requests to a handler on a background "xmpp" thread, and incoming one-to-one and group chat
 * messages are turned into stored ChatMessage records, in-app events or status-bar notifications.
 * Local broadcasts, handled through EventReceiver, drive login and logout: nothing is sent until
 * the main-activity-started event sets mainActivityStarted, and after that only changes in network
 * reachability trigger a new login or logout. The connection, the joined-room list and the single
 * notification builder are shared by these paths; replies from the work thread arrive on handlers
 * bound to the main looper.
 */
package com.bribenor.kindergarten.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.command.GetChatUserListCommand.ChatUserInfo;
import com.bribenor.kindergarten.dao.ChatRoomMessageDB;
import com.bribenor.kindergarten.model.ChatMessage;
import com.bribenor.kindergarten.model.ChatRoomInfo;
import com.bribenor.kindergarten.model.ChatThreadMessage;
import com.bribenor.kindergarten.utils.Credentials;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

public class XMPPService extends Service {
    static final String logTag = XMPPService.class.getSimpleName();
    //messanger 的工作代码
    XmppHandler workHandler;
    private HandlerThread handlerThread;
    /**
     * Wraps workHandler and is handed to every binder in onBind, so client requests share the same
     * serial queue as internal ones.
     */
    private Messenger messenger;
    /**
     * Read from resources in onCreate; every room JID built by toRoomJid depends on it.
     */
    String xmppServer = null;
    XMPPTCPConnection connection;
    SharedPreferences infoPreferences;
    SharedPreferences locationPreferences;
    Set<String> roomIds = new HashSet<>();
    /**
     * Last reachability state acted on; processNetworkReachableEvent compares against it so
     * repeated events with the same value do nothing.
     */
    boolean networkReachable = false;
    private BroadcastReceiver eventReceiver;
    private boolean mainActivityStarted = false;
    private Timer pingTimer = null;
    /**
     * Sessions of the rooms currently joined; null when none, replaced on each joinChatRooms and
     * reset to null by leaveAllChatRooms.
     */
    List<ChatRoomSession> chatRooms = null;
    NotificationManager notificationManager;
    /**
     * Created once in onCreate and reused for both private and group notifications, so text set by
     * one path stays until the other overwrites it.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * When both chatPrefix and chatReplyTo are set, private messages whose sender JID starts with
     * chatPrefix go to chatReplyTo instead of the notification bar and database.
     */
    String chatPrefix;
    Messenger chatReplyTo;
    boolean pendingFlag;
    private String toRoomJid(String roomId) {
        return roomId + "@muc." + xmppServer;
    }

    /**
     * Sends a reply to a client Messenger; a RemoteException is logged and the message is dropped,
     * with nothing reported to the caller.
     */
    final void sendMessageWithData(int what, Object obj, Bundle data, Messenger replyTo) {
        Message responseMessage = new Message();
        responseMessage.what = what;
        responseMessage.obj = obj;
        if (data != null) {
            responseMessage.setData(data);
        }
        try {
            replyTo.send(responseMessage);
        } catch (RemoteException e) {
            Log.e(logTag, "Messenger. send error", e);
        }
    }

    final void sendMessage(int what, Object obj, Messenger replyTo) {
        sendMessageWithData(what, obj, null, replyTo);
    }

    /**
     * Handles a private chat message: forwards it to the open chat client if its sender matches
     * chatPrefix, otherwise shows notification 2 and stores it under the sender's id.
     */
    private void processChatMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
        String name = null;
        DelayInformation inf = DelayInformationManager.getDelayInformation(message);
        Date dateStamp = null;
        long timestamp = 0;
        if (inf != null) {
            dateStamp = inf.getStamp();
            Log.d(logTag, "processMessage, chat message delay information stamp  = {" + inf.getStamp() + "}");
        }
        // Messages delivered late carry a delay stamp, so stored history keeps the time of
        // sending; live messages fall back to the current clock.
        if (dateStamp != null) {
            timestamp = dateStamp.getTime();
        } else {
            timestamp = System.currentTimeMillis();
        }

        Log.d(logTag, "processMessage, chat message thread = {" + chat.getThreadID() + " } participant = {" + chat.getParticipant() + " } from = {" + message.getFrom() + " } to = {" + message.getTo() + " } language = {"
                + message.getLanguage() + " } subject = {" + message.getSubject() + " } body = {" + message.getBody() + "}");
        // Both ends must parse to a user id; a JID without a user part before '@' aborts the
        // message before anything is shown or stored.
        String fromUserId = parseUserId(message.getFrom());

        if (fromUserId == null) {
            Log.e(logTag, "Failed to process chat message,  unable to parse user id from JID=" + message.getFrom());
            return;
        }
        ChatUserInfo chatUserInfo = SmartKindApplication.getInstance().getChatUserDB().getUser(fromUserId);
        if (chatUserInfo != null) {
            name = chatUserInfo.name;
        }

        String toUserId = parseUserId(message.getTo());
        if (toUserId == null) {
            Log.e(logTag, "Failed to process chat message,  unable to parse user id from JID=" + message.getTo());
            return;
        }

        // Forwarded messages return here, so they are neither notified nor written to the chat
        // message database.
        if (chatPrefix != null && chatReplyTo != null && message.getFrom() != null && message.getFrom().startsWith(chatPrefix)) {
            sendMessage(0, new ChatThreadMessage(chat.getThreadID(), fromUserId, toUserId, message.getSubject(), message.getBody(), timestamp), chatReplyTo);
            return;
        }

        // Notification text is the sender's display name, or their raw user id when unknown, then
        // ":" and the body.
        StringBuffer sb = new StringBuffer(name == null ? fromUserId : name).append(":").append(message.getBody());
        notificationBuilder.b(sb.toString());
        notificationBuilder.d("智慧幼儿园信息");

        Notification notification = notificationBuilder.a();
        notification.flags = Notification.FLAG_AUTO_CANCEL;//在通知栏上点击此通知后自动清除此通知
        // Private messages always use notification id 2, so a newer private message replaces the
        // previous one instead of stacking.
        notificationManager.notify(2, notification);


        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setIncoming(true);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setBody(message.getBody());
        chatMessage.setUserId(fromUserId);
        chatMessage.setRead(false);
        ChatUserInfo userInfo = SmartKindApplication.getInstance().getChatUserDB().getUser(fromUserId);
        if (userInfo != null)
            chatMessage.setSenderName(userInfo.name);
        // Stored unread under the sender's id, which is also the conversation key for one-to-one
        // chats.
        SmartKindApplication.getInstance().getChatMessageDB().add(fromUserId, chatMessage);

    }

    private void processPresence(Presence presence, String jid) {

    }

    /**
     * Ignored until the main activity has started; after that only a real change from the stored
     * state triggers login (true) or logout (false).
     */
    private void processNetworkReachableEvent(boolean networkReachable2) {
        Log.d(logTag, "processNetworkReachableEvent...");
        if (!mainActivityStarted) {
            Log.d(logTag, "processNetworkReachableEvent, mMainActivityStarted = false...");
            return;
        }
        if (networkReachable2 == networkReachable) {
            Log.d(logTag, "processNetworkReachableEvent, network reachable not changed return...");
            return;
        }
        networkReachable = networkReachable2;
        if (networkReachable2) {
            loginXMPPServer();
        } else {
            logoutXMPPServer();
        }
    }

    private String extractResource(String jid) {

        String resource = null;
        int index = jid.indexOf('/');
        if (index < 1 || index >= jid.length() - 1) {
            return resource;
        } else
            ++index;
        resource = jid.substring(index);
        return resource;
    }

    /**
     * The receiver is registered with the app's local broadcaster, so only in-process broadcasts
     * of these four actions reach it.
     */
    private void registerEventReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("smartkind.intent.action.network_reachable_change");
        intentfilter.addAction("smartkind.intent.action.main_activity_started");
        intentfilter.addAction("smartkind.intent.action.user_logout");
        intentfilter.addAction("smartkind.intent.action.db.chat_contact_change");
        eventReceiver = new EventReceiver(this);
        SmartKindApplication.getInstance().registerLocalReceiver(eventReceiver, intentfilter);
    }

    /**
     * Returns the part before the first '@': "bob@srv/res" gives "bob"; a JID with no '@' or
     * starting with '@' gives null.
     */
    final String parseUserId(String jid) {
        int index = jid.indexOf('@');
        if (index <= 0) {
            return null;
        }
        return jid.substring(0, index);
    }

    final void requestPing() {

        if (connection != null) {
            // Queued as request 18 only while a connection object exists; without one there is
            // nothing to ping.
            Message msg = workHandler.obtainMessage();
            msg.what = 18;
            workHandler.sendMessage(msg);
        }
    }

    final void processUserLogoutEvent() {
        Log.d(logTag, "processUserLogoutEvent");

        // Clearing the flag makes later reachability events no-ops until the main activity starts
        // again.
        mainActivityStarted = false;
        if (connection != null) {
            Message msg = workHandler.obtainMessage();
            msg.what = 6;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Setting networkReachable to true here means a following "reachable" broadcast is seen as no
     * change and does not cause a second login.
     */
    final void processMainActivityStartedEvent() {
        Log.d(logTag, "processMainActivityStartedEvent");
        mainActivityStarted = true;
        if (!(SmartKindApplication.getInstance().isNetworkReachable())) {
            Log.d(logTag, "network is unreachable");
            SmartKindApplication.getInstance().notifyNetworkReachable(false);
            return;
        }
        networkReachable = true;
        loginXMPPServer();
    }


    private void logoutXMPPServer() {

        Log.d(logTag, "logoutXMPPServer...");
        if (connection != null) {
            Log.d(logTag, "logoutXMPPServer connection is not null ...");
            Message msg = workHandler.obtainMessage();
            msg.what = 6;
            workHandler.sendMessage(msg);
        }
        // The ping timer is cancelled whether or not a connection existed, so no periodic pings
        // outlive a logout.
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    private void loginXMPPServer() {
        Log.d(logTag, "loginXMPPServer...");

        Credentials credentials =SmartKindApplication.getInstance().getAccountStore().getCredentials();

        // With an existing connection, the same request 6 used for logout is queued, and its reply
        // goes to LogoutThenLoginHandler, which holds the credentials read above.
        if (connection != null) {
            Log.d(logTag, "loginXMPPServer logout first...");

            Message msg = workHandler.obtainMessage();
            msg.what = 6;
            msg.replyTo = new Messenger(new LogoutThenLoginHandler(this, Looper.getMainLooper(), credentials));

            workHandler.sendMessage(msg);
        } else {
            // Request 3 carries the credentials under the USERNAME and PASSWORD keys; the result
            // comes back to LoginReplyHandler on the main thread.
            Message msg = workHandler.obtainMessage();
            msg.what = 3;
            Bundle data = new Bundle();
            data.putString("USERNAME", credentials.getUsername());
            data.putString("PASSWORD", credentials.getPassword());
            msg.setData(data);
            msg.replyTo = new Messenger(new LoginReplyHandler(this, Looper.getMainLooper()));
            workHandler.sendMessage(msg);
        }

    }

    final void startPeriodicPing() {
        pingTimer = new Timer();
        PingTask pingTimerTask = new PingTask(this);
        // First ping task runs 5000 ms after scheduling, then every 30000 ms until the timer is
        // cancelled.
        pingTimer.scheduleAtFixedRate(pingTimerTask, 1000 * 5, 1000 * 30);
    }

    /**
     * Builds one entry per homework-group or class-group contact, each with the time from which
     * room history should be requested.
     */
    private List<ChatRoomInfo> getChatRoomInfos() {
        List<ChatUserInfo> chatUserInfoList = SmartKindApplication.getInstance().getChatUserDB().getUserByType(new String[]{ChatUserInfo.USER_TYPE_HOMEWORK_GROUP, ChatUserInfo.USER_TYPE_CLASS_GROUP});
        Log.d(logTag, "found chat room size=" + chatUserInfoList.size());

        ChatRoomMessageDB chatRoomMessageDB = SmartKindApplication.getInstance().getChatRoomMessageDB();
        List<ChatRoomInfo> chatRooms = new ArrayList<ChatRoomInfo>();
        for (int i = 0; i < chatUserInfoList.size(); i++) {
            ChatUserInfo chatUserInfo = chatUserInfoList.get(i);
            long maxtimestamp = chatRoomMessageDB.getMaxTimestamp(chatUserInfo.userId);
            // Adds one second to the newest stored message time, e.g. 1700000000000 becomes
            // 1700000001000, so the history request starts after that message instead of at it.
            maxtimestamp += 1000;
            chatRooms.add(new ChatRoomInfo(chatUserInfo.userId, "<ROOM_PASSWORD>", maxtimestamp));
        }
        return chatRooms;
    }

    /**
     * Returns false without joining when there is no live connection or any join fails; rooms
     * joined before a failure are already in chatRooms.
     */
    final boolean joinChatRooms() {
        if (connection == null || (!connection.isConnected())) {
            Log.e(logTag, "joinChatRoom, no connection or not connected");
            return false;
        }
        // Leaving first removes the listeners of the previous sessions, so a rejoin does not
        // register duplicate listeners on the same rooms.
        leaveAllChatRooms();
        chatRooms = new ArrayList<ChatRoomSession>();
        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        List<ChatRoomInfo> roomInfos = getChatRoomInfos();
        for (int idx = 0; idx < roomInfos.size(); ++idx) {
            ChatRoomInfo chatRoomInfo = roomInfos.get(idx);
            String roomId = chatRoomInfo.getRoomId();
            MultiUserChat muc = multiUserChatManager.getMultiUserChat(toRoomJid(roomId));
            PresenceInterceptor presenceInterceptor = new PresenceInterceptor(this, roomId);
            //为入群和出群注册一个presence 拦截器
            muc.addPresenceInterceptor(presenceInterceptor);

            RoomMessageListener roomMessageListener = new RoomMessageListener(this, roomId);
            //为群消息注册一个消息监听器
            muc.addMessageListener(roomMessageListener);

            // The nickname is the user's own id, which is what processMucMessage compares the
            // sender resource against to mark messages as outgoing.
            String nickName = SmartKindApplication.getInstance().getUserInfo().getUserId();

            DiscussionHistory history = new DiscussionHistory();
            Calendar date = Calendar.getInstance();
            long maxTimeStamp = chatRoomInfo.getMaxTimestamp();
            Log.d(logTag, "joinMUC maxTimestamp=" + maxTimeStamp);
            date.setTimeInMillis(maxTimeStamp);
            history.setSince(date.getTime());
            try {
                // Waits up to 1000 ms for the server's join response; on timeout or refusal the
                // exception ends the whole join loop.
                muc.join(nickName, chatRoomInfo.getPassword(), history, 1000L);
            } catch (SmackException e) {
                Log.e(logTag, "joinChatRoom SmackException", e);
                return false;
            } catch (XMPPException e) {
                Log.e(logTag, "joinChatRoom XMPPException", e);
                return false;
            }
            Log.d(logTag, "isJoined()= " + muc.isJoined());

            muc.addUserStatusListener(new ChatRoomStatusListener(this));
            chatRooms.add(new ChatRoomSession(this, muc, roomMessageListener, presenceInterceptor));
        }
        return true;
    }

    /**
     * Each room's NotConnectedException is caught inside the loop, so one failure does not stop
     * the remaining rooms from being left.
     */
    final void leaveAllChatRooms() {

        if (chatRooms != null) {
            for (int i = 0; i < chatRooms.size(); ++i) {
                try {
                    ChatRoomSession chatRoomSession = chatRooms.get(i);
                    chatRoomSession.getMultiUserChat().removeMessageListener(chatRoomSession.messageListener);
                    chatRoomSession.getMultiUserChat().removeParticipantListener(chatRoomSession.presenceInterceptor);
                    chatRoomSession.getMultiUserChat().leave();
                    Log.d(logTag, "leave chat room=" + chatRoomSession.getMultiUserChat().getRoom());
                } catch (NotConnectedException e) {
                    Log.e(logTag, "leaveAllChatRoom  exception", e);
                }
            }
        }
        chatRooms=null;
    }

    /**
     * Handles a group message: stores it under the room id, then either signals a change while the
     * app is in the foreground or shows notification 3.
     */
    public void processMucMessage(org.jivesoftware.smack.packet.Message message, String roomId) {
        DelayInformation inf = DelayInformationManager.getDelayInformation(message);
        Date dateStamp = null;
        long timestamp = 0;
        if (inf != null) {
            dateStamp = inf.getStamp();
            Log.d(logTag, "processMessage, chat message delay information stamp  = {" + dateStamp.getTime() + "}");
        }
        if (dateStamp != null) {
            timestamp = dateStamp.getTime();
        } else {
            timestamp = System.currentTimeMillis();
        }

        Log.d(logTag, "processMessage, muc chat message " +
                " } from = {" + message.getFrom() + " } to = {" + message.getTo() + " } language = {"
                + message.getLanguage() + " } subject = {" + message.getSubject() + " } body = {" + message.getBody() + "}");

        // In a room JID the resource is the sender's nickname, which is their user id because
        // joinChatRooms joins with the user id.
        String fromUserId = extractResource(message.getFrom());
        String myId = SmartKindApplication.getInstance().getUserInfo().getUserId();
        Log.d(logTag, "processMessage fromUserId=" + fromUserId);
        Log.d(logTag, "processMessage myUserId=" + myId);
        // Messages the user sent come back from the room with their own nickname, so they are
        // stored as outgoing, not incoming.
        boolean incoming = !myId.equals(fromUserId);


        if (fromUserId == null) {
            Log.e(logTag, "Failed to process muc message,  unable to parse user id , from=" + message.getFrom());
            return;
        }


        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setIncoming(incoming);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setBody(message.getBody());
        if(incoming) {

            ChatUserInfo userInfo = SmartKindApplication.getInstance().getChatUserDB().getUser(fromUserId);
            if (userInfo != null)
                chatMessage.setSenderName(userInfo.name);
        }
        chatMessage.setUserId(fromUserId);
        chatMessage.setRead(false);
        // Stored before the foreground check, so the database is updated whether the user sees an
        // event or a notification.
        SmartKindApplication.getInstance().getChatRoomMessageDB().add(roomId, chatMessage);
        String name = null;
        ChatUserInfo chatUserInfo = SmartKindApplication.getInstance().getChatUserDB().getUser(fromUserId);
        if (chatUserInfo != null)
            name = chatUserInfo.name;
        if (SmartKindApplication.getInstance().isInForeground()) {
            Log.d(logTag, "Send INTENT_ACTION_DB_MUC_CHANGE event, roomId=" + roomId);
            SmartKindApplication.getInstance().sendMucChangeEvent(roomId);
        } else {
            StringBuffer sb = new StringBuffer(name == null ? fromUserId : name).append(":").append(message.getBody());
            notificationBuilder.b(sb.toString());
            notificationBuilder.d("智慧幼儿园群信息");

            Notification notification = notificationBuilder.a();
            notification.flags = Notification.FLAG_AUTO_CANCEL;//在通知栏上点击此通知后自动清除此通知
            // Group messages use id 3, separate from private id 2, so the latest group and private
            // notifications can be shown side by side.
            notificationManager.notify(3, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind instance=" + this);
        // Every binder receives the same Messenger, so requests from all clients are handled in
        // order on the xmpp thread.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        Log.e(logTag, "onCreate instance=" + this);
        super.onCreate();
        xmppServer = getString(R.string.xmpp_server);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.b(-1).a(R.drawable.logo).d("Fence alarm comming");

        infoPreferences = getSharedPreferences("info", MODE_PRIVATE);
        locationPreferences = getSharedPreferences("location", MODE_PRIVATE);
        // The thread must be started before getLooper() is called for the handler below.
        handlerThread = new HandlerThread("xmpp");
        handlerThread.start();
        workHandler = new XmppHandler(this, handlerThread.getLooper());
        messenger = new Messenger(workHandler);
        // Registered last, since received events queue work on workHandler, which must already
        // exist.
        registerEventReceiver();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy instance=" + this);
        ServerPingWithAlarmManager.onDestroy();
        if (workHandler != null) {
            // Drops any requests still queued, then queues the logout; the work thread quits
            // once it has run.
            workHandler.removeCallbacksAndMessages(null);//remove all messages
            logoutXMPPServer();
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlerThread.quit();
                }
            });
        }
        // Only unregisters when onCreate got as far as registering the receiver.
        if (eventReceiver != null) {
            SmartKindApplication.getInstance().unregisterLocalReceiver(eventReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 每次通过startService方法启动Service时都会被回调。
        Log.e(logTag, "onStartCommand instance=" + this);
        // Returns the default start mode; starting the service triggers no login on its own, since
        // login waits for the main-activity event.
        return super.onStartCommand(intent, flags, startId);
    }

    // 在所有绑定者都取消绑定后回调(需要执行的额外操作需要重写此方法)。
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "onUnbind instance=" + this);
        return super.onUnbind(intent);
    }
}

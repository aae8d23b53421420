/*
 * Stores group chat messages in a private SQLite file, with one table per room id that is created
 * the first time the room is touched. Each method opens its own database handle, takes a static
 * lock shared by every instance, and, except deleteAll, first makes sure the room's table exists.
 * Paged and full reads fetch rows newest first by _id and reverse them into oldest-first order.
 * Unread counts cover incoming rows with readed 0, and updateReaded clears them. deleteAll empties
 * the listed tables and then removes the whole database file.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bribenor.kindergarten.bean.ChatMessage;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***********************
 * 群聊消息记录数据库操作
 * 根据群id创建对应的群聊消息记录数据表
 *
 ***********************
 */
public class ChatRoomMessageDB {
    private static final String DB_NAME = "room.message.db";

    private static final String TABL_NAME_PREFIX = "room_";

    private static final String COL_USER_ID = "user_id";
    private static final String COL_ICON = "icon";
    private static final String COL_IS_COMING = "is_coming";
    private static final String COL_MESSAGE = "message";
    private static final String COL_NICKNAME = "nickname";
    private static final String COL_READED = "readed";
    private static final String COL_TIMESTAMP = "timestamp";

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static, so calls from separate ChatRoomMessageDB instances are serialized too; the lock is
     * taken after the handle is opened.
     */
    private static final Object LOCK = new Object();

    private Context mContext;

    public ChatRoomMessageDB(Context context) {
        mContext = context;
    }

    private SQLiteDatabase openDatabase() {
        return mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    /**
     * Builds a double-quoted identifier and doubles any quote inside the id, so the id cannot end
     * the identifier early: room 42 gives "_room_42", and a"b gives "_room_a""b".
     */
    private String getTableName(String userId) {
        return  "\"_" + TABL_NAME_PREFIX + userId.replace("\"", "\"\"") + "\"";
    }

    /**
     * Throws on a null list. A failure on one table, such as a table that was never created, is
     * ignored so the remaining rooms are still emptied.
     */
    public void deleteAll(List<String> roomIds) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            try {
                for(int i = 0; i < roomIds.size(); i++) {
                    String tableName = getTableName(roomIds.get(i));
                    try {
                        db.execSQL("delete from " + tableName);
                    } catch (SQLiteException e) {
                    }
                }
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
            // Runs after the handle is released, and drops the whole file, so the tables of rooms
            // not in roomIds are lost as well.
            mContext.deleteDatabase(DB_NAME);
        }
    }

    /**
     * The table is created first, so sending to a new room works without any setup call.
     */
    public void add(String roomId, ChatMessage chatMessage) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            // Booleans are stored as 1/0 integers; find and findAll read them back by comparing
            // with 1.
            int isComing = chatMessage.isComing() ? 1 : 0;
            int readed = chatMessage.isReaded() ? 1 : 0;
            try {
                // Values are bound as parameters, so only the table name is built into the SQL
                // text.
                db.execSQL("insert into " + getTableName(roomId) + " (" +
                        COL_USER_ID + "," +
                        COL_ICON + "," +
                        COL_IS_COMING + "," +
                        COL_MESSAGE + "," +
                        COL_NICKNAME + "," +
                        COL_READED + "," +
                        COL_TIMESTAMP + ") values(?,?,?,?,?,?,?)",
                        new Object[] {
                                chatMessage.getUserId(),
                                chatMessage.getIcon(),
                                isComing,
                                chatMessage.getMessage(),
                                chatMessage.getNickname(),
                                readed,
                                chatMessage.getTimestamp()
                        });
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
        }
    }

    /**
     * currentPage counts from 1, and each page holds the newest rows not on an earlier page.
     */
    public List<ChatMessage> find(String roomId, int currentPage, int pageSize) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
            // Offset of skipped rows: page 2 with pageSize 20 gives start 20, so the query reads
            // "limit 20 , 20" and returns the 21st to 40th newest messages.
            int start = (currentPage-1)*pageSize;
            // SQLite "limit offset , count"
            String sql ="select * from " + getTableName(roomId) + " order by _id  desc limit  "+ start + " , " + pageSize;

            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    long timestamp = c.getLong(c.getColumnIndex(COL_TIMESTAMP));
                    int icon = c.getInt(c.getColumnIndex(COL_ICON));
                    int isComingVal = c.getInt(c.getColumnIndex(COL_IS_COMING));
                    String message = c.getString(c.getColumnIndex(COL_MESSAGE));
                    String nickname = c.getString(c.getColumnIndex(COL_NICKNAME));
                    int readedVal = c.getInt(c.getColumnIndex(COL_READED));
                    String userId = c.getString(c.getColumnIndex(COL_USER_ID));

                    ChatMessage chatMessage = new ChatMessage(
                            message,
                            isComingVal == 1,
                            userId,
                            icon,
                            nickname,
                            readedVal == 1,
                            timestamp
                    );

                    chatMessages.add(chatMessage);
                }
                // Rows arrive newest first; reversing puts the page in oldest-to-newest order for
                // display.
                Collections.reverse(chatMessages);
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
            return chatMessages;
        }
    }

    /**
     * Same row mapping as find, but with no limit, so every message in the room is loaded at once.
     */
    public List<ChatMessage> findAll(String roomId) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
            String sql ="select * from " + getTableName(roomId) + " order by _id  desc ";

            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    long timestamp = c.getLong(c.getColumnIndex(COL_TIMESTAMP));
                    int icon = c.getInt(c.getColumnIndex(COL_ICON));
                    int isComingVal = c.getInt(c.getColumnIndex(COL_IS_COMING));
                    String message = c.getString(c.getColumnIndex(COL_MESSAGE));
                    String nickname = c.getString(c.getColumnIndex(COL_NICKNAME));
                    int readedVal = c.getInt(c.getColumnIndex(COL_READED));
                    String userId = c.getString(c.getColumnIndex(COL_USER_ID));

                    ChatMessage chatMessage = new ChatMessage(
                            message,
                            isComingVal == 1,
                            userId,
                            icon,
                            nickname,
                            readedVal == 1,
                            timestamp
                    );

                    chatMessages.add(chatMessage);
                }
                Collections.reverse(chatMessages);
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
            return chatMessages;
        }
    }

    /**
     * Returns one entry per room id; a repeated id just overwrites the same key. The nested count
     * method takes LOCK again, which Java's reentrant monitors allow.
     */
    public Map<String, Integer> getUserUnReadMsgs(List<String> roomIds) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            try {
                Map<String, Integer> userUnReadMsgs = new HashMap<String, Integer>();
                for(String userId : roomIds) {
                    createTableIfNotExist(userId);
                    int count = getUnreadedMsgsCountByUserId(userId);
                    userUnReadMsgs.put(userId, count);
                }
                return userUnReadMsgs;
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
        }
    }

    /**
     * max() always yields one row, and on an empty table its value is NULL; maxVersionStamp starts
     * at 0 for the case where no row is read.
     */
    public long getMaxTimestamp(String roomId) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            long maxVersionStamp = 0;
            Cursor c = null;
            try {
                c = db.rawQuery("select max(" + COL_TIMESTAMP + ") as max_timestamp from " + getTableName(roomId), null);
                if(c.moveToNext()) {
                    maxVersionStamp = c.getLong(c.getColumnIndex("max_timestamp"));
                }
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
            return maxVersionStamp;
        }
    }

    /**
     * Counts only incoming messages (is_coming = 1) that are still unread, so the user's own sent
     * messages never add to the badge.
     */
    private int getUnreadedMsgsCountByUserId(String roomId) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            String sql ="select count(*) as count from " + getTableName(roomId) +
                    " where " + COL_IS_COMING + " = 1 and " + COL_READED + " = 0";
            int count = 0;
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                if (c.moveToNext()) {
                    count = c.getInt(c.getColumnIndex("count"));
                }
                Log.e("getUnreadedMsgsCountByUserId", roomId + " , " + count);
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
            return count;
        }
    }

    /**
     * Marks every unread row in the room as read, outgoing rows included; other rooms are
     * untouched.
     */
    public void updateReaded(String roomId) {
        SQLiteDatabase db = openDatabase();
        synchronized (LOCK) {
            createTableIfNotExist(roomId);
            try {
                db.execSQL("update  "+getTableName(roomId) +
                        " set " + COL_READED +" = 1 where " + COL_READED +" = 0 ", new Object[]{});
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
        }
    }

    /**
     * Takes no lock itself; every caller already holds LOCK. The autoincrement _id is the ordering
     * key that the paging queries depend on.
     */
    private void createTableIfNotExist(String roomId) {
        SQLiteDatabase db = openDatabase();
        try {
            db.execSQL("CREATE table IF NOT EXISTS " + getTableName(roomId) +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_USER_ID +" TEXT, " +
                    COL_ICON +" integer, " +
                    COL_IS_COMING + " integer ," +
                    COL_MESSAGE + " text , " +
                    COL_NICKNAME +" text , " +
                    COL_TIMESTAMP + " integer , " +
                    COL_READED + " integer); ");
        } finally {
            SQLiteUtil.closeDatabase(db);
        }
    }

}

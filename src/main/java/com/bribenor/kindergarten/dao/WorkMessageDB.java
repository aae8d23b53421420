package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bribenor.kindergarten.bean.ChatMessage;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat messages in work.db, one table per user id. Each table is created on first use by add,
 * find, the unread count or updateReaded.
 */
public class WorkMessageDB {

	private static final String COL_USER_ID = "user_id";

	private static final String COL_NICKNAME = "nickname";

	private static final String COL_MESSAGE = "message";

	private static final String COL_READED = "readed";

	private static final String COL_IS_COMING = "is_coming";

	private static final String COL_ICON = "icon";

	private static final String COL_TIMESTAMP = "timestamp";

	private static final String DB_NAME = "work.db";

	private static final String TABL_NAME_PREFIX = "work_";

	private Context mContext;

	public WorkMessageDB(Context context) {
		mContext = context;
	}

	private SQLiteDatabase openDatabase() {
		return mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE,
				null);
	}

	/**
	 * The id is wrapped as a quoted identifier, with embedded quotes doubled, so it cannot end the
	 * name. Example: "42" gives "_work_42" in double quotes. A null id gives "_work_null".
	 */
	private String getTableName(String userId) {
		String name = "_" + TABL_NAME_PREFIX + String.valueOf(userId);
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public void deleteAll(List<String> userIds) {
		SQLiteDatabase db = openDatabase();
		synchronized (db) {
			try {
				// Clears the rows of each user's table but keeps the tables.
				for (int i = 0; i < userIds.size(); i++) {
					String tableName = getTableName(userIds.get(i));
					try {
						db.execSQL("delete from " + tableName);
					} catch (SQLiteException e) {
						// the table may not exist yet
					}
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}

	public void add(String userId, ChatMessage chatMessage) {
		createTableIfNotExist(userId);
		SQLiteDatabase db = openDatabase();
		synchronized (db) {
			// Booleans are stored as 1 or 0. find reads only exactly 1 back as true.
			int isComing = chatMessage.isComing() ? 1 : 0;
			int readed = chatMessage.isReaded() ? 1 : 0;
			try {
				db.execSQL(
						"insert into "
								+ getTableName(userId)
								+ " (user_id,icon,is_coming,message,nickname,readed,timestamp) values(?,?,?,?,?,?,?)",
						new Object[] { chatMessage.getUserId(),
								chatMessage.getIcon(), isComing,
								chatMessage.getMessage(),
								chatMessage.getNickname(), readed,
								chatMessage.getTimestamp() });
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}

	public List<ChatMessage> find(String userId, int currentPage, int pageSize) {
		createTableIfNotExist(userId);
		SQLiteDatabase db = openDatabase();
		synchronized (db) {
			List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
			// Pages are 1-based. Example: page 3 with size 20 skips 40 rows.
			int start = (currentPage - 1) * pageSize;
			// SQLite "limit offset , count"
			String sql = "select * from " + getTableName(userId)
					+ " order by _id  desc limit  " + start + " , " + pageSize;
			Cursor c = null;
			try {
				c = db.rawQuery(sql, null);
				while (c.moveToNext()) {
					long timestamp = c.getLong(c.getColumnIndex(COL_TIMESTAMP));
					int icon = c.getInt(c.getColumnIndex(COL_ICON));
					int isComingVal = c.getInt(c.getColumnIndex(COL_IS_COMING));
					String message = c.getString(c.getColumnIndex(COL_MESSAGE));
					String nickname = c
							.getString(c.getColumnIndex(COL_NICKNAME));
					int readedVal = c.getInt(c.getColumnIndex(COL_READED));
					String _userId = c.getString(c.getColumnIndex(COL_USER_ID));

					boolean isComing = isComingVal == 1;
					boolean readed = readedVal == 1;
					ChatMessage chatMessage = new ChatMessage(message,
							isComing, _userId, icon, nickname, readed,
							timestamp);

					chatMessages.add(chatMessage);
				}
				// Returns the page oldest first, e.g. 31 to 50.
				Collections.reverse(chatMessages);
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return chatMessages;
		}
	}

	/**
	 * Every given id gets an entry, 0 when nothing is unread. Ids without a table get an empty one
	 * created.
	 */
	public Map<String, Integer> getUserUnReadMsgs(List<String> userIds) {
		SQLiteDatabase db = openDatabase();
		synchronized (db) {
			Map<String, Integer> userUnReadMsgs = new HashMap<String, Integer>();
			for (String userId : userIds) {
				int count = getUnreadedMsgsCountByUserId(userId);
				userUnReadMsgs.put(userId, count);
			}
			return userUnReadMsgs;
		}
	}

	private int getUnreadedMsgsCountByUserId(String userId) {
		createTableIfNotExist(userId);
		SQLiteDatabase db = openDatabase();
		synchronized (db) {
			String sql = "select count(*) as count from "
					+ getTableName(userId)
					+ " where is_coming = 1 and readed = 0";
			Cursor c = null;
			int count = 0;
			try {
				c = db.rawQuery(sql, null);
				if (c.moveToNext()) {
					count = c.getInt(c.getColumnIndex("count"));
				}
				Log.e("getUnreadedMsgsCountByUserId", userId + " , " + count);
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return count;
		}
	}

	public void updateReaded(String userId) {
		createTableIfNotExist(userId);
		SQLiteDatabase db = openDatabase();
		try {
			// Marks every message in that user's table read, incoming or not.
			db.execSQL("update  " + getTableName(userId)
					+ " set readed = 1 where readed = 0 ", new Object[0]);
		} finally {
			SQLiteUtil.closeDatabase(db);
		}
	}

	private void createTableIfNotExist(String userId) {
		SQLiteDatabase db = openDatabase();
		// The columns here must match the COL_ names that find reads.
		db.execSQL(
				"CREATE table IF NOT EXISTS " + getTableName(userId)
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, "
						+ "icon integer, is_coming integer ,message text , nickname text , "
						+ "timestamp integer , readed integer); ");
	}

}

/*
 * Opens the SQLite database "my_chat_db" and manages two tables: tb_chat holds chat messages per
 * user and friend pair, and tb_chat_count holds user names. onCreate and createTable build both
 * tables with "if not exists", so running either again leaves existing tables and rows alone.
 * upgradeDatabase compares the stored tb_chat definition with MY_NEW_SQL and, when they differ,
 * copies the old rows into a freshly built tb_chat. The query methods hand open cursors to the
 * caller, and each insert runs in its own transaction.
 */
package com.GalbeBex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 功能：数据库设置或创建
 */
public class DBHelper extends SQLiteOpenHelper {
	//数据库名称
	private static final String DATABASE_NAME = "my_chat_db";
	//数据库版本
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Compared as exact text with sqlite_master.sql in upgradeDatabase, and any difference
	 * triggers a migration. Keep it matching the tb_chat statements in onCreate and
	 * createTable(0).
	 */
	private static final String MY_NEW_SQL = "CREATE TABLE tb_chat ("
			+ "chat_id integer primary key autoincrement,"
			+ "user_id text,friend_id text,content text,"
			+ "isread text,isfrom text,time text,mid text,mtype text,mlat text,mlng text)";
	
	public DBHelper(Context context) {
		// SQLiteOpenHelper calls onCreate only when the database file is first created at this
		// version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Same columns as createTable(0), so both paths build the same tb_chat.
		String mySql = "Create table if not exists tb_chat ("
				+ "chat_id integer primary key autoincrement"
				+ ",user_id text,friend_id text,content text,"
				+ "isread text,isfrom text,time text,mid text,mtype text,mlat text,mlng text)";
		String sql = "Create table if not exists tb_chat_count (id integer primary key autoincrement,user_name text)";
		db.execSQL(sql);
		db.execSQL(mySql);
	}

	/**
	 * Left empty, so raising DATABASE_VERSION alone migrates nothing; upgradeDatabase is what
	 * rebuilds tb_chat.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	// 旧表结构与新表不同时，迁移旧数据到新表
	public void upgradeDatabase(){
		String strSql = "select type, name, tbl_name, rootpage, sql from sqlite_master where tbl_name=?";
		SQLiteDatabase db = getWritableDatabase();
		Cursor mCursor = db.rawQuery(strSql,new String[]{"tb_chat"});
		try {
			mCursor.moveToFirst();
			// Each sqlite_master row whose tbl_name is tb_chat is checked against MY_NEW_SQL.
			while(!mCursor.isAfterLast()) {
				String strOldSql = mCursor.getString(mCursor.getColumnIndex("sql"));
				if(!MY_NEW_SQL.equals(strOldSql)){
					// The old table is renamed aside so createTable(0) can build tb_chat with the
					// current columns. Each old row is then re-inserted through insertMessage with
					// empty mid, mtype, mlat and mlng, and tb_mychat is dropped.
					db.execSQL("alter table tb_chat rename to tb_mychat");
					createTable(0);
					
					String sql2 = "select * from tb_mychat";
					Cursor olddataCursor = db.rawQuery(sql2,new String[]{});
					olddataCursor.moveToFirst();
					// Only the six original columns are read, so the old table must have them;
					// chat_id is not copied, and autoincrement numbers each row anew.
					while(!olddataCursor.isAfterLast()) {
						String content = olddataCursor.getString(olddataCursor.getColumnIndex("content"));
						String isfrom = olddataCursor.getString(olddataCursor.getColumnIndex("isfrom"));
						String isread = olddataCursor.getString(olddataCursor.getColumnIndex("isread"));
						String time = olddataCursor.getString(olddataCursor.getColumnIndex("time"));
						String user_id = olddataCursor.getString(olddataCursor.getColumnIndex("user_id"));
						String friend_id = olddataCursor.getString(olddataCursor.getColumnIndex("friend_id"));
						insertMessage(user_id, friend_id, content, isread, isfrom, time, "", "", "", "");
						olddataCursor.moveToNext();
					}
					db.execSQL("drop table tb_mychat");
				}
				mCursor.moveToNext();
			}		
		} catch(Exception e) {  
			
		} 
	}
	
	public Cursor selectTable(int flag) {
		SQLiteDatabase db = getWritableDatabase();
		String sql;
		Cursor cursor = null;
		// The cursor has one row when the table exists and none when it does not; any flag other
		// than 0 or 1 returns null.
		switch (flag) {
		case 0:
			sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='tb_chat'";
			cursor = db.rawQuery(sql, null);
			break;
		case 1:
			sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='tb_chat_count'";
			cursor = db.rawQuery(sql, null);
			break;
		default:
			break;
		}
		return cursor;
	}
	
	public void createTable(int flag) {
		SQLiteDatabase db = getReadableDatabase();
		String mySql = "";
		// Flag 0 builds tb_chat and flag 1 builds tb_chat_count.
		switch (flag) {
		case 0: 
			mySql = "Create table if not exists tb_chat ("
				+ "chat_id integer primary key autoincrement"
				+ ",user_id text,friend_id text,content text,"
				+ "isread text,isfrom text,time text,mid text,mtype text,mlat text,mlng text)";	
			break;
		case 1:
			mySql = "Create table if not exists tb_chat_count (id integer primary key autoincrement,user_name text)";
			break;
		default:
			break;
		}
		db.execSQL(mySql);
	}
	
	//删除table表中所有的信息，执行deletetable语句
	public void onDeleteTable() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("DROP TABLE IF EXISTS tb_chat");    
		// onCreate recreates only the dropped table empty, because "if not exists" leaves
		// tb_chat_count and its rows untouched.
		onCreate(db);
	}
	
	public void onDeleteTableTbCount() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("DROP TABLE IF EXISTS tb_chat_count");   
		// Likewise rebuilds only tb_chat_count; the messages in tb_chat are kept.
		onCreate(db);
	}
	
	//查询所有
	public Cursor selectMessages(String userId,String friendId) {
		SQLiteDatabase db = getWritableDatabase();
		String mySql = "select * from tb_chat where user_id=? and friend_id=?";
		Cursor cursor = db.rawQuery(mySql, new String[]{userId,friendId });
		return cursor;
	}
	
	//查询所有
	public Cursor selectAccountNumber() {
		SQLiteDatabase db = getWritableDatabase();
		String mySql = "select * from tb_chat_count";
		Cursor cursor = db.rawQuery(mySql,new String[] {});
		return cursor;
	}

	//查询最后一条消息ID
	public Cursor selectMaxId() {
		SQLiteDatabase db = getWritableDatabase();
		// On an empty table, max yields one row whose maxid is null.
		String mySql = "select max(chat_id) as maxid from tb_chat";
		Cursor cursor = db.rawQuery(mySql,new String[] {});
		return cursor;
	}
	
	//分页查询数据
	public Cursor selectMessagePage(String userId,String friendId,int offset,int count) {
		SQLiteDatabase db = getWritableDatabase();
		// offset=20,count=10 gives the 21st to 30th newest rows.
		String mySql = "select t.chat_id, t.content, t.isfrom, t.time, t.mid, t.mtype, t.mlat, t.mlng, random() as Random " +
		" from tb_chat t where t.user_id=? and t.friend_id=?" +
		" order by t.chat_id desc limit "+offset+","+count;
		Cursor cursor = db.rawQuery(mySql, new String[]{userId,friendId});
		
		return cursor;
	}
	
	@Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
	
	//更新(condition)
	public void updateCoupon(String number,String tag) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
	    contentValues.put("cptag", tag);
	    db.update("tb_chat", contentValues, "cpnumber=?", new String[]{number});
	}
	
	//添加
	public void insertCount(String userName) {
		SQLiteDatabase db = getWritableDatabase();
		// The insert commits when setTransactionSuccessful runs before endTransaction.
		db.beginTransaction();
				db.execSQL("insert into tb_chat_count(user_name) values(?)"
						, new Object[]{userName});
			    db.setTransactionSuccessful();   //设置事务处理状态
			    db.endTransaction(); 
	}
	
	//添加
	public void insertMessage(String userId,String friendId,String content,String isread,String isfrom
			,String time,String mid,String mtype,String mlat,String mlng) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
				db.execSQL("insert into tb_chat(user_id,friend_id,content,isread,isfrom,time,mid,mtype,mlat,mlng) values(?,?,?,?,?,?,?,?,?,?)"
						, new Object[]{userId,friendId,content,isread,isfrom,time,mid,mtype,mlat,mlng});
			    db.setTransactionSuccessful();   //设置事务处理状态
			    db.endTransaction();
	}
	
	public void deleteAll(String userId,String friendId) {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "delete from tb_chat where user_id=? and friend_id=?";
		// Removes the whole conversation for this user and friend pair.
		db.execSQL(sql, new Object[]{userId,friendId});
	}
	
	//删除(item)
	public void delete(String number) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "chat_id=?";
		String[] whereValue = { number };
		// Deletes one message by its chat_id, passed as a string.
		db.delete("tb_chat", where, whereValue);
	}

}

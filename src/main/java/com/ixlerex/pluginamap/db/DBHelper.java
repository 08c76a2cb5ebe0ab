/*
 * Keeps tagged text records in one SQLite table, in a database file under the app's files
 * directory in a folder named by phoneId. init must run first: it builds the single helper and
 * opens the static database that every insert, query, update, delete and clear method uses. Each
 * method takes its arguments from a JSONObject, and the query returns rows as a JSONArray of tag
 * and data pairs.
 */
package com.ixlerex.pluginamap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * =======================================================================
 *
 * @Purpose 地图数据的工具类
 * =======================================================================
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Set only by init and cleared by closeDataBase, so a later init call can build a new helper.
     */
    private static DBHelper instance;
    public static final String DB_NAME = "test.db3";
    public static final int DB_VERSION =  1;

    /**
     * Shared by every instance method; it is null until init opens the database.
     */
    private static SQLiteDatabase database;

    private static final String TABLE_NAME = "tb_track_data";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATA_TAG = "tag";
    private static final String COLUMN_DATA = "data";

    public DBHelper(Context context, String phoneId) throws IOException {
        //必须通过super调用父类当中的构造函数
        super(context, getMyDatabaseName(context, phoneId), null, DB_VERSION);
    }

    /**
     * Only the first call does any work. If the phoneId check throws, the error is printed and
     * instance stays null.
     */
    public static void init(Context context, String phoneId) {
        if (instance == null) {
            try {
                instance = new DBHelper(context, phoneId);
                database = instance.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static DBHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Opening the database for the first time runs onCreate inside getWritableDatabase, so
        // database is set here before init assigns it.
        database = db;
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATA_TAG + " TEXT," + COLUMN_DATA + " TEXT)";
        db.execSQL(sql);
    }


    public synchronized boolean insertData(JSONObject jsonObject) {
        try {
            String tag = jsonObject.getString("tag");
            String data = jsonObject.getString("data");

            ContentValues values = new ContentValues();
            values.put(COLUMN_DATA_TAG, tag);
            values.put(COLUMN_DATA, data);

            // The result is true whenever no exception is thrown; the row id returned by the
            // insert is not checked.
            database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public JSONArray getDatas(JSONObject jsonObject) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            String sqlCondition = jsonObject.getString("sqlCondition");
            // Rows are selected by whatever condition text the caller sends.
            String sql = "select * from " + TABLE_NAME + " where " + sqlCondition;
            cursor = database.rawQuery(sql, null);
            // 游标初始位于第一行之前，moveToNext 会依次遍历所有行
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                String tag = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_TAG));
                String data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                // Only tag and data are copied, so the id column never reaches callers.
                obj.put("tag", tag);
                obj.put("data", data);
                array.add(obj);
            }
            cursor.close();
            return array;

        } catch (Exception e) {
            // Any failure gives null, while a query that matches no rows gives an empty array.
            return  null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public boolean updateData(JSONObject jsonObject) {
        try {
            // The tag is read from the key "dataTag", not "tag". Every row with that tag gets the
            // new data, and zero matches still returns true.
            String dataTag = jsonObject.getString("dataTag");
            String data = jsonObject.getString("data");

            ContentValues values = new ContentValues();
            values.put(COLUMN_DATA, data);
            database.update(TABLE_NAME, values, COLUMN_DATA_TAG + "=?", new String[] { dataTag });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteDatas(JSONObject jsonObject) {
        JSONArray array = jsonObject.getJSONArray("dataTags");
        StringBuilder sqlStrBuilder = new StringBuilder();
        for (int i = 0; i < array.size(); i ++) {
            String tag = array.getString(i);
            sqlStrBuilder.append(COLUMN_DATA_TAG);
            sqlStrBuilder.append(" = ");
            sqlStrBuilder.append("'");
            // 转义单引号，防止SQL注入
            sqlStrBuilder.append(tag == null ? null : tag.replace("'", "''"));
            sqlStrBuilder.append("'");
            // Each term ends in " or ", and the fixed last term closes the clause. For example,
            // tags a and b give "tag = 'a' or tag = 'b' or tag = 'no'". An empty list still gives
            // valid SQL.
            sqlStrBuilder.append(" or ");
        }
        sqlStrBuilder.append(COLUMN_DATA_TAG);
        sqlStrBuilder.append(" = ");
        sqlStrBuilder.append("'no'");
        String sql = "delete from " + TABLE_NAME + " where " + sqlStrBuilder.toString();
        database.execSQL(sql);
    }


    public void clearTable() {
        database.execSQL("DELETE FROM " + TABLE_NAME);
        // Resetting the AUTOINCREMENT counter makes the next inserted id start at 1 again.
        database.execSQL("UPDATE sqlite_sequence SET seq =0 " + " WHERE name = '" + TABLE_NAME + "'");
    }

    public void closeDataBase() {
        try {
            if (database != null) database.close();
            instance = null;
        } catch (Exception e) {

        }
    }

    /**
     * 获取自定义的数据库名--Path
     * The database lives in the app's private files, which other apps can't read or write, and
     * a phoneId that leads out of its database folder is refused.
     * @param phoneId 手机ID
     * @return 自定义的数据库名
     */
    private static String getMyDatabaseName(Context ctx, String phoneId) throws IOException {
        File databaseDir = new File(ctx.getFilesDir(), "database");
        String dirPath = databaseDir + "/" + phoneId + "/";
        File dir = new File(dirPath);
        // The added separator stops a sibling folder such as database2 from passing. For example,
        // phoneId "../x" resolves to files/x/test.db3 and is refused.
        if (!new File(dir, DB_NAME).getCanonicalPath().startsWith(databaseDir.getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException("phoneId leads out of the database folder: " + phoneId);
        }
        // 判断文件夹是否存在，不存在，创建该文件夹，否则不创建
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An absolute path makes SQLiteOpenHelper open the file here, not in its default databases
        // folder.
        return dirPath + DB_NAME;
    }

    /**
     * With DB_VERSION at 1 this never runs, and raising the version would leave the table as it
     * is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}

/*
 * Keeps one running total of distance and steps in a local SQLite table. It wraps a
 * SQLiteOpenHelper, and open() must run before insertAsyncData or getDefaultAsyncData, because
 * both use the db field that open() sets. Call close() when finished. Each insert first reads the
 * first row through getDefaultAsyncData, then either creates that row or adds the new amounts to
 * it, so this class never writes more than one row.
 */
package com.talrimex.skywalker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AsyncDataAdapter {
	
	public static final String DB_NAME = "async_steo_data.db";
	
	public static final String TABLE_NAME = "async_step_data_table";
	
	public static final String ROW_ID = "id";
	
	public static final String ROW_KILOMETER = "kilometer";
	
	public static final String ROW_STEP = "step";
	
	private final Context context;
	
	private AsyncDataHelper dbHelper;
	
	private SQLiteDatabase db;
	
	/**
	 * Created with the version passed by the adapter's constructor. The column order in onCreate
	 * is the one the adapter reads by index.
	 */
	private static class AsyncDataHelper extends SQLiteOpenHelper{

		public AsyncDataHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table if not exists async_step_data_table(" +
					"id integer primary key autoincrement not null," +
					"kilometer float," +
					"step integer)";
			
			db.execSQL(sql);	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// An upgrade discards the stored totals and recreates the table empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}
	
	public AsyncDataAdapter(Context ctx) {
        this.context = ctx;
        // Version 1 is fixed here. Raising it runs onUpgrade, which drops the stored totals.
        this.dbHelper = new AsyncDataHelper(ctx, DB_NAME, null, 1);
    }
	
	public AsyncDataAdapter open()
    {
        /* any failure while opening is swallowed */
        try {
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return this;
    }
    
    public void close()
    {
        dbHelper.close();
    }
    
    public long insertAsyncData(float kilometer, int step)
    {
    	long result = -1; 
    	ContentValues initialValues = null;
    	// getDefaultAsyncData has already moved this cursor to its first row. A count of 0 means
    	// the totals row is created, and any other count means it is updated.
    	Cursor cursor = getDefaultAsyncData();
    	
    	initialValues = new ContentValues();
    	/* default data */
        if (cursor == null || cursor.getCount() == 0){
        	initialValues.put(ROW_KILOMETER, kilometer);
            initialValues.put(ROW_STEP, step);
        	
            result = db.insert(TABLE_NAME, null, initialValues);
        }
        else{
        	long id = -1;
        	// Indexes 0, 1 and 2 follow the id, kilometer, step column order. For example, a
        	// stored 2.5 km and 3000 steps plus 0.5 and 600 writes back 3.0 and 3600.
        	float temp_dist = cursor.getFloat(1);
        	int temp_step = cursor.getInt(2);
        	
        	temp_dist += kilometer;
        	temp_step += step;
        	initialValues.put(ROW_KILOMETER, temp_dist);
            initialValues.put(ROW_STEP, temp_step);
            
            id = cursor.getInt(0);
            
            // In this branch the result is the number of rows updated, not a row id as in the
            // insert branch.
            result = db.update(TABLE_NAME, initialValues, ROW_ID + "=" + id, null);
        }
        if (cursor != null){
        	cursor.close();
        }
        return result;
    }
    
    public Cursor getDefaultAsyncData()
    {
    	Cursor result = null;
    	
    	String [] columns = new String[]{
    			ROW_ID, ROW_KILOMETER, ROW_STEP
    	};
    	
    	// No selection or ordering is applied, so every row is returned and callers read only the
    	// first.
    	result = db.query(TABLE_NAME, columns, null, null, null, null, null);
    	
    	if (result != null){
    		// Positioned so callers can read columns without moving it. On an empty table the
    		// cursor stays unpositioned with a count of 0. The caller owns the cursor and must
    		// close it.
    		result.moveToFirst();
    	}
    	
    	return result;
    }
}

/*
 * Keeps a local SQLite database with two tables. The last_access table holds a cached server
 * response with its fuel type and timestamps. The report table stores reported stations with
 * position, brand, title and address. Every method opens the database, does its work and closes it
 * again, so no call depends on another having run first. onCreate creates both tables the first
 * time the database is opened.
 */
package gr.ixnonia.fuelprices.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataSQLHelper extends SQLiteOpenHelper {

	// database version
	// when database changes, version increases by 1 
	private static final int DATABASE_VERSION = 1;
	// the name of our database
	private static final String DATABASE_NAME = "fuelPricesDb";
	
	// last access table name
	static final String LAST_ACCESS_TABLE = "last_access";
	    
    // last access table structure
	static final String FUEL_TYPE_ID = "fuel_type_id";
	/**
	 * Both timestamps are Unix seconds: the server time, which is sent back as If-Modified-Since,
	 * and the device time of the last save.
	 */
	static final String SERVER_TSTAMP = "server_tstamp";
	static final String CLIENT_TSTAMP = "client_tstamp";
	static final String SERVER_LANG = "server_lang";
	static final String RESPONSE = "response";
    

	// report table name
	static final String REPORT_TABLE = "report";
	    
    // report table structure
	static final String LAT = "lat";
	static final String LNG = "lng";
	static final String BRAND_NAME = "brand_name";
	static final String COMPANY_TITLE = "company_title";
	static final String COMPANY_ADDRESS = "company_address";
    

	    
	    
	// this is the SQL for table creation
	private static final String DATABASE_CREATE_LAST_ACCESS =
	    "create table "
	    + LAST_ACCESS_TABLE
	    + "( "
	    + "_id integer primary key autoincrement, "
		+ FUEL_TYPE_ID+" number, "
		+ SERVER_TSTAMP+" number(10,0), "
		+ CLIENT_TSTAMP+" number(10,0), "
		+ SERVER_LANG+" text, "
		+ RESPONSE+" blob"
	    + ");";
	    
	// this is the SQL for table creation
	private static final String DATABASE_CREATE_REPORT =
	    "create table "
	    + REPORT_TABLE
	    + "( "
	    + "_id integer primary key autoincrement, "
		+ LAT+" number, "
		+ LNG+" number, "
		+ BRAND_NAME+" text, "
		+ COMPANY_TITLE+" text, "
		+ COMPANY_ADDRESS+" text"
	    + ");";
	    
	    
	public DataSQLHelper(Context context) {
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	      db.execSQL(DATABASE_CREATE_LAST_ACCESS);
	      db.execSQL(DATABASE_CREATE_REPORT);
	}

	/**
	 * Empty, so raising DATABASE_VERSION leaves existing tables and rows untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	LastAccessDB getLastAccess() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(LAST_ACCESS_TABLE, null, null, null, null, null, null);
		LastAccessDB la=null;
		// Only the first row is read, and null is returned when the table is empty. saveLastAccess
		// keeps the table at one row in any case.
		while (cursor.moveToNext()) {
			la=cursorToLastAccess(cursor);
			break;
		}
		cursor.close();
		db.close();
		return la;
	}
	
	/**
	 * Deletes every row and then inserts one, so getLastAccess always sees the latest save. The
	 * new row id is written back into la.
	 */
	long saveLastAccess(LastAccessDB la) {
		// open db in write mode
		SQLiteDatabase db = this.getWritableDatabase();
	
		// remove old data
		db.delete(LAST_ACCESS_TABLE, null, null);
		
		// create row
		ContentValues values = new ContentValues();
		values.put(FUEL_TYPE_ID, la.fuelTypeId);
		values.put(SERVER_TSTAMP, la.serverTstamp);
		// The client timestamp is taken at save time, not from la, and DataLoader measures its
		// 60-second and twelve-hour freshness windows against it.
		values.put(CLIENT_TSTAMP, System.currentTimeMillis()/1000);
		values.put(SERVER_LANG, la.serverLang);
		values.put(RESPONSE, la.response);
		
		// insert row
		long insertId = db.insert(LAST_ACCESS_TABLE, null, values);
		
		la.id=insertId;
		
		// close db
		db.close();
			
		return insertId;
	} 
	
	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	long insertReport(ReportDB r) {
		// open db in write mode
		SQLiteDatabase db = this.getWritableDatabase();
	
		// create row
		ContentValues values = new ContentValues();
		values.put(LAT, r.lat);
		values.put(LNG, r.lng);
		values.put(BRAND_NAME, r.brandName);
		values.put(COMPANY_TITLE, r.companyTitle);
		values.put(COMPANY_ADDRESS, r.companyAddress);
		
		// insert row
		long insertId = db.insert(REPORT_TABLE, null, values);
		
		// close db
		db.close();
			
		return insertId;
	} 

	/**
	 * Returns every report row; an empty table gives an empty list, not null.
	 */
	List<ReportDB> selectReports() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<ReportDB> reports = new ArrayList<ReportDB>();
		Cursor cursor = db.query(REPORT_TABLE, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ReportDB report = cursorToReport(cursor);
			reports.add(report); 
		}
		cursor.close();
		db.close();
		return reports;
	}
	
	void deleteReport(ReportDB report) {
		// open db in write mode
		SQLiteDatabase db = this.getWritableDatabase();
	
		// remove row
		db.delete(REPORT_TABLE, "_id=?", report.getIdStr());
		db.close();
	} 

	private LastAccessDB cursorToLastAccess(Cursor cursor) {
		LastAccessDB la=new LastAccessDB();
		// Columns are found by name, so their order in the create SQL does not matter here.
		la.id=cursor.getLong(cursor.getColumnIndex("_id"));
		la.fuelTypeId=cursor.getInt(cursor.getColumnIndex(FUEL_TYPE_ID));
		la.serverTstamp=cursor.getLong(cursor.getColumnIndex(SERVER_TSTAMP));
		la.clientTstamp=cursor.getLong(cursor.getColumnIndex(CLIENT_TSTAMP));
		la.serverLang=cursor.getString(cursor.getColumnIndex(SERVER_LANG));
		la.response=cursor.getBlob(cursor.getColumnIndex(RESPONSE));
		return la;
	}  

	private ReportDB cursorToReport(Cursor cursor) {
		ReportDB report=new ReportDB();
		report.id=cursor.getLong(cursor.getColumnIndex("_id"));
		report.lat=cursor.getInt(cursor.getColumnIndex(LAT));
		report.lng=cursor.getInt(cursor.getColumnIndex(LNG));
		report.brandName=cursor.getString(cursor.getColumnIndex(BRAND_NAME));
		report.companyTitle=cursor.getString(cursor.getColumnIndex(COMPANY_TITLE));
		report.companyAddress=cursor.getString(cursor.getColumnIndex(COMPANY_ADDRESS));
		return report;
	} 
	
}

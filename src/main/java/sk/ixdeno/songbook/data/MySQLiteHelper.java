/*
 * Keeps one SQLCipher database handle for the whole process in a static field, which every
 * instance of this helper shares. On first construction it loads the SQLCipher native libraries,
 * copies the bundled asset database into the app's private databases directory if that file is
 * absent, opens it with the key from getPass and brings the stored schema version up to
 * DATABASE_VERSION. getWritableDatabase reopens the handle lazily, and close releases it so the
 * next caller reopens it. Extra helpers convert stored time and boolean values and copy or export
 * the database file to external storage.
 */
package sk.ixdeno.songbook.data;

import android.content.Context;
import android.database.SQLException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.codec.binary.Base64;

public class MySQLiteHelper {
	/**
	 * Absolute path of the database file, set by setDatabaseName; it is empty until then, so
	 * setDatabaseName must run before any open or copy.
	 */
	private String dbFile = "";

    private String DATABASE_NAME;
    private Context context;
    private static final String DATABASE_FILE_FROM_ASSETS = "songs_en";

    /**
     * One handle shared by all helper instances; it is null before the first constructor runs and
     * again after close.
     */
    private static SQLiteDatabase database;
	public static final String TABLE_SHEETS = "songs";
    public static final String TABLE_SONG_DATA = "song_data";
	public static final String COLUMN_TABLE_ID = "_id";
	public static final String COLUMN_TABLE_SONG_DATA_ID = "id";
	public static final String COLUMN_TABLE_SONG_DATA_HASH = "hash";
	public static final String COLUMN_TABLE_SONG_DATA_SYNCDATE = "cat_sync_date";
	public static final String COLUMN_SHEET_ID = "sheet_id";
	public static final String COLUMN_SHEET_NAME = "song_name";
	public static final String COLUMN_SHEET_PERFORMER="song_performer";
	public static final String COLUMN_SHEET_THUMB_FILE="song_promo_thumb_file";
	public static final String COLUMN_SHEET_LINK="link";
	public static final String COLUMN_SHEET_CATEGORY_ID="category_id";
	public static final String COLUMN_SHEET_LANGUAGE="language_id";
	public static final String COLUMN_SHEET_TEXT="text";
	
	public static final String TABLE_CATEGORIES = "song_categories";
	public static final String COLUMN_TABLE_CATEGORIES_ID = "id";
	public static final String COLUMN_TABLE_CATEGORIES_NAME = "cat_name";
    public static final String COLUMN_TABLE_CATEGORIES_LAST_SYNC_DATE = "cat_sync_date";
	public static final String COLUMN_TABLE_CATEGORIES_SERVER_ID = "server_category_id";
	
	/**
	 * Schema version written into the file; a file that reports version 1 gets the cat_sync_date
	 * column added by onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	private final String TAG = getClass().getCanonicalName();

	/**
	 * Only the first instance, or the first one after close, opens the file and checks its
	 * version; later instances reuse the open static handle.
	 */
	public MySQLiteHelper(Context context) {
        this.context = context;
        setDatabaseName();
        // The native libraries must be loaded before any SQLiteDatabase call below, or opening the
        // file fails.
        SQLiteDatabase.loadLibs(context);
        if(database == null){
            database = openDatabase();
            handleDatabaseVersion(database);
        }
	}

    /**
     * Runs the upgrade and then stamps the new version, so the upgrade runs once per file.
     * Example: a stored version 1 runs onUpgrade and is then set to 2.
     */
    private void handleDatabaseVersion(SQLiteDatabase database) {
        if(!isActualDatabaseVersion(database)){
            onUpgrade(database, database.getVersion(), DATABASE_VERSION);
            database.setVersion(DATABASE_VERSION);
        }
    }

    /**
     * Only a stored version of 1 changes the schema; any other old version, such as 0, is just
     * restamped to 2 by the caller.
     */
    private void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        if(oldVersion == 1){
            // Any Throwable, for example when the column already exists, is swallowed, so the
            // caller still records version 2.
            try{
                String sql = "ALTER TABLE main.song_categories ADD COLUMN " +
                        "\"cat_sync_date\" TEXT";
                database.execSQL(sql);
            }catch (Throwable t){

            }
        }
    }

    /**
     * The timestamp is in milliseconds and is read in the default time zone; 0 gives the epoch
     * start.
     */
    public static Calendar convertTimeToCalendar(long timestamp){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    public static long convertCalendarToTime(Calendar calendar){
        return calendar.getTimeInMillis();
    }

    /**
     * Any non-zero value counts as true, so both 1 and -1 give true.
     */
    public static boolean convertNumberToBoolean(int value){
        return value != 0;
    }

    public static int convertBooleanToNumber(boolean value){
        return value ? 1 : 0;
    }

    /**
     * Copies the asset only when the file is missing, so an existing database and its data are
     * kept between starts.
     */
    private SQLiteDatabase openDatabase(){
        try {
            if(!existsDatabase()){
                copyDatabase();
            }
        } catch (IOException e) {
            // When the copy fails, the file at the context's path for the database name is opened,
            // closed and deleted, so the next start copies it again; an Error is then thrown and
            // the app cannot go on without the database.
            try
            {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, this.getPass(false), null);
                File fileToDelete = this.context.getDatabasePath(this.DATABASE_NAME);
                db.close();
                fileToDelete.delete();
            }
            catch(Exception ex){}
            throw new Error("Error copying database");
        }

        return SQLiteDatabase.openOrCreateDatabase(dbFile, this.getPass(false), null);
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean existsDatabase() {
        // Must build the same path as setDatabaseName; if the two differed, the check would fail
        // and the asset would be copied over the existing database.
        File dbFile = new File(Environment.getDataDirectory() + "/data/sk.ixdeno.songbook/databases/"+ this.DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Copies the bundled asset byte for byte to dbFile, then opens it once to stamp the current
     * version so a fresh copy is never upgraded. The handle is closed before returning, and
     * openDatabase opens a new one.
     */
    public void copyDatabase() throws IOException{
        InputStream inputStream = this.context.getAssets().open(DATABASE_FILE_FROM_ASSETS);
        //Open the local db file as the output target
        File outFile = context.getDatabasePath(dbFile);
        // mkdirs creates the parent directories and also a directory at the file's own path;
        // delete removes that directory, or an old file, so the stream can create the file.
        outFile.mkdirs();
        outFile.delete();
        OutputStream myOutput = new FileOutputStream(outFile);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read.
        while ((length = inputStream.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        //Close the output stream
        myOutput.flush();
        myOutput.close();
        inputStream.close();
        // The asset's stored version is overwritten, so handleDatabaseVersion sees a current file
        // and skips onUpgrade.
        database = SQLiteDatabase.openOrCreateDatabase( dbFile, this.getPass(false), null);
        database.setVersion(DATABASE_VERSION);
        database.close();
    }

    private boolean isActualDatabaseVersion(SQLiteDatabase database){
        return database.getVersion() == DATABASE_VERSION;
    }

	/**
	 * Reopens with the same key when the shared handle is null or closed, so callers can keep
	 * using it after close.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() throws SQLException {
		if(database ==null || !database.isOpen()) database = SQLiteDatabase.openOrCreateDatabase(dbFile, this.getPass(false), null);
		return database;
	    
	}
	
	/**
	 * Closing clears the static handle for every instance; the next getWritableDatabase or
	 * constructor opens it again.
	 */
	public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }


	public String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

    /**
     * Sets both the file name and the absolute path built from the data directory; the constructor
     * calls it first.
     */
    public void setDatabaseName(){
        DATABASE_NAME = "songbookdb";
        dbFile = Environment.getDataDirectory() + "/data/sk.ixdeno.songbook/databases/"+ this.DATABASE_NAME;
    }

    /**
     * Copies the database file's bytes to a songBook folder on external storage under the asset's
     * file name, so the copy stays encrypted with the same key. Errors are only printed, and the
     * method returns normally.
     */
    public void copyDbToSdCard() {

        String inFileName = dbFile;

        String outFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/songBook/"+ this.DATABASE_FILE_FROM_ASSETS;

        File outFile = new File(outFileName);
        outFile.mkdirs();
        outFile.delete();

        try {

            //open the streams.
            InputStream in = new FileInputStream(inFileName);
            OutputStream out = new FileOutputStream(outFileName);

            //copy files/
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead=in.read(buffer)) >0)
            {
                out.write(buffer, 0, bytesRead);
            }

            out.flush();
            out.close();
            in.close();
        }  catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes a new encrypted copy of the open shared database to the external songBook path, keyed
     * as given in the ATTACH statement. It reads the static handle directly, so it needs an open
     * database: call it after construction and before close.
     */
    public void cryptDbFile() {

        String outFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/songBook/"+ this.DATABASE_FILE_FROM_ASSETS;

        File outFile = new File(outFileName);
        outFile.mkdirs();
        outFile.delete();

        SQLiteDatabase db = database;
        String rawSql = "ATTACH DATABASE '"+ outFileName + "' AS encrypted KEY '???' ";
        db.rawExecSQL(rawSql);
        // sqlcipher_export copies the schema and all rows of the main database into the attached
        // one; the DETACH that follows releases the output file.
        rawSql = "SELECT sqlcipher_export('encrypted')";
        db.rawExecSQL(rawSql);
        rawSql = "DETACH DATABASE encrypted;";
        db.rawExecSQL(rawSql);

    }

    /**
     * Builds the key for every open and create here by hashing a fixed string with
     * StringUtil.getHash and Base64-decoding the hash text into a String.
     */
    private String getPass(boolean random){

        String key = "";
        byte[] decodedBytes = null;

        key = StringUtil.getHash("R2xvYmFfZEl" +
                "\u0148\u00e1XRfMWU" +
                "\u00fdZH\u010fk");

        decodedBytes = Base64.decodeBase64(new String(key).getBytes());
        return new String(decodedBytes);
    }

}

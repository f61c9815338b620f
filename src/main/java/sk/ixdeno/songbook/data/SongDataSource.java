/*
 * Reads and writes the songs, song_categories and song_data tables through the shared handle that
 * MySQLiteHelper opens. Each query walks its cursor from first to last row and maps rows with
 * cursorToSong or cursorToCategory. Single-song lookups keep the last matching row and return a
 * default SongDao with id -1 when none match, while getCategory returns null. insertSong uses that
 * default to choose between UPDATE and INSERT on sheet_id. The hash methods join the stored data
 * hash with a sync date, and updateLastSync writes that date as seconds.
 */
package sk.ixdeno.songbook.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class SongDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
    private String[] allColumns = { MySQLiteHelper.COLUMN_SHEET_ID,
			MySQLiteHelper.COLUMN_SHEET_NAME,
			MySQLiteHelper.COLUMN_SHEET_PERFORMER,
			MySQLiteHelper.COLUMN_SHEET_THUMB_FILE,
			MySQLiteHelper.COLUMN_SHEET_LINK };

	/**
	 * The handle is the one shared by every helper, so closing it anywhere also closes the one
	 * stored here.
	 */
	public SongDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
		this.database = dbHelper.getWritableDatabase();
	}
	/**
	 * Closes the shared static handle, so this object's stored handle is closed too; create a new
	 * SongDataSource before querying again.
	 */
	public void closeDb() {
        dbHelper.close();
	}
	
	/**
	 * Newest rows come first, ordered by _id descending; an empty table gives an empty list.
	 */
	public List<SongDao> getAllSongs() {
		List<SongDao> songs = new ArrayList<SongDao>();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS+" ORDER BY _id DESC",null );
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SongDao song = cursorToSong(cursor);
			songs.add(song);
			cursor.moveToNext();
		}
		cursor.close();
		return songs;
	}

    /**
     * Matches the local _id, not sheet_id; when nothing matches, the returned SongDao keeps id -1.
     */
    public SongDao getSongAccId(long id) {
        SongDao song = new SongDao();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS + " WHERE " +MySQLiteHelper.COLUMN_TABLE_ID+" = "+id,null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            song = cursorToSong(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return song;
    }

    /**
     * Looks songs up by sheet_id; if several rows match, the last one the cursor visits is
     * returned.
     */
    public SongDao getSongAccServerId(long id) {
        SongDao song = new SongDao();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS + " WHERE " +MySQLiteHelper.COLUMN_SHEET_ID+" = "+id,null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            song = cursorToSong(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return song;
    }
    /**
     * Picks one random song in the category; an empty category returns the default SongDao with id
     * -1.
     */
    public SongDao getRandomSong(long catId) {
        SongDao song = new SongDao();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS + " WHERE "+ MySQLiteHelper.COLUMN_SHEET_CATEGORY_ID +" = "+catId+" ORDER BY RANDOM() LIMIT 1 " ,null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            song = cursorToSong(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return song;
    }

	public SongDao getSongAccSheetId(long id) {
		SongDao song = new SongDao();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS + " WHERE "+MySQLiteHelper.COLUMN_SHEET_ID+" = "+id,null );
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			song = cursorToSong(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return song;
	}
	
	/**
	 * Updates the row whose sheet_id equals song.getId() and returns 2, or inserts a new row and
	 * returns 1. An id of 0 or less always inserts, because the lookup then returns either -1 or
	 * the same non-positive id, and neither is greater than 0.
	 */
	public int insertSong(SongDao song) {
		int returnValue = 1;
		SongDao songExistInDb = this.getSongAccSheetId(song.getId());
		if (songExistInDb.getId()>0) {
            // Before storing, text has double quotes turned into single quotes and |N| into line
            // breaks. The link is stored decoded, because getLink applies repl.
            this.database.execSQL("UPDATE songs SET "+MySQLiteHelper.COLUMN_SHEET_NAME+" = ?, "+MySQLiteHelper.COLUMN_SHEET_PERFORMER+" = ?, "+MySQLiteHelper.COLUMN_SHEET_THUMB_FILE+" = ?, "+MySQLiteHelper.COLUMN_SHEET_THUMB_FILE+" = ?, "+MySQLiteHelper.COLUMN_SHEET_LINK+" = ?, "+MySQLiteHelper.COLUMN_SHEET_CATEGORY_ID+" = ?, "+MySQLiteHelper.COLUMN_SHEET_LANGUAGE+" = ?, "+MySQLiteHelper.COLUMN_SHEET_TEXT+" = ? WHERE sheet_id = ?",
                    new Object[]{ song.getSongName(), song.getPerformer(), song.getPromoThumb(), song.getPromoThumb(), song.getLink(),
                            String.valueOf(song.getCategoryId()), String.valueOf(song.getLanguageId()),
                            song.getText().replace("\"", "'").replace("|N|", "\n"), String.valueOf(song.getId()) });
			returnValue =2;
		} else {
			this.database.execSQL("INSERT INTO songs ("+MySQLiteHelper.COLUMN_SHEET_ID+","+MySQLiteHelper.COLUMN_SHEET_NAME+","+MySQLiteHelper.COLUMN_SHEET_PERFORMER+","+MySQLiteHelper.COLUMN_SHEET_THUMB_FILE+","+MySQLiteHelper.COLUMN_SHEET_LINK+","+MySQLiteHelper.COLUMN_SHEET_CATEGORY_ID+","+MySQLiteHelper.COLUMN_SHEET_LANGUAGE+","+MySQLiteHelper.COLUMN_SHEET_TEXT+") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?) ",
                    new Object[]{ String.valueOf(song.getId()), song.getSongName(), song.getPerformer(), song.getPromoThumb(), song.getLink(),
                            String.valueOf(song.getCategoryId()), String.valueOf(song.getLanguageId()),
                            song.getText().replace("\"", "'").replace("|N|", "\n") });
		}	
		return returnValue;
	}

    public void updateSongText(int songId, String text) {

        // The replacements run in this order. Example: the text say "hi"|N|it's becomes say
        // |A|hi|A|, then a line break, then it|A|s, because double quotes are first made single
        // and every single quote then becomes |A|.
        this.database.execSQL("UPDATE songs SET "+MySQLiteHelper.COLUMN_SHEET_TEXT+" = ? WHERE sheet_id = ?",
                new Object[]{ text.replace("\"", "'").replace("|N|", "\n").replace("'", "|A|").replace("\"", "|A2|").replace("&", "|AMP|"), String.valueOf(songId) });
    }

    /**
     * Delegates entirely to StringUtil.salting.
     */
    public static String genSalt(String key){
        return StringUtil.salting(key);
    }

    /**
     * Same as getAllSongs but limited to one category_id, newest first.
     */
    public List<SongDao> getAllSongsAccCatId(long catId) {
        List<SongDao> songs = new ArrayList<SongDao>();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SHEETS+" WHERE "+MySQLiteHelper.COLUMN_SHEET_CATEGORY_ID+" = "+catId+" ORDER BY _id DESC",null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SongDao song = cursorToSong(cursor);
            songs.add(song);
            cursor.moveToNext();
        }
        cursor.close();
        return songs;
    }

    /**
     * Categories come ordered by server_category_id; an empty table gives an empty list.
     */
    public List<CategoryDao> getAllCategories(){
        List<CategoryDao> categories = new ArrayList<CategoryDao>();
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_CATEGORIES+ " ORDER BY server_category_id ",null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CategoryDao category = cursorToCategory(cursor);
            categories.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return categories;
    }

    /**
     * Matches on server_category_id, not the local id, and returns null when no row matches.
     */
    public CategoryDao getCategory(long categoryId){
        CategoryDao category = null;
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_CATEGORIES+ " WHERE server_category_id =  "+categoryId,null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            category = cursorToCategory(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return category;
    }

    /**
     * Returns the hash and sync date of the last song_data row joined together. Example: "abc" and
     * "123" give "abc123", and an empty table gives "". A null column is joined as the text
     * "null".
     */
    public String getHash()
    {
        String hash = "";
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SONG_DATA+ " ",null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hash = cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_SONG_DATA_HASH)) +
                    cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_SONG_DATA_SYNCDATE));
            cursor.moveToNext();
        }
        cursor.close();
        return hash;
    }

    /**
     * Joins the song_data hash with the sync date of the category matched by server_category_id;
     * when no category matches, only the hash is returned.
     */
    public String getHash(long categoryId)
    {
        String hash = "";

        Cursor cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_SONG_DATA+ " ",null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hash = cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_SONG_DATA_HASH));
            cursor.moveToNext();
        }
        cursor.close();

        cursor = this.database.rawQuery("SELECT * FROM "+ MySQLiteHelper.TABLE_CATEGORIES+ " WHERE server_category_id = " + categoryId ,null );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hash += cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_CATEGORIES_LAST_SYNC_DATE));
            cursor.moveToNext();
        }
        cursor.close();

        return hash;
    }

    /**
     * Stores the current time as whole seconds since the epoch and writes it to every row of
     * song_data, because the UPDATE has no WHERE clause.
     */
    public void updateLastSync()
    {

        String ts = String.valueOf(System.currentTimeMillis()/1000);

        String sql =   "UPDATE "+MySQLiteHelper.TABLE_SONG_DATA +" SET "+MySQLiteHelper.COLUMN_TABLE_SONG_DATA_SYNCDATE +" = \""+ts+"\"";
        this.database.execSQL(sql);
    }

    /**
     * Sets the sync date of one category in seconds. A null id is written as "= null", which SQL
     * matches against no row.
     */
    public void updateLastSync(Long server_category_id)
    {

        String ts = String.valueOf(System.currentTimeMillis()/1000);

        String sql =   "UPDATE "+MySQLiteHelper.TABLE_CATEGORIES +" SET "+MySQLiteHelper.COLUMN_TABLE_CATEGORIES_LAST_SYNC_DATE +" = \""+ts+"\" WHERE server_category_id = "+server_category_id;
        this.database.execSQL(sql);
    }

	/**
	 * Maps the cursor's current row; name and performer pass through repl in their setters, so a
	 * null in either column throws.
	 */
	private SongDao cursorToSong(Cursor cursor) {
		SongDao song = new SongDao();
		song.setSqLiteId(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_ID)));
		song.setId(cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_ID)));
		song.setSongName(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_NAME)));
		song.setPerformer(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_PERFORMER)));
		song.setPromoThumb(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_THUMB_FILE)));
        song.setLink(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_LINK)));
        song.setCategoryId(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_CATEGORY_ID)));
        song.setLanguageId(cursor.getInt(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_LANGUAGE)));
        song.setText(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SHEET_TEXT)));
		return song;
	}

    /**
     * Only the id, name and server id are read; the category's sync date is read solely by
     * getHash.
     */
    private CategoryDao cursorToCategory(Cursor cursor) {
        CategoryDao category = new CategoryDao();
        category.setId(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_CATEGORIES_ID)));
        category.setCatName(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_CATEGORIES_NAME)));
        category.setServerCategoryId(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_TABLE_CATEGORIES_SERVER_ID)));
        return category;
    }
}

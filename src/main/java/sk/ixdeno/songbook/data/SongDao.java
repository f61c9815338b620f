/*
 * Holds one row of the songs table, as filled by SongDataSource.cursorToSong or built by a caller
 * before insertSong. The constructor sets ids to -1 and texts to empty, so a lookup that finds no
 * row returns an object whose getId() is -1. Name and performer are decoded by repl when they are
 * set, while the link is decoded only when it is read.
 */
package sk.ixdeno.songbook.data;

import android.content.Context;

import sk.ixdeno.songbook.R;

public class SongDao {
    private long sqLiteId;
    private int id;
    private String songName;
    private String performer;
    private String promoThumb;
    private String link;
    private long categoryId;
    private int languageId;
    private String text;

	public SongDao(){
		this.sqLiteId = -1;
		this.id = -1;
		this.songName = "";
		this.performer = "";
		this.promoThumb = "";
		this.link = "";		
		this.categoryId = -1;
		this.languageId = -1;
		this.text ="";
	}
	
	/**
	 * languageId is a 1-based index into the languages array: 1 picks element 0. The default -1
	 * gives index -2 and throws ArrayIndexOutOfBoundsException.
	 */
	public String getLocalizedLanguage(Context context) {

		return context.getResources().getStringArray(
				R.array.languages)[this.languageId-1];
	}
	
	public long getSqLiteId() {
		return sqLiteId;
	}
	public void setSqLiteId(long sqLiteId) {
		this.sqLiteId = sqLiteId;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getSongName() {
		return songName;
	}
	public void setSongName(String songName) {
		this.songName = repl(songName);
	}
	public String getPerformer() {
		return performer;
	}
	public void setPerformer(String performer) {
		this.performer = repl(performer);
	}
	public String getPromoThumb() {
		return promoThumb;
	}
	public void setPromoThumb(String promoThumb) {
		this.promoThumb = promoThumb;
	}
	/**
	 * Turns stored escape tokens back into characters; the argument must not be null. Example:
	 * "Rock |amp| Roll" gives "Rock & Roll", and "don`t" gives "don't".
	 */
	public String repl(String string){
		return string.replace("|amp|",
                "&").replace("|apstr|", "'").replace("`", "'");
	}

    public String getLink() {
        return repl(link);
    }

    public void setLink(String link) {
        this.link = link;
    }

	/**
	 * A performer must be longer than one character to be shown. Example: performer "AB" and name
	 * "X" give "AB - X", while performer "A" gives just "X".
	 */
	public String getNameWithPerformer() {
		if (this.performer.length()>1) {
			return this.performer + " - " + this.songName;
		} else {
			return this.songName;
		}
	}

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }
}

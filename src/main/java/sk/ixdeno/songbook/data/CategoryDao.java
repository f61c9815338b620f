/*
 * Holds one song category: a local id, a server category id and a name, where the name for four
 * known server ids comes from string resources.
 */
package sk.ixdeno.songbook.data;

import android.content.Context;

import sk.ixdeno.songbook.R;

public class CategoryDao {

	private long id = -1;
	private String catName = "";
    private long serverCategoryId = -1;

    public CategoryDao (){

    }


    public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Uses the server id passed in, not this object's own field. Ids 1 to 4 map to localized
	 * resource strings. Any other id returns the stored catName, which is "" until setCatName
	 * runs.
	 */
	public String getCatName(long serverCatId, Context ctx) {
        String catName = "";
		if (serverCatId == 1){
            catName = ctx.getResources().getString(R.string.pop_songs);
        }else if(serverCatId == 2){
            catName = ctx.getResources().getString(R.string.slov_folk_songs);
        }else if(serverCatId == 4){
            catName = ctx.getResources().getString(R.string.slov_christmas_songs);
        }else if(serverCatId == 3){
            catName = ctx.getResources().getString(R.string.slov_children_songs);
        }else{
            //if comes from server adapter
            catName = this.catName;
        }
		return catName;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}


    public long getServerCategoryId() {
        return serverCategoryId;
    }

    public void setServerCategoryId(long serverCategoryId) {
        this.serverCategoryId = serverCategoryId;
    }
}

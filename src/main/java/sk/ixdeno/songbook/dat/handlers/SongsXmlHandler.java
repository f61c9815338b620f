/*
 * A SAX handler that turns each sheet element of a songs XML document into a SongDao and
 * immediately saves it through SongDataSource, counting how many rows were inserted or updated.
 * Every value is read from element attributes, so text content and closing tags are ignored. The
 * list and counters are static, so they are shared by all handler instances and keep growing
 * across parses, because this class never resets the counters.
 */
package sk.ixdeno.songbook.dat.handlers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;

public class SongsXmlHandler extends DefaultHandler {
   
    /**
     * Cleared at each sheets element.
     */
    public static List<SongDao> songList = new ArrayList<SongDao>();
    public static String categoryName = "";  
    /**
     * Running totals taken from insertSong results; other result codes are not counted.
     */
    public static int updated = 0;  
    public static int inserted = 0;  
    
    private int insertResult = -1;
    private SongDataSource songDataSource;
    
    public SongsXmlHandler(Context context){
    	this.songDataSource = new SongDataSource(context);
    }
    
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

    	 // Elements are matched by localName, which SAX fills only when the parser is
    	 // namespace-aware.
    	 if (localName.equals("sheets")) {
             songList.clear();
         } else if (localName.equals("sheet")) {

             SongDao song = new SongDao();

             // A missing or non-numeric id, category_id or language attribute makes parseInt or
             // parseLong throw NumberFormatException, aborting the parse; songs already saved stay
             // stored.
             song.setId(Integer.parseInt(atts.getValue("id")));

             song.setSongName(atts.getValue("song_name"));
             // A missing performer becomes an empty string, while other missing text attributes
             // stay null.
             song.setPerformer(atts.getValue("performer")==null?"":atts.getValue("performer"));
             song.setPromoThumb(atts.getValue("promo_thumb"));
             song.setLink(atts.getValue("link"));
             song.setCategoryId(Long.parseLong(atts.getValue("category_id")));
             song.setLanguageId(Integer.parseInt(atts.getValue("language")));
             
             song.setText(atts.getValue("text"));
             
             // Each song is written as soon as its element is read, not batched at the end of the
             // document.
             insertResult = songDataSource.insertSong(song);

             // insertSong returns 1 for an inserted song and 2 for an updated one
             if(insertResult == 1){
            	 setInserted(getInserted()+1);
             } else if (insertResult == 2){
            	 setUpdated(getUpdated()+1);
             }
             
         }
    }

    /**
     * Left empty, since every field comes from attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

	/**
	 * Instance accessors that read and write the shared static counters.
	 */
	public int getInserted() {
		return inserted;
	}

	public void setInserted(int inserted) {
		SongsXmlHandler.inserted = inserted;
	}

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		SongsXmlHandler.updated = updated;
	}
    

}

/*
 * ORMLite row in the bookmark table that holds one bookmark timestamp next to the fields inherited
 * from Requestable. The no-argument constructor lets ORMLite build instances when reading rows,
 * and the other constructor sets the timestamp directly.
 */
package com.obladex.prometheus.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="bookmark")
public class BookmarkData extends Requestable implements Serializable {

    private static final long serialVersionUID = 2856770728454912447L;
    
    @DatabaseField
    private long bookmarkTimestamp;
    
    public BookmarkData() {
        
    }
    
    public BookmarkData(long bookmarkTimestamp) {
        this.bookmarkTimestamp = bookmarkTimestamp;
    }
    
    public long getBookmarkTimestamp() {
        return bookmarkTimestamp;
    }
    
    public void setBookmarkTimestamp(long bookmarkTimestamp) {
        this.bookmarkTimestamp = bookmarkTimestamp;
    }

}

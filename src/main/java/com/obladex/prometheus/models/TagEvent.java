package com.obladex.prometheus.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A tag-in (type 1) or tag-out (type 2) read from the tracker. Fixed marks a tag-out the app added
 * itself to close an open tag-in.
 */
@DatabaseTable(tableName="tagevent")
public class TagEvent extends Requestable implements Serializable {

    private static final long serialVersionUID = -2718604520981744519L;

    @DatabaseField
    private long taggedTimestamp;

    @DatabaseField
    private int tagType;

    @DatabaseField
    private boolean fixed;

    /**
     * ORMLite builds rows through this empty constructor.
     */
    public TagEvent() {

    }

    public TagEvent(long taggedTimestamp, int tagType) {
        this.taggedTimestamp = taggedTimestamp;
        this.tagType = tagType;
    }

    public long getTaggedTimestamp() {
        return taggedTimestamp;
    }

    public int getTagType() {
        return tagType;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Written as {timestamp,type,fixed}, the form the import log uses.
     */
    @Override
    public String toString() {
        return "{" + taggedTimestamp + "," + tagType + "," + fixed + "}";
    }
}

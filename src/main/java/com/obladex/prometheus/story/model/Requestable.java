/*
 * Base for the persisted story models. Each subclass inherits a server id, a local id and a
 * database-generated int key, and saveOrUpdate hands the object to
 * DatabaseHelper.getHelper().save.
 */
package com.obladex.prometheus.story.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.io.Serializable;

public abstract class Requestable extends BaseDaoEnabled implements Serializable {
    /**
     * The JSON key id fills serverId, not the int id field below.
     */
    @Expose
    @SerializedName("id")
    @DatabaseField
    protected String serverId;
    @DatabaseField
    protected String localId;
    /**
     * ORMLite sets this when a row is created; it stays 0 on a new object until then.
     */
    @DatabaseField(generatedId = true)
    protected int id;

    public Requestable() {
    }

    public int getId() {
        return this.id;
    }

    public String getLocalId() {
        return this.localId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void saveOrUpdate() {
        DatabaseHelper.getHelper().save(this);
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}

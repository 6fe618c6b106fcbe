/*
 * Base for persisted models. Each carries an ORMLite-generated local id, a server id mapped to the
 * JSON key "id", and a local-only identifier, while BaseDaoEnabled lets the object run DAO
 * operations on itself.
 */
package com.obladex.prometheus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

/**
 * General Requestable
 */
public abstract class Requestable extends BaseDaoEnabled implements Serializable {

    /**
     * Assigned by ORMLite on insert and never exchanged as JSON; the server's id goes into
     * serverId instead.
     */
    @DatabaseField(generatedId = true)
    protected int id;

    @Expose
    @SerializedName("id")
    @DatabaseField
    protected String serverId;

    @DatabaseField
    protected String localId;

    public int getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}

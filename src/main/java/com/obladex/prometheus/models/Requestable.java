/*
 * Abstract Serializable base that gives persisted models a database-generated id plus a local id,
 * server id and update time, each stored by ORMLite and mapped by Gson. saveOrUpdate hands the
 * whole object to the shared DatabaseHelper to store.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.io.Serializable;

public abstract class Requestable implements Serializable {
    private static final long serialVersionUID = 4041849790375923471L;

    @DatabaseField(generatedId = true)
    protected int id;
    @DatabaseField
    @Expose
    @SerializedName("localId")
    protected String localId;
    @DatabaseField
    @Expose
    @SerializedName("serverId")
    protected String serverId;
    @DatabaseField
    @Expose
    @SerializedName("updatedAt")
    protected long updatedAt;
    
    public int getId() {
        return id;
    }
    
    public String getLocalId() {
        return localId;
    }
    
    public String getServerId() {
        return serverId;
    }
    
    public long getUpdatedAt() {
        return updatedAt;
    }

	public void saveOrUpdate(){
		DatabaseHelper.getHelper().save(this);
    }
    
    public void setLocalId(String localId) {
        this.localId = localId;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

}

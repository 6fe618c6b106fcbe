/*
 * Describes one button command setting, mapped to JSON by Gson under the keys enabled, actionType
 * and actionSetting and stored by ORMLite in the buttoncommandconfig table. All fields are public,
 * so callers can bypass the accessors.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.LinkedHashMap;

@DatabaseTable(tableName="buttoncommandconfig")
public class ButtonCommandConfig implements Serializable {

    private static final long serialVersionUID = 2347790846180727128L;

    @Expose
    @SerializedName("enabled")
    @DatabaseField
    public boolean enable;
    
    @Expose
    @SerializedName("actionType")
    @DatabaseField
    public Integer actionType;
    
    /**
     * Stored as one serialized blob, so every value placed in the map must itself be Serializable
     * or saving fails. The getter and setter pass the same map reference without copying it.
     */
    @Expose
    @SerializedName("actionSetting")
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    public LinkedHashMap<String, Object> actionSetting;
    
    public LinkedHashMap<String, Object> getActionSettings(){
        return actionSetting;
    }
    
    public Integer getActionType(){
        return actionType;
    }
    
    public boolean getEnable(){
        return enable;
    }
    
    public void setActionSettings(LinkedHashMap<String, Object> actionSettings){
        actionSetting = actionSettings;
    }
    
    public void setActionType(Integer actionType){
        this.actionType = actionType;
    }
    
    public void setEnable(boolean enable){
        this.enable = enable;
    }
}

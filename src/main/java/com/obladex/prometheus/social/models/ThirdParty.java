package com.obladex.prometheus.social.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A service the account is connected to, such as "facebook", from the third_parties list of the
 * user info. The service name is the row id, so each service is stored once.
 */
@DatabaseTable(tableName = "third_party")
public class ThirdParty implements Serializable {

    private static final long serialVersionUID = 3169544017285403713L;

    @DatabaseField(id = true)
    @Expose
    @SerializedName("service")
    private String service;

    public String getService() {
        return service;
    }
}

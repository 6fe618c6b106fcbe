/*
 * Maps the ORMLite table "user", exposing only the user id to Gson under the name "id" while the
 * Facebook columns stay local. getCurrentUser reads all rows and accepts the result only when
 * exactly one exists; getCurrentUserID and saveUserFromServer build on it, and writes go through
 * DatabaseHelper.
 */
package com.obladex.prometheus.models;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "user")
public class User extends Requestable {
    private static final long serialVersionUID = -4584459459774211351L;
    
    private static final String TAG = "UserTable";
    @DatabaseField @Expose @SerializedName("id")
    private String userId;
    @DatabaseField
    private String facebookId;
    @DatabaseField
    private String facebookUsername;
    
	public String getFacebookId() {
        return this.facebookId;
    }
	
	public String getFacebookUsername() {
        return this.facebookUsername;
    }

    public String getUserId() {
        return this.userId;
    }
    
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    
    public void setFacebookUsername(String facebookUsername) {
        this.facebookUsername = facebookUsername;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public static void saveOrUpdate(User object) {
        DatabaseHelper.getHelper().save(object);
    }
    
    /**
     * Returns null when the query throws SQLException or when the table holds zero or more than
     * one row; a count above one is also logged as a warning.
     */
    public static User getCurrentUser() {
    	List<User> userList = null;
        try {
			userList = DatabaseHelper.getHelper().getDao(User.class)
					.queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "Query database error!", e);
			return null;
		}
        if (userList.size() > 1) {
            // Only one row is expected in the user table.
            Log.w(TAG, "BUG!!! MORE THAN ONE PROFILE: " + userList.size());
        }
        if(userList != null && userList.size() == 1){
        	return userList.get(0);
        }else{
        	return null;
        }
    }
    
    public static String getCurrentUserID() {
    	User user = getCurrentUser();
    	if (user != null) {
    		return user.getUserId();
    	}
    	return null;
    }
    
    /**
     * Copies only the server's user id onto the stored row, keeping its Facebook fields; a new
     * User is saved when no single row exists. A null argument does nothing.
     */
    public static void saveUserFromServer(User serverUser) {
    	if (serverUser == null) {
    		return;
    	}

        User currentUser = getCurrentUser();
        if(currentUser == null){
        	currentUser = new User();
        }
        
        currentUser.setUserId(serverUser.getUserId()); 
        User.saveOrUpdate(currentUser);
    }
}

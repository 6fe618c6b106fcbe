/*
 * Maps the same "user" table as User, adding email and auth-token columns and carrying no Gson
 * annotations. Its static helpers load the one expected row through getCurrentUser, change
 * selected columns and write the row back through DatabaseHelper, so values not passed in survive
 * each update.
 */
package com.obladex.prometheus.models;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "user")
public class UserX extends Requestable {
    private static final long serialVersionUID = -4584459459774211351L;
    
    private static final String TAG = "UserTable";
    @DatabaseField
    private String userId;
    @DatabaseField
    private String facebookId;
    @DatabaseField
    private String facebookUsername;
    @DatabaseField
    private String email;
    @DatabaseField
    private String authToken;
    
    /**
     * Sets only email and token, so the user id and Facebook fields of an existing row are kept.
     * When getCurrentUser returns null, including when several rows exist, a new UserX holding
     * just these two values is saved.
     */
    public static void saveEmailAndAuthtoken(String email, String authToken) {
        UserX currentUser = getCurrentUser();
        if(currentUser == null){
            currentUser = new UserX();
        }
        currentUser.setEmail(email);
        currentUser.setAuthToken(authToken);
        UserX.saveOrUpdate(currentUser);
    }
    
	public String getFacebookId() {
        return this.facebookId;
    }
	
	public String getFacebookUsername() {
        return this.facebookUsername;
    }

    public String getUserId() {
        return this.userId;
    }
    
    public String getEmail() {
        return this.email;
    }
    
    public String getAuthToken() {
        return this.authToken;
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
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setAuthToken(String authToken) {
        this.authToken= authToken;
    }

    public static void saveOrUpdate(UserX object) {
        DatabaseHelper.getHelper().save(object);
    }
    
    /**
     * Yields the row only when the query succeeds and returns exactly one; a query error or any
     * other count gives null, and more than one row is logged as a warning.
     */
    public static UserX getCurrentUser() {
    	List<UserX> userList = null;
        try {
			userList = DatabaseHelper.getHelper().getDao(UserX.class)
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
    
    /**
     * Returns null both when no single row exists and when that row's userId column is unset.
     */
    public static String getCurrentUserID() {
    	UserX user = getCurrentUser();
    	if (user != null) {
    		return user.getUserId();
    	}
    	return null;
    }
    
    /**
     * Overwrites user id and email but leaves authToken and the Facebook fields as stored, so a
     * token saved earlier through saveEmailAndAuthtoken persists.
     */
    public static void saveUserFromServer(String userId, String email) {
        UserX currentUser = getCurrentUser();
        if(currentUser == null){
            currentUser = new UserX();
        }
        
        currentUser.setUserId(userId);
        currentUser.setEmail(email); 
        UserX.saveOrUpdate(currentUser);
    }
}

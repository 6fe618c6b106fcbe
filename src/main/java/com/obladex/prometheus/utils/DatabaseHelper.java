/*
 * Opens the app's SQLite database through ORMLite as a lazily built singleton and owns its whole
 * life cycle. On first creation it makes one table per class in DatabaseConfigUtils.classes. On a
 * version change it runs the schema steps in UpgradeDatabaseUtils and then copies data between
 * tables. save and delete find each object's DAO through a cache keyed by class name. createDBFile
 * copies the live database file to storage for inspection. Most helpers print SQLException and
 * carry on, while onCreate and onUpgrade rethrow it as RuntimeException so a failed setup stops
 * the open.
 */
package com.obladex.prometheus.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Requestable;
import com.obladex.prometheus.models.UserX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * An extension of {@link OrmLiteSqliteOpenHelper} which handles the creation of the database used by
 * the application.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Name of the exported copy written by createDBFile, not of the live database.
	 */
	public static final String DB_FILE_NAME = "prometheus.db";
	private static final String DATABASE_NAME = "shine.db";
	private static final String DATABASE_NAME_TEST = "shine_test.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version as oldVersion;
	 * copyDataFromOldVersion compares against 13.
	 */
	private static final int DATABASE_VERSION = 13;
	private static DatabaseHelper helper;
	/**
	 * Read only when the constructor runs, so it must be set before the first getHelper call to
	 * select the test file.
	 */
	public static boolean isTest = false;
	

	/**
	 * Caches one DAO per runtime class name so repeated save and delete calls skip the getDao
	 * lookup.
	 */
	Map<String, Dao<Object, Integer>> nameToDaoMap = new HashMap<String, Dao<Object, Integer>>();

	public static final String TAG = "DatabaseHelper";
  	/**
	 * Opens or creates the test or the regular database, depending on {@link #isTest}.
	 * 
	 * @param context Used to open or create the database.
	 */
	public DatabaseHelper(Context context) {
		super(context, isTest ? DATABASE_NAME_TEST : DATABASE_NAME, null,
              DATABASE_VERSION, R.raw.ormlite_config);
	}

	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");

			for (Class<?> clazz: DatabaseConfigUtils.classes) {
				TableUtils.createTable(connectionSource, clazz);
			}

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
		try {
			UpgradeDatabaseUtils.updateDatabaseFromOldVersion(oldVersion);
			copyDataFromOldVersion(oldVersion);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch(ClassNotFoundException ce) {
			ce.printStackTrace();
			throw new RuntimeException(ce);
		}
	}
	
	/**
	 * Uses the static singleton rather than the helper passed to onUpgrade, so helper must already
	 * be assigned. For stores older than version 13 it copies the first Profile's auth token into
	 * the first UserX, or a new one if none exists. With no Profile rows nothing is copied, and an
	 * SQLException is only printed, so the upgrade still finishes.
	 */
	public static void copyDataFromOldVersion(int oldVersion) {
		if(oldVersion < 13) {
			try {
				// copy the auth token from Profile to UserX
				List<Profile> profiles = helper.getDao(Profile.class).queryForAll();
				List<UserX> userXs = helper.getDao(UserX.class).queryForAll();
				
				if(CollectionUtils.isEmpty(profiles)) {
					android.util.Log.d(TAG, "no profile data, need sign out");
				} else {
					Profile profile = profiles.get(0);
					UserX userXInDatabase = CollectionUtils.isEmpty(userXs) ? new UserX() : userXs.get(0);
					userXInDatabase.setAuthToken(profile.getAuthToken());
					helper.save(userXInDatabase);
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void close() {
		super.close();
	}

	public void createTable(Class<?> clazz) throws SQLException {
		TableUtils.createTable(connectionSource, clazz);
	}

	public void dropTable(Class<?> clazz) throws SQLException {
		TableUtils.dropTable(connectionSource, clazz, false);
	}

	/**
	 * Empties every listed table but keeps the tables themselves; a failure on one table is
	 * printed and the loop goes on to the next.
	 */
	public void resetDatabase() {
		Log.i(DatabaseHelper.class.getName(), "resetDatabase");
		for (Class<?> clazz: DatabaseConfigUtils.classes) {
			try {
				TableUtils.clearTable(connectionSource, clazz);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void recreateTable(Class<?> clazz) throws SQLException {
		// ignoreErrors is false, so this throws if the table does not exist and the create step is
		// then skipped.
		TableUtils.dropTable(connectionSource, clazz, false);
		TableUtils.createTable(connectionSource, clazz);
	}

	/**
	 * Runs the raw SQL through that class's DAO; any SQLException is printed and swallowed, so
	 * callers get no failure signal.
	 */
	public void alterTable(Class<?> clazz, String statement) {
		try {
			getDao(clazz).executeRaw(statement);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(Object object) {
		Dao<Object, Integer> dao;
		try {
			dao = daoForObject(object);
			dao.delete(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save(Object object){
		try{		
			// A Requestable with no local id gets a random UUID before the write, so every stored
			// Requestable has one. createOrUpdate then inserts the row or updates the existing one
			// with the same id.
			if (object instanceof Requestable) {
				Requestable requestable = (Requestable) object;
				if (requestable.getLocalId() == null){
					requestable.setLocalId(UUID.randomUUID().toString()) ;
				}
			}
			Dao<Object, Integer> dao = daoForObject(object);
			dao.createOrUpdate(object);
		}
		catch(SQLException e){
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private Dao<Object, Integer> daoForObject(Object object) throws SQLException {
		// Keyed on the runtime class, so each subclass gets and caches its own DAO.
		Dao<Object, Integer> dao = nameToDaoMap.get(object.getClass().getName());
		if (dao == null) {
			try{
			dao = getDao((Class<Object>)object.getClass());
			}
			catch(SQLException e){
				throw e;
			}
			nameToDaoMap.put(object.getClass().getName(), dao);
		}
		return dao;
	}

	public static DatabaseHelper getHelper() {
		// Locking on the class object means concurrent first callers build only one helper.
		synchronized (DatabaseHelper.class){
			if (helper == null) {
				helper = new DatabaseHelper(PrometheusApplication.getContext());
			} 
			return helper;
		}
	}

    /**
     * Copies the file named DATABASE_NAME, the regular database, to DB_FILE_NAME. The target is
     * the system root directory when external storage reports MEDIA_REMOVED, and otherwise a
     * "shine" folder on external storage, created if missing. It returns false if opening, copying
     * or closing either stream fails.
     */
    public static boolean createDBFile(Context context) {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;

        File dbFile = context.getDatabasePath(DATABASE_NAME);

        File rootDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            rootDir = Environment.getRootDirectory();
        } else {
            rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shine");
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
        }
        File copyDbFile = new File(rootDir, DB_FILE_NAME);

        boolean success = false;

        try {
            inputStream = new FileInputStream(dbFile);
            outputStream = new FileOutputStream(copyDbFile);

            int inputValue=0;
            // Copies one byte per read call until read returns -1 at end of file.
            while ( (inputValue = inputStream.read()) != -1 ) {
                outputStream.write(inputValue);
            }

            outputStream.flush();
            success = true;

            Log.d(TAG, "DB dump OK");
        } catch (Exception e) {
        	e.printStackTrace();
            success = false;
            Log.e(TAG, "DB dump ERROR", e);
        }finally{
        	try {
        		if (outputStream != null) {
        			outputStream.close();
        		}
        		if (inputStream != null) {
        			inputStream.close();
        		}
        	} catch (IOException ex) {
        		Log.e(TAG, "close stream failed", ex.getMessage());
        		success = false;
        	}
        }

        return success;
    }

	
}

/*
 * Registers Android backup helpers for a keychain file and a shared-preferences file, and runs
 * each backup and restore while holding one process-wide lock. App code takes the same lock
 * through getKeychainLock and releaseKeychainLock around its own keychain access, so the backup or
 * restore waits until that code releases it. After a change, the app calls
 * scheduleBackupWithContext, and the system later invokes onBackup.
 */
package com.pelvotix.android;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This BackupAgentHelper adds the Keychain file and the Facebook token preferences to the Android backup.
 */
public class KeychainBackupAgent extends BackupAgentHelper {

	static final String KEYCHAIN_FILE = ".Keychain.plist";
	/**
	 * These keys label each helper's data in the backup set, and restore uses them to route
	 * entities back to the matching helper.
	 */
	static final String FILES_BACKUP_KEY = "keychain";

	static final String PREFS = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	static final String PREFS_BACKUP_KEY = "fb.prefs";

	/**
	 * The lock is static so the agent and app code in one process share it. Because it is
	 * reentrant, each lock needs one matching unlock on the same thread.
	 */
	static final ReentrantLock keychainLock = new ReentrantLock();

	public static void getKeychainLock(){
		Log.d("KeychainBackupAgent", "lock called");
		keychainLock.lock();
	}

	public static void releaseKeychainLock(){
		Log.d("KeychainBackupAgent", "unlock called");
		keychainLock.unlock();
	}
	
	public static void scheduleBackupWithContext(Activity context){
		Log.d("KeychainBackupAgent", "scheduleBackup called");
		// This only tells the backup manager that data changed, and the actual backup runs later.
		new BackupManager(context.getApplicationContext()).dataChanged();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.d("KeychainBackupAgent", "onBackup called");


		keychainLock.lock();
		try{
			super.onBackup(oldState, data, newState);
		} finally{
			// Releasing in finally keeps the lock from staying held if a helper throws.
			keychainLock.unlock();
		}
	}

	@Override
	public void onCreate() {
		Log.d("KeychainBackupAgent", "onCreate called");

		// The file name is resolved relative to the app's files directory.
		FileBackupHelper fileHelper = new FileBackupHelper(this, KEYCHAIN_FILE);
		addHelper(FILES_BACKUP_KEY, fileHelper);


		SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, PREFS);
		addHelper(PREFS_BACKUP_KEY, prefsHelper);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.d("KeychainBackupAgent", "onRestore called");
		keychainLock.lock();
		try{
			super.onRestore(data, appVersionCode, newState);
		} finally {
			keychainLock.unlock();
		}
	}
}

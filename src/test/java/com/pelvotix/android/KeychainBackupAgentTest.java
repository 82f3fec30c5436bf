/*
 * Robolectric tests for the backup agent. Backup and restore run on a worker thread while the test
 * holds the keychain lock, and must still be unfinished after a pause; the test then reads the
 * messages logged under the BackupHelperDispatcher tag to see which helpers were handled. A third
 * test checks that scheduling a backup marks data as changed.
 */
package com.pelvotix.android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KeychainBackupAgentTest {
	/**
	 * JUnit builds a new test instance per method, so each test gets its own agent.
	 */
	KeychainBackupAgent agent = Robolectric.setupBackupAgent(KeychainBackupAgent.class);

	ParcelFileDescriptor newState() throws Exception {
		// Each call opens a new temp file read-write to serve as the new-state descriptor.
		return ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	/** Runs the call on another thread while app code holds the keychain lock; returns the dispatcher's log. */
	List<String> runWhileLocked(Callable<Void> call) throws Exception {
		FutureTask<Void> task = new FutureTask<>(call);
		KeychainBackupAgent.getKeychainLock();
		new Thread(task).start();
		Thread.sleep(300);
		// If the call already finished after 300 ms, it never blocked on the lock.
		boolean waited = !task.isDone();
		// The lock must be released before get; otherwise the worker stays blocked and get times
		// out after 10 seconds.
		KeychainBackupAgent.releaseKeychainLock();
		// get rethrows any exception thrown by the call, so agent failures fail the test.
		task.get(10, SECONDS);
		assertTrue("did not wait for the keychain lock", waited);
		return ShadowLog.getLogsForTag("BackupHelperDispatcher").stream().map(l -> l.msg).toList();
	}

	@Test
	public void backupWaitsForLockThenRunsBothHelpers() throws Exception {
		List<String> log = runWhileLocked(() -> {
			agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState());
			return null;
		});
		assertTrue(log.toString(), log.contains("handling new helper 'keychain'"));
		assertTrue(log.toString(), log.contains("handling new helper 'fb.prefs'"));
	}

	@Test
	public void restoreWaitsForLockAndSkipsUnknownKeys() throws Exception {
		List<String> log = runWhileLocked(() -> {
			agent.onRestore(BackupDataInputBuilder.newBuilder()
					.addEntity(BackupDataEntity.create("keychain:.Keychain.plist", "k"))
					.addEntity(BackupDataEntity.create("fb.prefs:" + KeychainBackupAgent.PREFS, "p"))
					.addEntity(BackupDataEntity.create("other:x", "x")).build(), 1, newState());
			return null;
		});
		// Only the first helperless key is logged: it must be the unknown one.
		assertEquals(List.of("Couldn't find helper for: 'other:x'"), log);
	}

	@Test
	public void scheduleBackupMarksDataChanged() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KeychainBackupAgent.scheduleBackupWithContext(activity);
		// The shadow records the dataChanged call made through the agent's helper.
		assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
	}
}

/*
 * Tests the ringtone, notification and alarm actions end to end under Robolectric, covering the
 * activity's context menu, its permission dialogs and requests, and SetRingtoneService, whose
 * RINGTONE_SET or ERROR local broadcasts collect in results. setUp launches the activity and waits
 * for its four rows, then mounts external storage, registers the receiver and reads song_1.ogg
 * from the assets as the expected audio. Each test either walks the menu and permission steps, or
 * starts the service directly through set(). It then checks that no service started, or that the
 * chosen default now points at a copy of the song.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Asset folder of the bundled playlist; setUp reads the expected bytes from it and set()
	 * passes it to the service as AUDIO_FOLDER.
	 */
	static final String FOLDER = "Audio454320/playlist_880927_757457_454320";
	/**
	 * Broadcasts in arrival order, added on the main looper; result() only ever reads the first,
	 * so a test must remove one before waiting for the next.
	 */
	final List<Intent> results = new ArrayList<>();
	AppHost host;
	Audio454320 a;
	HttpServer server;
	byte[] song;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		a = (Audio454320) host.launch();
		ListView list = a.findViewById(R.id.recycler);
		host.until("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Mounted here so the storage check passes; refusalsShowToastsAndSetNothing unmounts it to
		// reach the storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		try (InputStream in = a.getAssets().open(FOLDER + "/song_1.ogg")) {
			song = in.readAllBytes();
		}
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The row's context menu item with that title, or null. */
	MenuItem item(int row, String title) {
		// Builds a fresh row view from the adapter and lets it fill a menu builder, so the items
		// are the ones the activity adds for that row; an absent title gives null, which the
		// no-phone case asserts.
		ListView list = a.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package in the shadow
		// AppOpsManager; tests set MODE_ERRORED before the action and MODE_ALLOWED before the
		// settings screen's result is delivered.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
	}

	/** Checks the latest dialog's message and presses its OK button. */
	void confirm(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
		// Clicking OK runs the dialog's listener, and settle lets the activity's next step happen
		// before the test looks for it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	void assertNoServiceStarted() {
		// getNextStartedService removes each start it returns, so this drains the queue and a
		// later call sees only newer starts.
		for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
			assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		}
	}

	Intent result() {
		// The receiver is called from a posted handler message, so the result is polled instead of
		// read at once.
		host.until("service result", () -> !results.isEmpty());
		return results.get(0);
	}

	/** The default of that type is a media entry in the public folder with the song's audio. */
	void assertCopied(int type, String folder) throws Exception {
		// Example: TYPE_RINGTONE with DIRECTORY_RINGTONES passes only when the default's DATA path
		// has the Ringtones folder of external storage as its parent and its bytes equal
		// song_1.ogg.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
		try (InputStream in = a.getContentResolver().openInputStream(uri);
				Cursor row = a.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertArrayEquals(song, in.readAllBytes());
			assertTrue(row.moveToFirst());
			assertEquals(new File(Environment.getExternalStorageDirectory(), folder).getPath(), new File(row.getString(0)).getParent());
		}
	}

	@Test
	public void grantedPathSetsDefaultRingtoneToCopiedFile() throws Exception {
		// Write settings start denied, so the action first shows the rationale dialog and, after
		// OK, opens the system settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		a.onContextItemSelected(item(0, "Set as ringtone"));
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// receiveResult below finds this request by its intent, so the activity must have started
		// it for a result with code 50.
		assertEquals(50, settings.requestCode);
		// Allowed before the result comes back, as if the user had turned the switch on in that
		// screen.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Granted in the shadow app as well as in the callback, so any later permission check
		// agrees with the result passed in.
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
		assertCopied(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void refusalsShowToastsAndSetNothing() {
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 3 is the live stream, refused with a toast before any permission step.
		a.onContextItemSelected(item(3, "Set as ringtone"));
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone radio the ringtone item is left out of the menu.
		assertNull(item(0, "Set as ringtone"));
		// The menu no longer has the item, so a bare item with group 1 stands for it; the toast
		// below shows that the activity still refuses it on its own.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		a.onContextItemSelected(ringtone);
		assertEquals("This device is not a phone and has no ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.onContextItemSelected(item(0, "Set as notification sound"));
		assertEquals("Storage is not available to set the notification sound", ShadowToast.getTextOfLatestToast());
		// Drains every start made by the three refusals; none may be SetRingtoneService.
		assertNoServiceStarted();
	}

	@Test
	public void deniedPermissionAfterRationaleSetsNothing() {
		// Asking for the rationale makes the alarm action show the file_save_permission_request
		// dialog before the permission request.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		a.onContextItemSelected(item(0, "Set as alarm sound"));
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// A denial after the rationale is silent: no toast and no service.
		assertNull(ShadowToast.getLatestToast());
		assertNoServiceStarted();
	}

	@Test
	public void serviceCopiesRemoteFileAndReportsMissingOne() throws Exception {
		// Port 0 takes any free port; the handler answers every path with the song's bytes.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, song.length);
			ex.getResponseBody().write(song);
			ex.close();
		});
		server.start();
		// missing.ogg is not in FOLDER, so the service must answer ERROR with a message and leave
		// the alarm default unset.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg";
		set(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, result().getAction());
		// Removing it makes the next result() wait for the second broadcast instead of returning
		// this one.
		assertNotNull(results.remove(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		set(new AudioItem(url, "Tone", "", AudioItem.Type.URL), RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
		assertCopied(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	void set(AudioItem item, int type) {
		// Starts the service directly, with no menu or permission steps, passing the item, its
		// asset folder and the RingtoneManager type.
		a.startService(new Intent(a, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER).putExtra(SetRingtoneService.RINGTONE_TYPE, type));
	}
}

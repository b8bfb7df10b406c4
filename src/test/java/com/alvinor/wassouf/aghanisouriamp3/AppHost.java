package com.alvinor.wassouf.aghanisouriamp3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * The host's part of a run under Robolectric, shared by the start run and the tests: it launches
 * the launcher activity, acts as Android's activity manager for the services (Robolectric only
 * records startService and bindService), tells Robolectric's MediaPlayer and MediaMetadataRetriever
 * about the media, and shows what the screen shows.
 */
public final class AppHost {
	/** Every medium lasts as long as the bundled songs. */
	static final int MEDIA_MILLIS = 3000;

	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<? extends Activity> controller;
	private final Map<ComponentName, Service> services = new HashMap<>();
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	private int startId;

	/**
	 * Robolectric records a bind's intent as a started service too; the binds are told apart by
	 * this shadow (robolectric.properties), so that they reach onBind only, as on Android.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class BindRecorder extends ShadowContextImpl {
		static final List<Intent> binds = new ArrayList<>();

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			binds.add(intent);
			// As with BIND_AUTO_CREATE: the service is created if need be and hands its binder.
			if (current != null && intent.getComponent() != null) {
				Service service = current.service(intent.getComponent());
				shadowOf(current.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
			}
			return super.bindService(intent, connection, flags);
		}
	}

	private static AppHost current;

	/**
	 * Android's managed dialogs (robolectric.properties): ShadowActivity's removeDialog does not
	 * dismiss, and its showDialog prepares only new dialogs.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		protected void showDialog(int id) {
			reflector(Real.class, realActivity).showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	public AppHost() throws IOException {
		BindRecorder.binds.clear();
		current = this;
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
		// An asset's descriptor is known by its content, as the device's retriever reads it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd:" + crc(readAt(fd, offset)));
		addAssetMedia("");
	}

	private void addAssetMedia(String path) throws IOException {
		String[] names = app.getAssets().list(path);
		for (String name : names) {
			String child = path.isEmpty() ? name : path + "/" + name;
			if (name.endsWith(".ogg")) {
				byte[] content;
				try (InputStream in = app.getAssets().open(child)) {
					content = in.readAllBytes();
				}
				addMedia("fd:" + crc(content), content);
			} else if (!name.contains(".")) {
				addAssetMedia(child);
			}
		}
	}

	/**
	 * Tells the retriever the tags (Vorbis comments) of a medium known by this data source.
	 */
	public static void addMedia(String source, byte[] content) {
		String text = new String(content, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("\u0003vorbis");
		if (at < 0) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(content, at + 7, content.length - at - 7).order(ByteOrder.LITTLE_ENDIAN);
		int vendorLength = buffer.getInt();
		buffer.position(buffer.position() + vendorLength);
		int count = buffer.getInt();
		Map<String, Integer> keys = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE,
				"ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST, "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"DATE", MediaMetadataRetriever.METADATA_KEY_YEAR);
		for (int i = 0; i < count; i++) {
			byte[] comment = new byte[buffer.getInt()];
			buffer.get(comment);
			String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
			Integer key = keys.get(pair[0].toUpperCase());
			if (key != null) {
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key, pair[1]);
			}
		}
	}

	private static byte[] readAt(java.io.FileDescriptor fd, long offset) {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		try {
			new FileInputStream(fd).getChannel().read(buffer, offset);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return buffer.array();
	}

	private static long crc(byte[] content) {
		CRC32 crc = new CRC32();
		crc.update(content, 0, Math.min(4096, content.length));
		return crc.getValue();
	}

	/**
	 * Opens the activity that the launcher intent resolves to.
	 */
	public Activity launch() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, info.activityInfo.name);
		controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
		settle();
		return controller.get();
	}

	/**
	 * The running service of that component, created on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(ComponentName component) {
		Service service = services.get(component);
		if (service == null) {
			try {
				Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
				service = Robolectric.buildService(cls, new Intent().setComponent(component)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(component, service);
		}
		return (T) service;
	}

	public <T extends Service> T service(Class<T> cls) {
		return service(new ComponentName(app, cls));
	}

	/**
	 * One round of work: started intents delivered, the main looper run, stopped services ended.
	 *
	 * @return Whether anything was done.
	 */
	public boolean step() {
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (removeBind(intent)) {
				continue;
			}
			Service service = service(intent.getComponent());
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
			busy = true;
		}
		busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		for (Map.Entry<ComponentName, Service> entry : new HashMap<>(services).entrySet()) {
			Service service = entry.getValue();
			// An IntentService that stopped itself with its last start id is destroyed.
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
					&& lastStartIds.get(service) != null && shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
				services.remove(entry.getKey());
				service.onDestroy();
				busy = true;
			}
		}
		return busy;
	}

	private static boolean removeBind(Intent intent) {
		for (int i = 0; i < BindRecorder.binds.size(); i++) {
			if (BindRecorder.binds.get(i) == intent) {
				BindRecorder.binds.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs steps until nothing has been done for a while and no IntentService has work left.
	 */
	public void settle() {
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 10; i++) {
			boolean busy = step();
			for (Service service : services.values()) {
				busy |= service instanceof IntentService && lastStartIds.containsKey(service);
			}
			quiet = busy ? 0 : quiet + 1;
			pause();
		}
	}

	/**
	 * Runs steps until the condition holds; fails after ten seconds.
	 */
	public void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			step();
			pause();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * What the screen shows, as text: the title, then each shown text and control.
	 */
	public String describe() {
		Activity activity = controller.get();
		layout();
		StringBuilder out = new StringBuilder("title: ").append(activity.getTitle()).append('\n');
		describe(activity.findViewById(android.R.id.content), out, "");
		return out.toString();
	}

	private static void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			out.append(indent).append(id.isEmpty() ? "text" : id).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView) {
			out.append(indent).append("button ").append(id).append(" (").append(view.getContentDescription()).append(")\n");
		} else if (view instanceof android.widget.SeekBar) {
			android.widget.SeekBar bar = (android.widget.SeekBar) view;
			out.append(indent).append("seekbar ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
		} else if (view instanceof ViewGroup) {
			if (!id.isEmpty()) {
				out.append(indent).append(id).append(":\n");
			}
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, id.isEmpty() ? indent : indent + "  ");
			}
		}
	}

	/**
	 * Lays the window out as the display's next frame would.
	 */
	private View layout() {
		View root = controller.get().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		return root;
	}

	/**
	 * Draws the whole window, action bar included, into a PNG file.
	 */
	public void screenshot(File file) throws IOException {
		View root = layout();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the support library's LocalBroadcastManager: delivers intents to the receivers
 * registered in this process whose filters match, on the main thread.
 */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Replaces the instance, dropping its receivers, when called with another application
		// context; the support library's manager keeps its first instance for the whole process.
		if (instance == null || instance.context != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; --i) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	/**
	 * Queues the intent for the matching receivers; returns false when none matches.
	 */
	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matching = match(intent);
		if (matching.isEmpty()) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver(intent, matching);
			}
		});
		return true;
	}

	private synchronized List<BroadcastReceiver> match(Intent intent) {
		List<BroadcastReceiver> matching = new ArrayList<>();
		for (int i = 0; i < receivers.size(); ++i) {
			if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0
					&& !matching.contains(receivers.get(i))) {
				matching.add(receivers.get(i));
			}
		}
		return matching;
	}

	private void deliver(Intent intent, List<BroadcastReceiver> matching) {
		for (BroadcastReceiver receiver : matching) {
			boolean registered;
			synchronized (this) {
				registered = receivers.contains(receiver);
			}
			// A receiver unregistered after the send gets nothing, as with the real manager.
			if (registered) {
				receiver.onReceive(context, intent);
			}
		}
	}
}

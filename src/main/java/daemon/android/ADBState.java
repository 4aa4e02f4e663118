/*
 * Registry of remote ADB devices keyed by serial, and of the DoubleForwarders bound to them,
 * exposed through IADBState. Devices are created from RemoteDebugSession data and looked up by
 * serial or by qualifier. Removing a device stops and drops its forwarders. Weakly held listeners
 * are notified when a device is added or removed, and when ARDevice calls fireOnChange after a
 * status change. Concurrent collections let lookups iterate while other threads modify them.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;
import com.google.common.annotations.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import altavio.RemoteDebugSession;

public class ADBState implements IADBState {

	/**
	 * Maps device serial to its ARDevice object - built from RemoteDebugSession data
	 */
	private final Map<String, ARDevice> mDevices = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so iteration works on a snapshot and a forwarder equal to one already stored
	 * is not added twice.
	 */
	private final Set<DoubleForwarder> mDoubleForwarders = new CopyOnWriteArraySet<>();

	/**
	 * Weak references, so registering a listener does not keep it reachable.
	 */
	private List<WeakReference<ADBStateChange>> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * Null means each forwarder is stored as created; otherwise its result replaces the forwarder.
	 */
	private Function<DoubleForwarder, DoubleForwarder> doubleForwarderWrapper;


	public ARDevice removeDevice(String serial) {
		ARDevice arDevice = mDevices.remove(serial);
		// An unknown serial returns null without touching forwarders or notifying listeners.
		if (arDevice == null) {
			return null;
		}
		removeAllForwarders(arDevice);
		fireOnChange();
		return arDevice;
	}

	/**
	 * Matches by equals on the local endpoint, while findDoubleForwarder matches through
	 * DoubleForwarder.same.
	 */
	public DoubleForwarder find(DoubleForwarder.EndPoint local) {
		for (DoubleForwarder df : mDoubleForwarders) {
			if (df.getLocalEndPoint().equals(local)) {
				return df;
			}
		}
		return null;
	}

	public void removeAllForwarders(ARDevice device) {
		if (device == null) return;
		String serial = device.getSerialNumber();
		// Each match is stopped as it is found, then all are dropped in one removeAll.
		Collection<DoubleForwarder> toRemove = new HashSet<>();
		for (DoubleForwarder curDF : mDoubleForwarders) {
			if (curDF.getDeviceSerial().equals(serial)) {
				curDF.stop();
				toRemove.add(curDF);
			}
		}
		mDoubleForwarders.removeAll(toRemove);
	}

	@Override
	public Iterable<ARDevice> getDevices() {
		return mDevices.values();
	}

	@Override
	public ARDevice getOneDevice() {
		// ConcurrentHashMap iteration order is not defined, so which device comes back is
		// arbitrary; null when there are none.
		return mDevices.values().stream().findFirst().orElse(null);
	}

	@Override
	public int getDevicesCount() {
		return mDevices.size();
	}

	@Override
	public Iterable<DoubleForwarder> getDoubleForwarders() {
		return mDoubleForwarders;
	}

	@Override
	public DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local) {
		if(local == null) return null;
		for (DoubleForwarder f : mDoubleForwarders) {
			if (f.same(local)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public DoubleForwarder findDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local) {
		if (device == null || local == null) return null;
		for (DoubleForwarder f : mDoubleForwarders) {
			if (f.same(device.getSerialNumber(), local)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public void removeDoubleForwarder(DoubleForwarder forwarder) {
		if(forwarder == null) return;
		forwarder.stop();
		mDoubleForwarders.remove(forwarder);
	}

	@Override
	public void removeAllDoubleForwarders() {
		for (DoubleForwarder f : mDoubleForwarders) {
			f.stop();
		}
		mDoubleForwarders.clear();
	}

	@Override
	public ARDevice getDevice(String identifier) {
		if (identifier == null) {
			return null;
		}

		// First try simple map lookup
		ARDevice d = mDevices.get(identifier);
		if (d != null) {
			return d;
		}

		// Try the slower option, iterating over the devices and
		// by using the additional identifiers (qualifiers)
		for (ARDevice curDevice : mDevices.values()) {
			if (curDevice.hasIdentifier(identifier)) {
				return curDevice;
			}
		}

		return null;
	}

	@Override
	public void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote) {

		DoubleForwarder doubleForwarder = new DoubleForwarder(device, local, remote);

		// The wrapper is applied before start, so the instance that is started is also the one
		// stored and later stopped.
		DoubleForwarder actualDoubleForwarder = (doubleForwarderWrapper==null)
				? doubleForwarder : doubleForwarderWrapper.apply(doubleForwarder);

		// If start throws, the forwarder is never stored.
		actualDoubleForwarder.start();

		mDoubleForwarders.add(actualDoubleForwarder);
	}

	public boolean isEmpty() {
		return mDevices.size() == 0;
	}

	@Override
	public boolean isDeviceOnline(String identifier) {
		// identifier may be either serial, model, name of a device
		ARDevice d = getDevice(identifier);
		return d != null && d.isOnline();
	}

	void fireOnChange() {
		for (WeakReference<ADBStateChange> ref : mListeners) {
			// get() is called once, so a listener collected meanwhile is just skipped.
			ADBStateChange listener = ref.get();
			if (listener != null) listener.onStateChange();
		}
	}
	@Override
	public void addListener(ADBStateChange listener) {
		mListeners.add(new WeakReference<ADBStateChange>(listener));
	}

	@Override
	public void removeListener(ADBStateChange listener) {
		for (WeakReference<ADBStateChange> ref : mListeners) {
			// Compares by identity and removes only the first matching entry.
			if (ref.get() == listener) {
				mListeners.remove(ref);
				break;
			}
		}
	}


	@Override
	public int getOnlineDevicesCount() {
		int i = 0;
		for (ARDevice d : mDevices.values()) {
			if (d.isOnline()) {i++;}
		}
		return i;
	}

	/**
	 * Synchronized, so concurrent calls for one device id create a single ARDevice. An existing
	 * device is returned as is, with no notification and with the new session's data ignored.
	 */
	synchronized public ARDevice addDevice(RemoteDebugSession remoteDebugSession, AgentManagementService service) {
		ARDevice d = mDevices.get(remoteDebugSession.getDeviceId());
		if (d == null) {
			d = new ARDevice(remoteDebugSession, service, this);
			mDevices.put(remoteDebugSession.getDeviceId(), d);
			fireOnChange();
		}
		return d;
	}

	@VisibleForTesting
	void setDoubleForwarderWrapper(Function<DoubleForwarder, DoubleForwarder> doubleForwarderWrapper) {
		this.doubleForwarderWrapper = doubleForwarderWrapper;
	}
}

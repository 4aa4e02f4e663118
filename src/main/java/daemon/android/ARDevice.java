package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.image.agent.InternalException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

/**
 * One remote device known to the state, identified by serial. Equality and hash use only the
 * serial.
 */
public class ARDevice {

	private Logger mLog = LoggerFactory.getLogger(ARDevice.class);

	private final String mSerialNumber;
	private AgentManagementService mService;

	private enum ArStatus {
		ONLINE,
		OFFLINE,
		UNAUTHORIZED
	}

	private enum QUALIFIERS {
		DEVICE    ("device:" , "ro.product.device" ),
		MODEL     ("model:"  , "ro.product.model"  ),
		PRODUCT   ("product:", "ro.product.name"   );

		public final String prefix;
		public final String propName;

		QUALIFIERS(String prefix, String name) {
			this.prefix = prefix;
			this.propName = name;
		}
	}

	private ArStatus mStatus = ArStatus.ONLINE;
	private ADBState mState;
	private final String agentUrl;
	private final int mRemotePort;
	private final boolean secured;
	private Map<String, String> mQualifiers = new HashMap<>();
	private final String token;

	public ARDevice(RemoteDebugSession remoteDebugSession, AgentManagementService service, ADBState adbState) {
		this.mSerialNumber = remoteDebugSession.getDeviceId();
		this.mState = adbState;
		this.agentUrl = remoteDebugSession.getAgentUrl();
		this.secured = remoteDebugSession.isSecured();
		this.mRemotePort = remoteDebugSession.getForwardingPort();
		this.mService = service;
		this.token = remoteDebugSession.getToken();
	}

	public String getAgentUrl() {
		return agentUrl;
	}

	public boolean isSecured() {
		return secured;
	}

	private String getProperty(String propertyName) {
		try {
			final String prop = mService.runAdbShell(
					10000L, new String[]{"-s", getSerialNumber(), "shell", "getprop", propertyName});
			// Spaces become underscores, so a value such as a model name matches the one-word form
			// shown by "adb devices -l".
			return prop.trim().replace(' ', '_');
		} catch (Exception e) {
			mLog.warn("Failed to get property from shell getprop: " + propertyName);
		}
		// Shell failures give an empty value. getQualifier still caches it, so the property is not
		// asked for again.
		return "";
	}

	public boolean sameSerial(@Nonnull ARDevice otherDevice) {
		return sameSerial(otherDevice.getSerialNumber());
	}

	public boolean sameSerial(String otherSerial) {
		return Objects.equals(mSerialNumber, otherSerial);
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return mSerialNumber + " (" + mStatus + ')';
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSerialNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ARDevice))
			return false;

		if (obj == this) {
			return true;
		}

		ARDevice otherDevice = (ARDevice) obj;
		return sameSerial(otherDevice);
	}

	public String getSerialNumber() {
		// Returns "" for a missing serial, while equals and hashCode use the raw value, which may
		// be null.
		return mSerialNumber == null ? "" : mSerialNumber;
	}

	public static String getRemoteAdbVersion(AgentManagementService service) {
		try {
			String version = service.runAdbShell(60000L, new String[]{"version"});
			return version.trim();
		} catch (Exception e) {
			final String msg = "Failed to get adb version from remote host machine";
			throw new InternalException(e, msg, "INTERNAL_ERROR");
		}
	}

	public int getRemoteInnerPort() {
		try {
			return mRemotePort;
		} catch (Exception e) {
			mLog.error("Failed to get remote android port", e);
			return -1;
		}
	}

	public boolean isOnline() {
		return mStatus == ArStatus.ONLINE;
	}

	public boolean isOffline() {
		return mStatus == ArStatus.OFFLINE;
	}

	public boolean isUnauthorized() {
		return mStatus == ArStatus.UNAUTHORIZED;
	}

	private void setStatus(ArStatus newStatus) {
		// Listeners are notified only on a real change. A null status is ignored.
		if (newStatus != null && mStatus != newStatus) {
			mStatus = newStatus;
			mState.fireOnChange();
		}
	}

	public void setOnline() {
		setStatus(ArStatus.ONLINE);
	}

	public void setOffline() {
		setStatus(ArStatus.OFFLINE);
	}

	public void setUnauthorized() {
		setStatus(ArStatus.UNAUTHORIZED);
	}

	/**
	 * One of the 'qualifiers' or additional identifiers of this device
	 * 'qualifiers' are what is on "adb devices -l" list.
	 * @return "device:<qualifier>"
	 */
	public String getDeviceQualifier() {
		return getQualifier(QUALIFIERS.DEVICE);
	}

	/**
	 * One of the 'qualifiers' or additional identifiers of this device
	 * 'qualifiers' are what is on "adb devices -l" list.
	 * @return "model:<qualifier>"
	 */
	public String getModelQualifier() {
		return getQualifier(QUALIFIERS.MODEL);
	}

	/**
	 * One of the 'qualifiers' or additional identifiers of this device
	 * 'qualifiers' are what is on "adb devices -l" list.
	 * @return "product:<qualifier>"
	 */
	public String getProductQualifier() {
		return getQualifier(QUALIFIERS.PRODUCT);
	}

	/**
	 * Offline or unauthorized devices report "" without asking the shell. Values are cached by
	 * property name once read, even if the read failed.
	 */
	private String getQualifier(QUALIFIERS q) {
		if (q == null || !isOnline()) {
			return "";
		}

		if (!mQualifiers.containsKey(q.propName)) {
			String res = getProperty(q.propName);
			// The stored value carries the prefix, so callers must compare against forms like
			// "model:Pixel_5".
			mQualifiers.put(q.propName, q.prefix + res);
		}

		return mQualifiers.get(q.propName);
	}

	/**
	 * @return true if 'identifier' equals one of the qualifiers of this device
	 * shown in the "adb devices -l". <br>
	 * Qualifiers: device, model or name (product).
	 */
	private boolean hasQualifier(String identifier) {
		return getDeviceQualifier ().equals(identifier)  ||
		       getModelQualifier  ().equals(identifier) ||
		       getProductQualifier().equals(identifier);
	}

	/**
	 * @return true if 'identifier' is one of: serial number, device, model, name of this device.
	 */
	public boolean hasIdentifier(String identifier) {
		// The serial is checked first, because the qualifier check can start shell calls.
		return sameSerial(identifier) || hasQualifier(identifier);
	}
}

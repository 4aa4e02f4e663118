/*
 * Runs "adb version" on the given binary and parses its version and revision tokens. It also
 * precomputes the reply bytes for a version query: "OKAY", a four-hex-digit length, then the
 * four-hex-digit version. The constructor loads these eagerly, and each getter reloads them if
 * mFullVersion is null.
 */
package daemon.android;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

/**
 * Loads the local ADB version from the adb binary and provides
 * methods to the rest of the code
 */
class ADBVersion {
	private static final String MY_VERSION_HEX = "0029"; // 41
	private static Logger mLog = LoggerFactory.getLogger(ADBVersion.class);
	private final String mAdbPath;
	private String mVersion;
	private String mRevision;

	private String mFullVersion;
	private byte[] mOfficialHexVersionReply;

	ADBVersion(String adbPath) {
		if(adbPath == null || adbPath.trim().isEmpty()) {
			throw new IllegalArgumentException("parameter=" + adbPath);
		}

		mAdbPath = adbPath;

		initializeVersion();
	}

	String getFullVersion() {
		makeSureInitialized();
		return mFullVersion;
	}

	byte[] getOfficialHexVersionReply() {
		makeSureInitialized();
		return mOfficialHexVersionReply;
	}

	@Override
	public String toString() {
		makeSureInitialized();
		return String.format("version=%s revision=%s", mVersion, mRevision);
	}
	
	private void reset() {
		mFullVersion = null;
		mVersion = null;
		mRevision = null;
	}
	
	static String getHexLen(String text) {
		// Gives the text length in hex, padded to four digits; null counts as 0. For example
		// "0029" has length 4 and gives "0004".
		String hex = Integer.toHexString(text==null ? 0 : text.length());
		return padZeros(hex);
	}
	
	private void makeSureInitialized() {
		if (mFullVersion == null)
			initializeVersion();
	}

	private void initializeVersion() {
		mFullVersion = loadLocalAdbVersion(mAdbPath);

		// The token after lowercase "version" becomes the version, and the token after capitalized
		// "Version" becomes the revision. If no "version" token is found, the split below throws
		// NullPointerException.
		String[] parts = mFullVersion.split("\\s");
		for (int i=0; i<parts.length; ++i) {
			if ("version".equals(parts[i]) && i+1 < parts.length)
				mVersion = parts[i+1].trim();
			if ("Version".equals(parts[i]) && i+1 < parts.length)
				mRevision = parts[i+1].trim();
		}

		String[] versionParts = mVersion.split("\\.");
		// Only the last dotted part counts, parsed as decimal; a non-numeric part throws
		// NumberFormatException.
		int officialVersion = Integer.valueOf(versionParts[versionParts.length-1]);
		String officialHexStr = padZeros(Integer.toHexString(officialVersion));
		// For a last part of 41: hex "29" is padded to "0029" and prefixed with length "0004",
		// giving "OKAY00040029".
		mOfficialHexVersionReply = ("OKAY" + getHexLen(officialHexStr) + officialHexStr).getBytes();
		if (!MY_VERSION_HEX.equals(officialHexStr))
			mLog.warn("ADB version 41 protocol parser was initialized with a different official version: " + officialVersion);
	}

	private String loadLocalAdbVersion(String adbPath) {
		int timeoutSec = 5;
		File adbDirectory = new File(adbPath).getParentFile();
		// Run 'adb version'
		String[] command = new String[]{adbPath, "version"};

		String adbOutput;
		try {
			// The command runs in the binary's parent directory with a 5 second limit. An
			// IOException becomes a RuntimeException carrying its message.
			adbOutput = Utils.getProcessOutput(command, adbDirectory, timeoutSec);
		} catch (IOException e) {
			final String msg = "Failed to get local ADB version - " + e.getMessage();
			throw new RuntimeException(msg);
		}

		return adbOutput.trim();
	}

	private static String padZeros(String hex) {
		// Pads lengths 1 to 4 to four digits; an empty or longer string yields "0000".
		switch (hex.length()) {
		case 1:
			return "000" + hex;
		case 2:
			return "00" + hex;
		case 3:
			return "0" + hex;
		case 4:
			return hex;
		default:
			return "0000";
		}
	}
}

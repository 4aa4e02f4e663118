/*
 * Entry point of a local daemon. It refuses to run beside a local agent, optionally starts the iOS
 * forwarder, then serves local HTTP and HTTPS endpoints and a loopback command socket. The run
 * type from the command line decides whether the forwarder starts; only SERVICE mode starts it.
 * Startup runs in this order: configuration, logging redirection, manifest logging, agent check,
 * forwarder, web servers, and finally the blocking CLI accept loop. That loop signals readiness
 * through the queue passed to runDaemon. Standard output and error are rerouted through the logger
 * so console prints also reach the logs.
 */
package daemon;

import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Configuration;
import utils.RunType;
import utils.Utils;

public class Daemon {

	public static final Logger log = LoggerFactory.getLogger(Daemon.class);
	/**
	 * Port of the loopback-only CLI socket opened in runCliServer.
	 */
	public static final int INTER_PROCESS_PORT = 29185;
	public static final int INTER_PROCESS_PORT_LLDB_PROGRESS = 29189;

	private static final String REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_PASSWORD = "<keystore-password>";
	private static final String REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_FILENAME = "localhost.jks";
	static final String PRODUCT_NAME = "seetest-remote-debugging-daemon";

    private static final String USE_REMOTE_LLDB = "remoteLLDB";
   /**
    * Defaults to SERVICE; only parseRunType changes it.
    */
   private static RunType runType = RunType.SERVICE;

	public static void main(String[] args) {
	  parseRunType(args);
		runDaemon(new LinkedBlockingDeque<>());
	}

  /**
   * Accepts "runtype <mode>" with the keyword in any case, which matches the "RunType process"
   * arguments that DaemonRunner passes. Any mode other than "process" gives SERVICE, and fewer
   * than two arguments leave the default unchanged.
   */
  private static void parseRunType(String[] args) {
    if(args != null && (args.length > 1) && args[0].equalsIgnoreCase("runtype")) {
        switch (args[1].toLowerCase()) {
            case("process") :
                runType = RunType.PROCESS;
                break;
            case("service") :
            default :
                runType = RunType.SERVICE;
        }
    }
  }

  public static boolean useRemoteLLDBProp() {
    boolean useRemoteLLDB = Boolean.parseBoolean(System.getProperty(USE_REMOTE_LLDB));
    if(useRemoteLLDB) {
        log.debug("Using remote lldb, will install client side hook on start rdb");
    }
    return useRemoteLLDB;
  }

  /**
   * Returns 0 only after the CLI loop ends on an IOException, since that loop otherwise never
   * returns. A detected local agent ends the JVM with status 2. A failure of the agent check
   * itself is logged, and startup continues.
   */
  public static int runDaemon(BlockingQueue<Boolean> prepared) {
		Configuration.getInstance().initConfiguration(Daemon.PRODUCT_NAME, true);
		setUpLogging();
		printJarManifest();
		try {
			if (isSomeAgentRunningOnLocalMachine()) {
				log.error("Found an agent running locally, cannot forward");
				System.exit(2);
			}
		} catch (Exception e) {
			log.error("Could not get/parse number of running agents via process execution, assuming none", e);
		}

		try {
            if(runType.equals(RunType.SERVICE)) {
                IosNettyForwarder.getInstance().init();
            } else {
                log.debug("Not running IosNettyForwarder as daemon is running as a process");
            }
		} catch (Exception ex) {
			LoggerFactory.getLogger(Daemon.class).error("Could not init IosForwarderHandler.", ex);
		}
		setupLocalHttpServer(prepared);
		return 0;
	}

	private static void setupLocalHttpServer(BlockingQueue<Boolean> prepared) {
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Loopback host names are accepted whenever the TLS session is valid, so the local HTTPS
		// server's certificate need not match the name. Any other host still goes through the
		// platform's default verifier.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) ->
				(isLoopbackHost(hostname) && session.isValid()) || platformVerifier.verify(hostname, session));
		Utils.loadTrustStoreFromAppProp();
		SimpleHTTPSServer httpServer = new SimpleHTTPSServer();
		// Plain HTTP listens on 29186 and HTTPS on 29187 with the bundled keystore, and the
		// shutdown hook below stops both.
		httpServer.start(false, 29186, null, null);
		final SimpleHTTPSServer httpsServer = new SimpleHTTPSServer();
		httpsServer.start(true, 29187, REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_PASSWORD, REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_FILENAME);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			httpServer.stop();
			httpsServer.stop();
		}));
		// Blocks here in the accept loop for the rest of the daemon's life.
		new Daemon().runCliServer(prepared);
	}

	private static boolean isLoopbackHost(String hostname) {
		return "localhost".equalsIgnoreCase(hostname)
				|| "127.0.0.1".equals(hostname)
				|| "::1".equals(hostname)
				|| "[::1]".equals(hostname);
	}

	private static void setUpLogging() {
		Thread.setDefaultUncaughtExceptionHandler(
				(t, e) -> {
					// ThreadDeath is the normal result of Thread.stop, so it is not logged as an
					// error.
					if (!(e instanceof ThreadDeath)) {
						log.error(String.format("Exception in thread %s", t.getName()), e);
					}
				}
		);

		// Each print(String) on these streams goes to the real stream and is also logged, at error
		// level for stderr and info level for stdout.
		System.setErr(errorStreamLoggingProxy(System.err));
		System.setOut(outputStreamLoggingProxy(System.out));
	}

	private static PrintStream errorStreamLoggingProxy(final PrintStream realPrintStream) {
		return new PrintStream(realPrintStream) {
			@Override
			public void print(final String string) {
				realPrintStream.print(string);
				log.error(string);
			}
		};
	}

	private static PrintStream outputStreamLoggingProxy(final PrintStream realPrintStream) {
		return new PrintStream(realPrintStream) {
			@Override
			public void print(final String string) {
				realPrintStream.print(string);
				log.info(string);
			}
		};
	}

	private static void printJarManifest() {
		//noinspection ErrorNotRethrown
		try {
			URI ourCodeBaseURI = Daemon.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			// When the code runs from a directory or from a non-file URL, no jar exists to read,
			// so these checks return early with a warning.
			if (!ourCodeBaseURI.getScheme().equals("file")) {
				log.warn("We are not running from file. Cannot print jar manifest.");
				return;
			}
			File ourCodeBaseFile = new File(ourCodeBaseURI).getCanonicalFile();
			if (!ourCodeBaseFile.getName().endsWith(".jar")) {
				log.warn("We are not running from jar file. Cannot print jar manifest.");
				return;
			}
			try (JarFile ourJar = new JarFile(ourCodeBaseFile)) {
				Manifest manifest = ourJar.getManifest();
				Attributes attrs = manifest.getMainAttributes();
				log.debug("Printing jar Manifest attributes:");
				for (Object o : attrs.keySet()) {
					Attributes.Name attrName = (Attributes.Name) o;
					String attrValue = attrs.getValue(attrName);
					log.debug(attrName + ": " + attrValue);
				}
			}
		} catch (Exception e) {
			log.warn("Cannot print jar manifest.", e);
		}
	}

	private void runCliServer(final BlockingQueue<Boolean> listening) {
		// getByName(null) yields the loopback address, so only local processes can connect. A
		// backlog of 0 means the implementation's default.
		try (ServerSocket serverSocket = new ServerSocket(INTER_PROCESS_PORT, 0, InetAddress.getByName(null))) {
			// Readiness is signalled once the socket is bound, before the first accept.
			listening.add(true);
			while (true) {
				// Each accepted socket gets its own UserDebugConnection.
				UserDebugConnection connection = new UserDebugConnection(serverSocket.accept());
				log.trace("Daemon's CLI server accepted a connection");
				connection.startRead();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getVersion() {
		String version = Daemon.class.getPackage().getImplementationVersion();
		// The implementation version comes from the jar manifest, so a run from unpacked classes
		// reports "unknown version".
		return (null == version) ? "unknown version" : version;
	}

	/**
	 * Counts matching service or process lines. If the command does not finish within 5 seconds,
	 * reading still happens, and an empty or non-numeric output throws NumberFormatException,
	 * which the caller treats as no agent running. The "[c]" keeps the pattern from matching the
	 * shell that runs pgrep.
	 */
	private static boolean isSomeAgentRunningOnLocalMachine() throws IOException, InterruptedException {
		final String[] cmd = SystemUtils.IS_OS_WINDOWS
			? new String[]{"cmd.exe", "/c", "sc query ecaservice | find \"STATE\" | find /C \"RUNNING\""}
			: new String[]{"/bin/sh", "-c", "pgrep -fn 'moduleName=.*[c]loudagent' | wc -l"};
		Process p = new ProcessBuilder().command(cmd).directory(null).start();
		try (InputStream in = p.getInputStream()) {
			p.waitFor(5, TimeUnit.SECONDS);
			final String result = IOUtils.toString(in);
			return Integer.parseInt(result.trim()) > 0;
		} finally {
			// The child is killed only if it is still alive after the wait and the read.
			if (p.isAlive()) {
				p.destroy();
			}
		}
	}

	static RunType getRunType() {
	    return runType;
  }
}

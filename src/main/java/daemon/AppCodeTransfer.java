/*
 * Packs an app's build products, clang module cache and source tree into temporary zip files,
 * uploads each one to an agent and records the path the agent returns for it. The local build
 * products and module cache directories come from the binary target path through ConfigHook, so
 * that path must contain both the products marker and the derived-data marker. Credentials for
 * each upload come from a CloudServerCom built from the debug session's host, port, access key and
 * security flag. The local-path and agent-path getters return null until uploadFiles has run far
 * enough to set them.
 */
package daemon;

import com.experitest.service.common.ServiceUri;

import daemon.ios.device.RIDDeviceStore;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import altavio.RemoteDebugSession;

import utils.CloudServerCom;

public class AppCodeTransfer {

    private static Logger _log = LoggerFactory.getLogger(RIDDeviceStore.class);

    private final String applicationSrcCode;
    private String localClangModule;
    private String localBuildProducts;
    private final String binaryTarget;
    private String appCodeOnAgent;
    private String moduleIndexOnAgent;
    private String buildProductsOnAgent;
    private final RemoteDebugSession remoteDebugSession;
    private final ServiceUri uri;
    private CloudServerCom cloudServerCom;
    private final String session;

    AppCodeTransfer(String sourceCode, String binaryTarget, RemoteDebugSession remoteDebugSession, String agentUri, String session) {
        this.binaryTarget = binaryTarget;
        this.applicationSrcCode = sourceCode;
        this.remoteDebugSession = remoteDebugSession;
        this.uri = new ServiceUri(agentUri);
        this.session = session;
        this.cloudServerCom = new CloudServerCom(remoteDebugSession.getHost(), remoteDebugSession.getServerPort(), remoteDebugSession.getAccessKey(), remoteDebugSession.isSecured());
    }

    /**
     * Paths are derived one at a time. A binary path that has the products marker but lacks the
     * derived-data marker fails with IllegalStateException only after the build products zip is
     * written. No upload starts until all three zips exist.
     */
    void uploadFiles() throws IOException {
        _log.debug("Zipping build products");
        localBuildProducts = ConfigHook.parseBuildProductsPath(binaryTarget);
        File zippedBuildProducts = File.createTempFile("buildProducts", ".zip");
        // Temp zips are removed when the JVM exits, not when the upload finishes.
        zippedBuildProducts.deleteOnExit();
        ZipUtil.pack(new File(localBuildProducts), zippedBuildProducts);
        _log.debug("Zipping clang modules");
        localClangModule = ConfigHook.parseClangModulesPath(binaryTarget);
        File zippedClangModules = File.createTempFile("clangModules", ".zip");
        zippedClangModules.deleteOnExit();
        ZipUtil.pack(new File(localClangModule), zippedClangModules);
        _log.debug("Zipping app src");
        File zippedAppSource = File.createTempFile("appSrc", ".zip");
        zippedAppSource.deleteOnExit();
        // The source path is made absolute, so a relative path is resolved against the working
        // directory.
        ZipUtil.pack(new File(applicationSrcCode).getAbsoluteFile(), zippedAppSource);

        _log.debug("Uploading files to agent");
        // Uploads run one after another in this order. If one throws, the agent-path fields for it
        // and for the later uploads stay null.
        buildProductsOnAgent = uploadFile(zippedBuildProducts, session);
        appCodeOnAgent = uploadFile(zippedAppSource, session);
        moduleIndexOnAgent = uploadFile( zippedClangModules, session);
    }

    private String uploadFile(File fileToUpload, String session) throws IOException {
        // Each upload builds a new client and looks up credentials for the session's device again.
        UploadFile client = new UploadFile(uri, cloudServerCom.getCredentials(remoteDebugSession.getDeviceId()));
        return client.upload(fileToUpload, true, session);
    }

    public String getLocalClangModules() {
        return localClangModule;
    }

    public String getAppCodeOnAgent() {
        return appCodeOnAgent;
    }

    public String getLocalBuildProducts() {
        return localBuildProducts;
    }

    public String getApplicationSrcCode() {
        return applicationSrcCode;
    }

    public String getModuleIndexOnAgent() {
        return moduleIndexOnAgent;
    }

    public String getBuildProductsOnAgent() {
        return buildProductsOnAgent;
    }
}

// Stand-in replacement for the outside cloud-agent library: written from this project's callers.
package com.experitest.cloudagent.api;

/** The agent's iOS device service, served over Spring's HTTP invoker at &lt;agent url&gt;/remoting/IosServices. */
public interface IosDevicesService {

    void webinspectorClose(String udid);

    void killApplication(String bundleOrProcess, String udid);

    void createWebinspectorConnection(String udid);
}

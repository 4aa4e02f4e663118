// Stand-in replacement for the outside cloud-server library: written from this project's callers.
package com.experitest.cloudserver.api;

import com.experitest.commons.outcome.Value;

import java.util.List;

/** The cloud server's facade, served over Spring's HTTP invoker at /remoting/CloudServerFacade. */
public interface CloudServerFacade {

    /** The reservation token (a bearer token for the agent) of a device reserved by the caller; empty with a message otherwise. */
    Value<String> getReservationAuthToken(String udid);

    /** The projects of the user; password may be the user's access key. */
    List<CloudServerProjectInfo> getUserProjects(String userName, String password);
}

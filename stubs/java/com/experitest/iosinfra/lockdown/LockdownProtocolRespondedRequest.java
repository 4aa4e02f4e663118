// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.lockdown;

/** Lockdown interception is not rebuilt: nothing produces this type. */
public class LockdownProtocolRespondedRequest {
}

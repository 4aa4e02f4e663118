// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.proxy;

/** Lockdown interception is not rebuilt, so there is no state to share. */
public class SharedContext {
}

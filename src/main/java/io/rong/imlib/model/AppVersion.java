/*
 * Immutable pair of a package id and its push version code, which PushContext compares to pick the
 * newest.
 */
package io.rong.imlib.model;

public class AppVersion {

	private final String appId;
	private final int pushVersionCode;

	public AppVersion(String appId, int pushVersionCode) {
		this.appId = appId;
		this.pushVersionCode = pushVersionCode;
	}

	public String getAppId() {
		return appId;
	}

	public int getPushVersionCode() {
		return pushVersionCode;
	}
}

/*
 * Stand-in for the ad service: this build has no ad network. It names the ad slots the screens
 * ask for and serves nothing.
 */
package com.mivorio.dev614087.app1011986;

public final class Advertiser {
	public enum Slot {
		CONTENT
	}
}

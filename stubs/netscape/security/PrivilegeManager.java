/*
 * Stand-in for the Netscape browser plug-in's PrivilegeManager. A plain JVM grants what it asks
 * for, so it does nothing.
 */
package netscape.security;

public final class PrivilegeManager {

	private PrivilegeManager() {
	}

	public static void enablePrivilege(String privilege) {
	}
}

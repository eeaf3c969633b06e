/*
 * Stand-in for the Microsoft Java VM's PolicyEngine. A plain JVM grants what it asks for, so it
 * does nothing.
 */
package com.ms.security;

public final class PolicyEngine {

	private PolicyEngine() {
	}

	public static void assertPermission(PermissionID permission) {
	}
}

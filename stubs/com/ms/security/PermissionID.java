/*
 * Stand-in for the Microsoft Java VM's PermissionID: the permissions the code asks for.
 */
package com.ms.security;

public final class PermissionID {

	public static final PermissionID FILEIO = new PermissionID();
	public static final PermissionID PROPERTY = new PermissionID();
	public static final PermissionID PRINTING = new PermissionID();

	private PermissionID() {
	}
}

/*
 * Splits a Shiro wildcard permission at its first colon into a privilege and a resource. Other
 * permission types yield null.
 */
package com.tibco.ep.security.realm;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;

/**
 * Maps permissions to privileges and resources.
 */
public class RoleManager {

	/**
	 * Fetches the privilege and the resource of a permission.
	 * 
	 * @param permission the permission, must not be null
	 * @return {privilege, resource or null if the permission names none}, or null if the permission
	 *         names no privilege
	 */
	public String[] getPrivilegeForPermission(final Permission permission) {
		// Only wildcard permissions have the colon-separated text form parsed below.
		if (!(permission instanceof WildcardPermission)) {
			return null;
		}

		// The first part is the privilege, the remaining parts name the resource.
		final String text = permission.toString();
		// Only the first colon divides the text. For example, deploy:node1:x gives {deploy,
		// node1:x}, and deploy gives {deploy, null}.
		final int divider = text.indexOf(':');

		if (divider < 0) {
			return new String[] { text, null };
		}

		return new String[] { text.substring(0, divider), text.substring(divider + 1) };
	}
}

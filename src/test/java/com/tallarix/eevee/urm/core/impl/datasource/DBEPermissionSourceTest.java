/*
 * Checks how the permission source, taken from the logged-in admin, reads, caches, writes and
 * removes permissions and reads the server's default policy. Permissions are set up through grant
 * with direct server requests. Roles and users are made through the user source and re-read so
 * that their server IDs are known. In every assertion here, grant maps to property state 3 and
 * deny to 2.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.HostTestBase;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRolePermissionRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleToUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UpdateOgpDeviceRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.impl.Permissions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBEPermissionSourceTest extends HostTestBase {
	private DBEUserSource users;
	private DBEPermissionSource permissions;

	@BeforeEach
	void logInAsAdmin() {
		users = host.getUserSource();
		permissions = (DBEPermissionSource) logIn("admin", ADMIN_PASSWORD).getPermissionSource();
	}

	private DBERole role(String name) {
		// A full reload is needed because the user source keeps roles cached; get() fails the test
		// if no role has that display name.
		users.reload(null, null);
		return (DBERole) Arrays.stream(users.getRoles(null)).filter(r -> r.getDisplayName().equals(name)).findFirst().get();
	}

	private DBERole newRole(String name) throws Exception {
		users.saveRole(new DBERole(name, name, null, null, true, true), null);
		// The role is read back from the reloaded list so that it carries the holder ID the server
		// assigned.
		return role(name);
	}

	/** Sets the role's permission on the device at the path with the server's own calls. */
	private void grant(IRole role, String path, String permission, boolean granted) {
		// Updating the device at a path returns its record, whose id the permission assignment
		// needs.
		IWebServiceResponse<Map<String, Object>> device = service().executeRequest(new UpdateOgpDeviceRequest(path));
		service().executeRequest(new AssignRolePermissionRequest((Integer) device.getPayLoad().get("id"),
				Integer.valueOf(role.getHolderID()), permission, granted ? Permission.GRANT : Permission.DENY));
	}

	private static PermissionProperty only(PermissionProperty[] properties) {
		assertEquals(1, properties.length);
		return properties[0];
	}

	@Test
	void permissionsAreReadForRolesUsersAndTheDefaultUserAndCached() throws Exception {
		DBERole operators = newRole("Operators");
		grant(operators, "studio/router", Permission.READ, true);
		PermissionProperty read = only(permissions.getPermissions(DBEUrmConst.createRoleID(operators.getHolderID()), null));
		// The slash-separated device path comes back as a comma-separated object ID.
		assertEquals("studio,router", read.getObjectID());
		assertEquals("read", read.getPropertyID());
		assertEquals(3, read.getPropertyState());

		users.createUser("olga", "pw", null);
		DBEUser olga = (DBEUser) users.getUser("olga", "pw", null);
		service().executeRequest(new AssignRoleToUserRequest(olga.getHolderID(), operators.getHolderID(), "add"));
		// A user in the role inherits the role's grant when queried under its user holder ID.
		assertEquals(3, only(permissions.getPermissions(DBEUrmConst.createUserID(olga.getHolderID()), null)).getPropertyState());

		grant(role(DBEUrmConst.DEFAULT_ROLE), "studio", Permission.WRITE, false);
		// The default role's deny is read back under the holder ID "@default".
		PermissionProperty write = only(permissions.getPermissions("@default", null));
		assertEquals("write", write.getPropertyID());
		assertEquals(2, write.getPropertyState());

		IPermissions cached = operators.getPermissions();
		assertEquals(1, ((Permissions) cached).getProperties("studio,router").size());
		grant(operators, "studio/router", Permission.REBOOT, true);
		// The role caches its permissions object, so a later grant on the server is not seen: the
		// same object still has one entry.
		assertSame(cached, operators.getPermissions());
		assertEquals(1, ((Permissions) operators.getPermissions()).getProperties("studio,router").size());
	}

	@Test
	void aUserGetsTheFiveAdminEntriesGrantedOnlyForAnAdmin() throws Exception {
		// An admin gets three entries under the holders object and two under the objects object,
		// and all of them are granted.
		Permissions admin = (Permissions) ((DBEUser) users.getUser("admin", ADMIN_PASSWORD, null)).getPermissions();
		List<PermissionProperty> holders = admin.getProperties("userRightsManagement.admin,permholders");
		List<PermissionProperty> objects = admin.getProperties("userRightsManagement.admin,permobj");
		assertEquals(List.of("modifyuser", "modifyrole", "viewuser"), holders.stream().map(PermissionProperty::getPropertyID).toList());
		assertEquals(List.of("modifyobj", "viewobj"), objects.stream().map(PermissionProperty::getPropertyID).toList());
		assertTrue(holders.stream().allMatch(p -> p.getPropertyState() == 3));
		// A user that loads its permissions when its ID is set parses its roles first.
		DBEUser preloaded = new DBEUser(permissions, true);
		IWebServiceResponse<Map<String, Object>> adminPayload = service().executeRequest(new GetUserByIdRequest(Integer.valueOf(users.getUser("admin", ADMIN_PASSWORD, null).getHolderID())));
		preloaded.parsePayload(adminPayload.getPayLoad());
		// Filled from the admin's by-ID payload, the preloaded user ends up with the admin object
		// entries granted, like the admin from login.
		assertTrue(((Permissions) preloaded.getPermissions()).getProperties("userRightsManagement.admin,permobj").stream().allMatch(p -> p.getPropertyState() == 3));

		users.createUser("paul", "pw", null);
		// A non-admin still gets the entries, but the object entries are denied, so the admin
		// rights are present and refused rather than missing.
		Permissions paul = (Permissions) ((DBEUser) users.getUser("paul", "pw", null)).getPermissions();
		assertEquals(3, paul.getProperties("userRightsManagement.admin,permholders").size());
		assertTrue(paul.getProperties("userRightsManagement.admin,permobj").stream().allMatch(p -> p.getPropertyState() == 2));
	}

	@Test
	void aFailedServerReplyGivesNoPermissions() {
		// An unknown role and a holder ID with another prefix both give null, not the empty array
		// seen after a removal below.
		assertNull(permissions.getPermissions("role:999", null));
		assertNull(permissions.getPermissions("group:1", null));
	}

	@Test
	void aPermissionIsGrantedDeniedAndRemovedUnderItsObjectId() throws Exception {
		DBERole editors = newRole("Editors");
		String role = editors.getHolderID();
		String roleHolder = DBEUrmConst.createRoleID(role);
		// The object ID holds a plus sign, which is checked to come back unchanged.
		String objectID = "studio,frame+1";

		// updatePermission takes the bare role ID, while reading uses the prefixed holder ID.
		assertTrue(permissions.updatePermission(role, new CompletePermissionProperty(roleHolder, objectID, "write", "write", 3), null));
		PermissionProperty written = only(permissions.getPermissions(roleHolder, null));
		assertEquals(objectID, written.getObjectID());
		assertEquals(3, written.getPropertyState());

		assertTrue(permissions.updatePermission(role, new CompletePermissionProperty(roleHolder, objectID, "write", "write", 2), null));
		assertEquals(2, only(permissions.getPermissions(roleHolder, null)).getPropertyState());

		assertTrue(permissions.removePermissions(role, objectID, "write", null));
		assertEquals(0, permissions.getPermissions(roleHolder, null).length);
		// An unknown permission name is refused with false.
		assertFalse(permissions.updatePermission(role, new CompletePermissionProperty(roleHolder, objectID, "fly", "fly", 3), null));
	}

	@Test
	void theDefaultPolicyComesFromTheServerAndAdminsAreAlwaysAllowed() throws Exception {
		server.setDefaultPermissionSetting(true);
		// The source keeps the policy it last fetched, so each server change needs this call
		// before isAllowByDefault sees it.
		permissions.getServerDefaultPermission();
		assertTrue(permissions.isAllowByDefault());
		DBERole guests = newRole("Guests");
		assertTrue(permissions.isAllowByDefault(guests));

		server.setDefaultPermissionSetting(false);
		permissions.getServerDefaultPermission();
		assertFalse(permissions.isAllowByDefault(guests));
		// With the policy off, an admin user or the admin's role is still allowed, while a plain
		// user and a plain role are not.
		assertTrue(permissions.isAllowByDefault(users.getUser("admin", ADMIN_PASSWORD, null)));
		users.createUser("quinn", "pw", null);
		assertFalse(permissions.isAllowByDefault(users.getUser("quinn", "pw", null)));
		IRole admins = users.getUser("admin", ADMIN_PASSWORD, null).getRoles()[0];
		assertTrue(permissions.isAllowByDefault(admins));

		server.setDefaultPermissionSetting(true);
		// Once the server is stopped the fetch fails and the policy reads as not allowed, even
		// though the server was last set to allow.
		server.stop();
		permissions.getServerDefaultPermission();
		assertFalse(permissions.isAllowByDefault());
	}
}

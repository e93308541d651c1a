/*
 * Checks what a heartbeat pass does to the active or default user after something changes on the
 * server. A new default policy or a deactivated role reloads the user, and a deleted user or a
 * forgotten session is signed out and logged out. A pass that throws does not stop later passes,
 * and a due key exchange happens for the default user. Each test changes the server directly,
 * through RPMService requests or the server object, then polls with waitForBeat until a pass has
 * acted.
 */
package com.tallarix.eevee.urm.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.datasource.DBEPermissionSource;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRolePermissionRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleToUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.DeleteUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListRolesRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LogoutRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.SaveRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UpdateOgpDeviceRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Each test waits for the heartbeat, which runs every 15 s. */
class HeartbeatTest extends HostTestBase {

	private DefaultPermissionsService permissions() {
		return host.getPermissionsService();
	}

	/** A new user in a new role, made by the admin, logged in and active. */
	private DBEUser logInUserInNewRole() {
		logIn("admin", ADMIN_PASSWORD);
		// The role is made with a direct server request rather than through the user source; the
		// reply payload carries its id, which the assignment below uses.
		IWebServiceResponse<Map<String, Object>> role = service().executeRequest(
				new CreateRoleRequest(new DBERole("Operators", "Operators", null, null, true, true)));
		host.getUserSource().createUser("rita", "pw", null);
		DBEUser user = (DBEUser) host.getUserSource().getUser("rita", "pw", null);
		service().executeRequest(new AssignRoleToUserRequest(user.getHolderID(), role.getPayLoad().get("id").toString(), "add"));
		// The admin is signed out and logged out of the server first, so the new user's login is
		// the one the heartbeat sees as active.
		permissions().signOut(true);
		return logIn("rita", "pw");
	}

	@Test
	void aChangedPolicyReloadsTheActiveUser() throws Exception {
		DBEUser user = logInUserInNewRole();
		DBEPermissionSource source = (DBEPermissionSource) user.getPermissionSource();
		assertFalse(source.isAllowByDefault());
		server.setDefaultPermissionSetting(true);
		// The pass builds a new user object rather than updating the old one, so identity
		// inequality marks the reload; the same permission source object then reports the new
		// policy.
		assertTrue(waitForBeat(() -> permissions().getActiveUser() != user));
		assertTrue(source.isAllowByDefault());
		IUser reloaded = permissions().getActiveUser();
		assertEquals(user, reloaded);
		assertEquals(1, reloaded.getRoles().length);
		assertTrue(service().isLoggedIn());
	}

	@Test
	void aPassThatThrowsLeavesTheHeartbeatBeating() throws Exception {
		DBEUser user = logIn("admin", ADMIN_PASSWORD);
		AtomicBoolean failed = new AtomicBoolean();
		// An active host service without an active source makes the pass throw.
		DefaultPermissionsService sourceless = new DefaultPermissionsService(host.getContext(), null, user.getPermissionSource(), host.getUserSource()) {
			@Override
			public boolean isServiceActive() {
				return true;
			}

			@Override
			public IDataSourceProvider getActiveSource() {
				failed.set(true);
				return null;
			}
		};
		new URMActivator(sourceless).start(host.getContext());
		assertTrue(waitForBeat(failed::get));
		// Starting a URMActivator over the real service again lets the next pass act on it,
		// showing that the beat outlived the failed pass.
		new URMActivator(permissions()).start(host.getContext());
		// The server forgets the session; the next beat's keep-alive fails and signs the user out.
		assertTrue(service().executeRequest(new LogoutRequest()).success());
		assertTrue(waitForBeat(() -> permissions().isDefaultUser() && !service().isLoggedIn()));
	}

	@Test
	void aDeactivatedRoleReloadsTheActiveUser() throws Exception {
		DBEUser user = logInUserInNewRole();
		HashMap<String, Object> props = new HashMap<>();
		props.put("id", user.getRoles()[0].getHolderID());
		props.put("active", false);
		// The role is deactivated on the server only; the assertion below needs the reloaded user
		// to carry the inactive role.
		service().executeRequest(new SaveRoleRequest(props));
		assertTrue(waitForBeat(() -> permissions().getActiveUser() != user));
		assertFalse(((DBERole) permissions().getActiveUser().getRoles()[0]).isActive());
	}

	@Test
	void aUserRemovedOnTheServerIsSignedOutAndLoggedOut() throws Exception {
		DBEUser user = logInUserInNewRole();
		// Deletion happens on the server alone; the pass must notice it and fall back to the
		// default user.
		service().executeRequest(new DeleteUserRequest(user.getHolderID()));
		assertTrue(waitForBeat(() -> permissions().isDefaultUser() && !service().isLoggedIn()));
	}

	@Test
	void forTheDefaultUserTheKeyIsExchangedWhenDueAndAChangedPolicyRefreshesItsPermissions() throws Exception {
		IUser defaultUser = permissions().getDefaultUser();
		IWebServiceResponse<Map<String, Object>> device = service().executeRequest(new UpdateOgpDeviceRequest("studio"));
		IWebServiceResponse<Object[]> roles = service().executeRequest(new ListRolesRequest());
		// The second entry of the role listing is the role whose grant the default user should
		// inherit; the final assertion expects exactly one property on the device path.
		Integer defaultRole = (Integer) ((Map<?, ?>) roles.getPayLoad()[1]).get("id");
		service().executeRequest(new AssignRolePermissionRequest((Integer) device.getPayLoad().get("id"), defaultRole, Permission.READ, Permission.GRANT));
		// A new session id for the active node makes a key exchange due.
		service().setSessionId(NODE, "JSESSIONID=next");
		// Right after the session id changes there is no exchange time, so a non-null time after
		// the beat proves that the exchange ran.
		assertNull(service().getActiveSession().getKeyExchangedTime());
		server.setDefaultPermissionSetting(true);

		assertTrue(waitForBeat(() -> permissions().getDefaultUser() != defaultUser));
		assertTrue(permissions().isDefaultUser());
		Permissions refreshed = (Permissions) ((DBEUser) permissions().getDefaultUser()).getPermissions();
		assertEquals(1, refreshed.getProperties("studio").size());
		assertNotNull(service().getActiveSession().getKeyExchangedTime());
	}
}

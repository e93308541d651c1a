/*
 * Exercises the user source against the server with the admin logged in. It covers login and its
 * failure message, listing users and roles, and creating, editing, removing and re-passwording
 * users. It also covers creating roles, role caching across reloads and parsing holder lists from
 * raw server payloads. Users are found by display name with listed, which searches the array
 * getUsers returns at each call.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.HostTestBase;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RequestProgressMonitor;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleToUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListUsersRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.DefaultLoginResponse;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBEUserSourceTest extends HostTestBase {
	private DBEUserSource users;

	@BeforeEach
	void logInAsAdmin() {
		users = host.getUserSource();
		logIn("admin", ADMIN_PASSWORD);
	}

	private DBEUser listed(String username) {
		// Matches the bare username, or a display name ending in it in parentheses (the form shown
		// once a first or last name is set); null when absent.
		return (DBEUser) Arrays.stream(users.getUsers(null))
				.filter(u -> u.getDisplayName().equals(username) || u.getDisplayName().endsWith("(" + username + ")"))
				.findFirst().orElse(null);
	}

	private DBERole role(String name) {
		return (DBERole) Arrays.stream(users.getRoles(null)).filter(r -> r.getDisplayName().equals(name)).findFirst().orElse(null);
	}

	@Test
	void logInGivesTheUserWithItsRolesAndAdminFromAnAdministrativeRole() {
		IUser user = users.getUser("admin", ADMIN_PASSWORD, null);
		// A successful login also marks the service as logged in on the server.
		assertTrue(service().isLoggedIn());
		assertEquals("admin", user.getDisplayName());
		// The admin's first role is the local administrator role and the admin reports isAdmin,
		// while a user just created does not.
		assertEquals(DBEUrmConst.LOCAL_ADMIN_NAME, user.getRoles()[0].getDisplayName());
		assertTrue(((DBEUser) user).isAdmin());

		users.createUser("carl", "pw", null);
		assertFalse(((DBEUser) users.getUser("carl", "pw", null)).isAdmin());
	}

	@Test
	void aWrongPasswordGivesNoUserAndTheServersMessage() {
		assertNull(users.getUser("admin", "wrong", null));
		// The login response keeps the server's message, which getUser alone does not give.
		DefaultLoginResponse response = (DefaultLoginResponse) users.getLoginResponse("admin", "wrong");
		assertNull(response.getUser());
		assertEquals("The user name or password is incorrect.", response.getResponseMessage());
	}

	@Test
	void usersAreListedWithTheirPropertiesAndDisplayName() {
		users.createUser("alee", "pw", null);
		DBEUser user = listed("alee");
		user.getUserProperties().setFirstName("Ann");
		user.getUserProperties().setLastName("Lee");
		user.getUserProperties().setEmail("ann@example.com");
		assertTrue(users.saveUser(user, null, null));

		DBEUser read = listed("alee");
		// With first and last name set, the display name becomes the first name, the last name and
		// the username in parentheses.
		assertEquals("Ann Lee (alee)", read.getDisplayName());
		assertEquals("ann@example.com", read.getUserProperties().getEmail());
		assertEquals(read.getHolderID(), read.getUserProperties().getUserId().toString());
	}

	@Test
	void usersAreCreatedWithOrWithoutPasswordAndADuplicateIsRefused() {
		assertTrue(users.createUser("dana", "pw", null));
		assertNotNull(users.getUser("dana", "pw", null));
		DBEUser unsaved = new DBEUser(null, false);
		unsaved.setDisplayName("eve");
		// A user with only a display name and no holder ID is created by saveUser, without a
		// password.
		assertTrue(users.saveUser(unsaved, null, null));
		assertNotNull(listed("eve"));

		RequestProgressMonitor monitor = new RequestProgressMonitor();
		// A duplicate name is refused, and the monitor carries a message that names it.
		assertFalse(users.createUser("dana", "other", monitor));
		assertTrue(monitor.getResponseMessage().contains("dana"));
	}

	@Test
	void anEditedUserIsSavedButTheDefaultUserAndAUserWithoutPropertiesAreRefused() {
		users.createUser("fred", "pw", null);
		DBEUser fred = listed("fred");
		fred.getUserProperties().setDepartment("Sports");
		// Setting active to false in the bean is saved and read back as an inactive user.
		fred.getUserProperties().setActive(false);
		assertTrue(users.saveUser(fred, null, null));
		DBEUser read = listed("fred");
		assertEquals("Sports", read.getUserProperties().getDepartment());
		assertFalse(read.isActive());

		// The default user and a user got from login rather than from the list are both refused.
		assertFalse(users.saveUser(host.getPermissionsService().getDefaultUser(), null, null));
		assertFalse(users.saveUser(users.getUser("admin", ADMIN_PASSWORD, null), null, null));
	}

	@Test
	void aRemovedUserIsGone() throws Exception {
		users.createUser("gina", "pw", null);
		assertTrue(users.removeUser(listed("gina").getHolderID(), null));
		assertNull(listed("gina"));
	}

	@Test
	void theNewPasswordLogsInAndTheOldOneNoLonger() {
		IUser admin = users.getUser("admin", ADMIN_PASSWORD, null);
		// The old password must match before the change; afterwards only the new one logs in.
		assertFalse(users.updateUserPassword(admin, "wrong", "new-secret", null));
		assertTrue(users.updateUserPassword(admin, ADMIN_PASSWORD, "new-secret", null));
		assertNull(users.getUser("admin", ADMIN_PASSWORD, null));
		assertNotNull(users.getUser("admin", "new-secret", null));
	}

	@Test
	void rolesLeaveOutTheAdministratorsAndAreCachedUntilAFullReload() {
		IRole[] roles = users.getRoles(null);
		// The administrators' role is left out, so the only listed role is the default role.
		assertArrayEquals(new String[] {DBEUrmConst.DEFAULT_ROLE}, Arrays.stream(roles).map(IRole::getDisplayName).toArray());
		IRole defaultRole = roles[0];
		assertEquals(defaultRole, users.getRole(defaultRole.getHolderID(), null));
		IPermissionHolder holder = users.getPermissionHolder(defaultRole.getHolderID(), null);
		assertEquals(defaultRole, holder);
		// An empty holder ID gives no holder.
		assertNull(users.getPermissionHolder("", null));

		service().executeRequest(new CreateRoleRequest(new DBERole("Operators", "Operators", null, null, true, true)));
		// A role made by a direct server request stays unseen, even after a reload limited to user
		// names; only a full reload with null brings it in.
		assertNull(role("Operators"));
		users.reload(new String[] {"admin"}, null);
		assertNull(role("Operators"));
		users.reload(null, null);
		assertNotNull(role("Operators"));
	}

	@Test
	void aRoleIsCreatedAndADuplicateIsRefusedWithTheMessage() throws Exception {
		assertTrue(users.saveRole(new DBERole("Viewers", "Viewers", null, null, true, true), null));
		users.reload(null, null);
		assertNotNull(role("Viewers"));

		RequestProgressMonitor monitor = new RequestProgressMonitor();
		// A second role with the same name is refused, and the monitor message names it.
		assertFalse(users.saveRole(new DBERole("Viewers", "Viewers", null, null, true, true), monitor));
		assertTrue(monitor.getResponseMessage().contains("Viewers"));
	}

	@Test
	void holderListsGiveARolesUsersAndAUsersRoles() throws Exception {
		DBERole defaultRole = role(DBEUrmConst.DEFAULT_ROLE);
		users.createUser("hans", "pw", null);
		DBEUser hans = listed("hans");
		hans.getUserProperties().setLastName("Holm");
		users.saveUser(hans, null, null);
		service().executeRequest(new AssignRoleToUserRequest(hans.getHolderID(), defaultRole.getHolderID(), "add"));

		// Listing users for the role's ID gives its members, and the role's own parser turns the
		// raw payload into holders.
		ListUsersRequest members = new ListUsersRequest(false, defaultRole.getHolderID());
		IWebServiceResponse<Object[]> listed = service().executeRequest(members);
		IPermissionHolder[] holders = defaultRole.parseHolderList(listed.getPayLoad());
		assertEquals(1, holders.length);
		// With only a last name set, the display name is that name followed by the username in
		// parentheses.
		assertEquals("Holm (hans)", holders[0].getDisplayName());

		IWebServiceResponse<Map<String, Object>> read = service().executeRequest(new GetUserByIdRequest(Integer.valueOf(hans.getHolderID())));
		// The user's roles come from the roles entry of the by-ID payload and parse to an array
		// equal to the one holding the default role.
		IPermissionHolder[] userRoles = hans.parseHolderList((Object[]) read.getPayLoad().get("roles"));
		assertArrayEquals(new IPermissionHolder[] {defaultRole}, userRoles);
		assertEquals(DBEUrmConst.DEFAULT_ROLE, userRoles[0].getDisplayName());
	}
}

/*
 * Checks, with no server running, the local helpers of the permission layer. It covers mapping
 * permission names and states both ways, holder id round trips, turning object ids into escaped
 * paths, parsing locally built error replies, building user display names, and which users and
 * objects the permission source accepts. Each test builds its objects directly and passes null for
 * collaborators.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RequestHelper;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;
import com.tallarix.gear.rice.urm.DeviceWrapperPermissionObject;
import com.tallarix.gear.rice.urm.FrameWrapperPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObject;

import org.junit.jupiter.api.Test;

/** The rules that need no server. */
class ServerlessRulesTest {

	@Test
	void permissionNamesAndStatesMapBothWays() {
		// Each of the six lower-case names must come back unchanged after going to its remote name
		// and back again.
		for (String name : new String[] {"read", "write", "upgrade", "reboot", "datasafe", "change master password"}) {
			assertEquals(name, Permission.remotePermissionToName(Permission.getRemotePermissionName(name)));
		}
		// Name lookup is case-sensitive, so "Read" has no remote name, and an unknown remote name
		// gives null too.
		assertNull(Permission.getRemotePermissionName("Read"));
		assertNull(Permission.remotePermissionToName("Device.Unknown"));
		assertEquals(Permission.GRANT, Permission.getRemotePermissionState(Permission.remotePermissionToState(true)));
		assertEquals(Permission.DENY, Permission.getRemotePermissionState(Permission.remotePermissionToState(false)));
		// The number 1 maps to INHERIT, while true and false, through remotePermissionToState, map
		// back to GRANT and DENY.
		assertEquals(Permission.INHERIT, Permission.getRemotePermissionState(1));
	}

	@Test
	void holderIdsSplitBackIntoTypeAndId() {
		assertArrayEquals(new String[] {"role", "7"}, DBEUrmConst.getHolderInfo(DBEUrmConst.createRoleID("7")));
		assertArrayEquals(new String[] {"user", "12"}, DBEUrmConst.getHolderInfo(DBEUrmConst.createUserID("12")));
	}

	@Test
	void objectIdsBecomeEscapedPaths() {
		DBEPermissionSource source = new DBEPermissionSource(null, null);
		// Commas become slashes, and each of + ; < > " gets a prefix of two backslashes ("\\\\" in
		// Java source is two characters), so "a,b+c" becomes a/b\\+c.
		assertEquals("a/b\\\\+c", source.objectIDToPath("a,b+c"));
		assertEquals("x\\\\;y/\\\\<z\\\\>/\\\\\"q", source.objectIDToPath("x;y,<z>,\"q"));
		// A leading comma gives a leading slash, but a trailing comma leaves no trailing slash,
		// and null gives the empty string.
		assertEquals("/a", source.objectIDToPath(",a"));
		assertEquals("a", source.objectIDToPath("a,"));
		assertEquals("", source.objectIDToPath(null));
	}

	@Test
	void errorStringsGiveMessagesAndResponseCode() {
		// The timeout string parses as a failure with code 408 and one message. The joined text of
		// one message equals that message, and an index past the end gives "" instead of throwing.
		IWebServiceResponse<Object> lost = RequestHelper.parseResults(RequestHelper.getTimeOutResponseString());
		assertFalse(lost.success());
		assertEquals(408, lost.getResponseCode());
		assertEquals(1, lost.getMessageCount());
		assertEquals(lost.getMessageAt(0), lost.getAllMessages());
		assertEquals("", lost.getMessageAt(1));

		IWebServiceResponse<Object> notFound = RequestHelper.parseResults(RequestHelper.getResponseCodeAsJsonString(404));
		assertEquals(404, notFound.getResponseCode());
		assertEquals(0, notFound.getMessageCount());
		assertEquals("", notFound.getAllMessages());

		// Null input still yields an object, a failure with no payload and code 200.
		IWebServiceResponse<Object> none = RequestHelper.parseResults(null);
		assertFalse(none.success());
		assertNull(none.getPayLoad());
		assertEquals(200, none.getResponseCode());
	}

	@Test
	void theDisplayNameLeavesOutNamePartsShorterThanTwoCharacters() {
		DBEUser user = new DBEUser(null, false);
		user.setDisplayName("alee");
		DBEUserPropertiesBean props = new DBEUserPropertiesBean();
		user.setUserProperties(props);
		// A one-character first name is left out, so the set display name alone is shown.
		props.setFirstName("A");
		assertEquals("alee", user.getDisplayName());
		// Once a name part qualifies, the set display name moves into parentheses after it.
		props.setLastName("Lee");
		assertEquals("Lee (alee)", user.getDisplayName());
	}

	@Test
	void onlyTheAdministratorMayAdministerAndOnlyDevicesAndFramesTakePermissions() {
		DBEPermissionSource source = new DBEPermissionSource(null, null);
		// Other application and action pairs give null, not an empty array.
		assertArrayEquals(new String[] {DBEUrmConst.ADMINISTRATOR}, source.getAllowedUsers("userRightsManagement.admin", "modifyuser", null));
		assertNull(source.getAllowedUsers("studio", "read", null));
		assertTrue(source.enablePermissions(new DeviceWrapperPermissionObject()));
		assertTrue(source.enablePermissions(new FrameWrapperPermissionObject()));
		// An object that is neither a device wrapper nor a frame wrapper is refused.
		assertFalse(source.enablePermissions(new IPermissionObject() {
		}));
	}
}

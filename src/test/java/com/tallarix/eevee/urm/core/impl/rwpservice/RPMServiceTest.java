/*
 * Runs RPMService end to end over HTTP against the server, host and node that HostTestBase
 * provides. It covers session cookies and node switching, key exchange and encryption, error
 * replies, and the role, user, device, descriptor, generic and upload requests. Every request goes
 * through call, which passes it to executeRequest on the shared service. The createRole and
 * createUser helpers read the new id back from the payload's "id" entry, so later steps depend on
 * the server answering with it.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.HostTestBase;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.encryption.EncryptionHelper;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleBulkRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleToUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.DeleteRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GenericRPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetOgpDeviceRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetPermissionsRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.KeepAliveRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LoginRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.SaveRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UpdateOgpDeviceRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UploadFileRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.rpm.RPMServer;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.userprofile.IRole;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RPMServiceTest extends HostTestBase {

	/**
	 * T is inferred from the variable the result is assigned to, so each test chooses the payload
	 * type it expects the server to send.
	 */
	private <T> IWebServiceResponse<T> call(RPMRequest request) {
		return service().executeRequest(request);
	}

	private Integer createRole(String name) {
		// The role gets the same string as both of its first two arguments, and the id comes back
		// as an Integer in the reply payload.
		IWebServiceResponse<Map<String, Object>> created = call(new CreateRoleRequest(new DBERole(name, name, null, null, true, true)));
		return (Integer) created.getPayLoad().get("id");
	}

	private Integer createUser(String name) {
		IWebServiceResponse<Map<String, Object>> created = call(new CreateUserRequest(name, "pw"));
		return (Integer) created.getPayLoad().get("id");
	}

	@Test
	void theSessionKeySettingSelectsTheNodeAndTheSessionIdTravelsAsCookie() throws Exception {
		RPMService service = service();
		assertEquals(server.getUrl(), service.getBaseUrl());
		assertTrue(RPMService.isServiceReady());

		// Only the first cookie attribute is kept: "JSESSIONID=one;Path=/" is stored as
		// "JSESSIONID=one" for the node's base URL.
		service.setSessionId(NODE, "JSESSIONID=one;Path=/");
		assertEquals("JSESSIONID=one", service.getSessionIdByBaseUrl(server.getUrl()));
		assertTrue(call(new LoginRequest("admin", ADMIN_PASSWORD)).success());
		assertTrue(call(new KeepAliveRequest()).success());
		// A different cookie is a session that never logged in, so keep-alive fails.
		service.setSessionId(NODE, "JSESSIONID=two");
		assertFalse(call(new KeepAliveRequest()).success());

		RPMServer other = new RPMServer(0, "other");
		try {
			// The second server was started with the admin password "other", so a successful login
			// with it proves that requests now reach that server. The finally block stops it
			// whatever the assertions do.
			service.updateBaseUrlForServer(NODE, other.getUrl());
			assertEquals(other.getUrl(), service.getBaseUrl());
			assertTrue(call(new LoginRequest("admin", "other")).success());
		} finally {
			other.stop();
		}

		// An older service unset after a newer one is bound leaves the newer one's node active.
		DefaultPermissionsService newer = new DefaultPermissionsService(host.getContext(), host.getPermissionsService().getActiveSource(), null, null);
		host.getActivator().setPermissionsService(newer);
		host.getActivator().unsetPermissionsService(host.getPermissionsService());
		assertNotNull(service.getActiveSession());
		// Unsetting the newer service as well leaves no active session.
		host.getActivator().unsetPermissionsService(newer);
		assertNull(service.getActiveSession());
		service.disconnectServer(NODE);
		// Rebinding the original service after the disconnect restores neither the base URL nor
		// readiness.
		host.getActivator().setPermissionsService(host.getPermissionsService());
		assertNull(service.getBaseUrl());
		assertFalse(RPMService.isServiceReady());
	}

	@Test
	void theKeyIsExchangedAndBothDirectionsAreEncrypted() {
		IWebServiceResponse<String> login = call(new LoginRequest("admin", ADMIN_PASSWORD));
		assertTrue(login.success());
		// The server names the user it read from the encrypted payload, in its encrypted reply.
		assertEquals("admin", login.getPayLoad());
		// A successful encrypted login leaves a secret key and an exchange time in the active
		// session.
		assertNotNull(service().getActiveSession().getSecretKey());
		assertNotNull(service().getActiveSession().getKeyExchangedTime());

		// A reply that does not decrypt is a failure.
		HashMap<String, Object> corrupted = new HashMap<>(Map.of("message", "AAAA", "iv", EncryptionHelper.getIVBase64(new byte[16])));
		assertFalse(EncryptionHelper.parseResults(new WebResponse<>(true, corrupted), service().getActiveSession().getSecretKey()).success());
	}

	@Test
	void anErrorReplyGivesItsCodeAndMessages() {
		// No role has the id 999, so the reply is a 404 whose single message names that id.
		IWebServiceResponse<Object> missing = call(new GetRoleRequest(999));
		assertFalse(missing.success());
		assertEquals(404, missing.getResponseCode());
		assertEquals(1, missing.getMessageCount());
		assertTrue(missing.getAllMessages().contains("999"));
	}

	@Test
	void anEncryptedCallAfterAFailedKeyExchangeFailsAndTheExchangeIsRetried() {
		// With "/missing" appended, no path matches an endpoint, so the key exchange gets a 404.
		// The login reports that code and no exchange time is stored.
		service().updateBaseUrlForServer(NODE, server.getUrl() + "/missing");
		IWebServiceResponse<String> login = call(new LoginRequest("admin", ADMIN_PASSWORD));
		assertFalse(login.success());
		assertEquals(404, login.getResponseCode());
		assertNull(service().getActiveSession().getKeyExchangedTime());

		// Once the URL is restored, the next encrypted call exchanges the key again and succeeds.
		service().updateBaseUrlForServer(NODE, server.getUrl());
		assertTrue(call(new LoginRequest("admin", ADMIN_PASSWORD)).success());
	}

	@Test
	void roleCallsReadAndChangeTheServer() {
		Integer roleId = createRole("Operators");
		Integer otherRoleId = createRole("Viewers");
		Integer userId = createUser("ann");
		Integer otherUserId = createUser("bob");

		assertTrue(call(new AssignRoleToUserRequest(userId.toString(), roleId.toString(), "add")).success());
		// The bulk request takes a comma-separated user list, so ann now holds two roles and bob
		// holds one.
		assertTrue(call(new AssignRoleBulkRequest(userId + "," + otherUserId, otherRoleId.toString(), "add")).success());
		assertEquals(2, ((Object[]) userPayload(userId).get("roles")).length);
		assertEquals(1, ((Object[]) userPayload(otherUserId).get("roles")).length);
		assertTrue(call(new AssignRoleToUserRequest(userId.toString(), roleId.toString(), "remove")).success());
		assertEquals(1, ((Object[]) userPayload(userId).get("roles")).length);

		// Only id, name and active are sent, and the reply returns active as the Boolean false.
		HashMap<String, Object> props = new HashMap<>();
		props.put("id", roleId);
		props.put("name", "Operators Night");
		props.put("active", false);
		assertTrue(call(new SaveRoleRequest(props)).success());
		IWebServiceResponse<Map<String, Object>> role = call(new GetRoleRequest(roleId));
		assertEquals("Operators Night", role.getPayLoad().get("name"));
		assertEquals(false, role.getPayLoad().get("active"));

		// Deleting a role also takes it from every user, so bob's role list becomes empty.
		assertTrue(call(new DeleteRoleRequest(otherRoleId)).success());
		assertFalse(call(new GetRoleRequest(otherRoleId)).success());
		assertEquals(0, ((Object[]) userPayload(otherUserId).get("roles")).length);
	}

	private Map<String, Object> userPayload(Integer userId) {
		IWebServiceResponse<Map<String, Object>> user = call(new GetUserByIdRequest(userId));
		return user.getPayLoad();
	}

	@Test
	void deviceDescriptorGenericAndUploadCalls(@TempDir File folder) throws Exception {
		IWebServiceResponse<Map<String, Object>> device = call(new UpdateOgpDeviceRequest("rack/frame 1"));
		IWebServiceResponse<Map<String, Object>> read = call(new GetOgpDeviceRequest(device.getPayLoad().get("id").toString()));
		// The slash in "rack/frame 1" comes back as a backslash in the stored path.
		assertEquals("rack\\frame 1", read.getPayLoad().get("path"));

		IWebServiceResponse<Object[]> descriptors = call(new GetPermissionsRequest());
		assertTrue(Arrays.asList(descriptors.getPayLoad()).contains(Permission.READ));

		Map<String, Object> params = new HashMap<>();
		params.put("filter", "Local");
		// Exactly one role name is expected to contain "Local", and parseRolePayload turns it into
		// an IRole shown as LOCAL_ADMIN_NAME.
		IWebServiceResponse<Object[]> roles = call(new GenericRPMRequest("/common.rwp.users/Role/Object/List.js", params));
		assertEquals(1, roles.getPayLoad().length);
		IRole[] parsed = DBERole.parseRolePayload(null, roles.getPayLoad()).values().toArray(new IRole[0]);
		assertEquals(DBEUrmConst.LOCAL_ADMIN_NAME, parsed[0].getDisplayName());

		File grid = new File(folder, "grid.xml");
		// The CRLF and the two-byte UTF-8 é make 17 bytes, so a matching size shows that no
		// line-ending or charset change happened on the way.
		byte[] content = "<grid>\r\n\u00e9</grid>".getBytes("UTF-8");
		Files.write(grid.toPath(), content);
		IWebServiceResponse<Map<String, Object>> upload = call(new UploadFileRequest(grid));
		assertTrue(upload.success());
		assertEquals("grid.xml", upload.getPayLoad().get("name"));
		assertEquals(content.length, upload.getPayLoad().get("size"));
	}
}

package com.tallarix.rpm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.encryption.KeyExchangeConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the RPM web server: a small in-memory server with the users, roles, devices and
 * role permissions that the plug-in's requests read and change. It speaks the wire format the
 * plug-in reads ({"status":"success","object":...} or {"status":"error","responseCode":N,
 * "messages":[...]}), agrees keys by Diffie-Hellman with the group of KeyExchangeConstants and
 * answers encrypted requests ("Encryption: true") encrypted with AES/CBC. Logins belong to the
 * caller's Cookie header. It binds to 127.0.0.1 only.
 */
public class RPMServer {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String ESCAPE = Pattern.quote("\\\\");

	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, byte[]> keys = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Role> roles = new LinkedHashMap<>();
	private final Map<Integer, String> devices = new LinkedHashMap<>();
	/** role id -> device id -> permission name -> granted */
	private final Map<Integer, Map<Integer, Map<String, Boolean>>> permissions = new HashMap<>();
	private final Set<String> permissionNames = new TreeSet<>(List.of(Permission.READ, Permission.WRITE,
			Permission.UPGRADE, Permission.REBOOT, Permission.DATASAFE, Permission.MASTER_PASSWORD));
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private boolean defaultPermissionSetting = false;
	private int nextId = 1;

	/** Starts the server on 127.0.0.1 and the given port (0 for any free one) with the seed data. */
	public RPMServer(int port, String adminPassword) throws IOException {
		Role admins = addRole(DBEUrmConst.LOCAL_ADMIN_NAME);
		admins.administrative = true;
		addRole(DBEUrmConst.DEFAULT_ROLE);
		User admin = addUser("admin", adminPassword);
		admin.roles.add(admins.id);
		registerEndpoints();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		RPMServer server = new RPMServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("RPM stand-in listening on " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The server's default permission policy, as an administrator would set it. */
	public synchronized void setDefaultPermissionSetting(boolean allow) {
		defaultPermissionSetting = allow;
	}

	private interface Endpoint {
		Object call(Map<String, String> params, String session) throws Exception;
	}

	private static class RPMError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		RPMError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class User {
		int id;
		boolean active = true;
		String username, password, domain, firstName, lastName, title, email, phone, mobile, department;
		final Set<Integer> roles = new LinkedHashSet<>();

		Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", id);
			map.put("username", username);
			map.put("active", active);
			map.put("domain", domain);
			map.put("firstName", firstName);
			map.put("lastName", lastName);
			map.put("title", title);
			map.put("email", email);
			map.put("phone", phone);
			map.put("mobile", mobile);
			map.put("department", department);
			return map;
		}
	}

	private static class Role {
		int id;
		String name, domain;
		boolean active = true, administrative, remotelyAssignable;

		Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", id);
			map.put("name", name);
			map.put("active", active);
			map.put("administrative", administrative);
			map.put("domain", domain);
			map.put("remotelyAssignable", remotelyAssignable);
			return map;
		}

		String state() {
			return id + ":" + active + ":" + administrative;
		}
	}

	private void registerEndpoints() {
		endpoints.put("/common.rwp/KeyExchange/KeyExchange.js", (p, s) -> exchangeKeys(p.get("guid"), p.get("publicKey")));
		endpoints.put("/common.rwp.users/User/Authentication/Login.js", this::login);
		endpoints.put("/common.rwp.users/User/Authentication/Logout.js", (p, s) -> sessions.remove(s) != null);
		endpoints.put("/common.rwp.users/User/Authentication/User.js", (p, s) -> userNamed(p.get("username")).toMap());
		endpoints.put("/common.rwp.users/User/Object/Get.js", (p, s) -> userWithRoles(user(p.get("id"))));
		endpoints.put("/common.rwp.users/User/Object/List.js", this::listUsers);
		endpoints.put("/common.rwp.users/User/Object/Create.js", this::createUser);
		endpoints.put("/common.rwp.users/User/Object/Save.js", this::saveUser);
		endpoints.put("/common.rwp.users/User/Object/Delete.js", (p, s) -> users.remove(user(p.get("id")).id).toMap());
		endpoints.put("/common.rwp.users/User/Object/ChangePassword.js", this::changePassword);
		endpoints.put("/common.rwp.users/User/Object/Assign.js", (p, s) -> assignRoles(p.get("id"), p.get("role"), p.get("operation")));
		endpoints.put("/rpm.accesscontrol/UserAssignObject/Assign.js", (p, s) -> assignRoles(p.get("userIds"), p.get("roleIds"), p.get("operation")));
		endpoints.put("/common.rwp.users/Role/Object/List.js", this::listRoles);
		endpoints.put("/common.rwp.users/Role/Object/Get.js", (p, s) -> role(p.get("id")).toMap());
		endpoints.put("/common.rwp.users/Role/Object/Create.js", this::createRole);
		endpoints.put("/common.rwp.users/Role/Object/Save.js", this::saveRole);
		endpoints.put("/common.rwp.users/Role/Object/Delete.js", this::deleteRole);
		endpoints.put("/common.rwp.users/Role/Object/Assign.js", this::assignPermission);
		endpoints.put("/rpm.accesscontrol/OgpDeviceObject/Create.js", this::createDevice);
		endpoints.put("/rpm.accesscontrol/OgpDeviceObject/Get.js", (p, s) -> deviceMap(device(p.get("scope"))));
		endpoints.put("/rpm.accesscontrol/RolePermissionsObject/Get.js", (p, s) -> rolePermissions(List.of(role(p.get("roleId")).id)));
		endpoints.put("/rpm.accesscontrol/UserPermissionsObject/Get.js", (p, s) -> rolePermissions(user(p.get("userId")).roles));
		endpoints.put("/rpm.accesscontrol/DefaultRolePermissionsObject/Get.js", (p, s) -> rolePermissions(List.of(roleNamed(DBEUrmConst.DEFAULT_ROLE).id)));
		endpoints.put("/rpm.accesscontrol/Configuration/GetSettings.js", (p, s) -> Map.of("defaultPermissionSetting", defaultPermissionSetting));
		endpoints.put("/rpm.accesscontrol/VerifyUserPermissionsObject/Get.js", this::verifyUser);
		endpoints.put("/common.rwp/KeepAlive/Object/KeepAlive.js", this::keepAlive);
		endpoints.put("/common.rwp.users/PermissionDescriptor/Object/List.js", (p, s) -> permissionNames);
		endpoints.put("/rpm.custompanel/CustomPanelFile/Upload/UploadFile.js", this::storeFile);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath());
		if (endpoint == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String session = cookie == null ? "" : cookie;
		boolean encrypted = "true".equals(exchange.getRequestHeaders().getFirst("Encryption"));
		Map<String, Object> reply = new LinkedHashMap<>();
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params;
			byte[] key = null;
			if (encrypted) {
				Map<?, ?> envelope = JSON.readValue(body, Map.class);
				key = keys.get(String.valueOf(envelope.get("guid")));
				if (key == null) {
					throw new RPMError(403, "No key has been exchanged for this client.");
				}
				params = JSON.readValue(aes(Cipher.DECRYPT_MODE, key, decode(envelope.get("iv")), decode(envelope.get("message"))), Map.class);
			} else if (contentType.startsWith("multipart/form-data")) {
				params = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
			} else {
				params = parseForm(new String(body, StandardCharsets.UTF_8));
			}
			Object result = endpoint.call(params, session);
			if (encrypted) {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				byte[] message = aes(Cipher.ENCRYPT_MODE, key, iv, JSON.writeValueAsBytes(result));
				result = Map.of("message", Base64.getEncoder().encodeToString(message), "iv", Base64.getEncoder().encodeToString(iv));
			}
			reply.put("status", "success");
			reply.put("object", result);
		} catch (Exception e) {
			RPMError error = e instanceof RPMError ? (RPMError) e : new RPMError(400, "The request could not be read: " + e);
			reply.put("status", "error");
			reply.put("responseCode", error.code);
			reply.put("messages", List.of(error.getMessage()));
		}
		byte[] bytes = JSON.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] decode(Object base64) {
		return Base64.getDecoder().decode(String.valueOf(base64));
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(input);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Text parts become params; a file part is stored under its file name, which becomes the param. */
	private Map<String, String> parseMultipart(byte[] body, String boundary) {
		Map<String, String> params = new HashMap<>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				files.put(fileName, content);
				params.put(name, fileName);
			} else {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private String exchangeKeys(String guid, String clientKey) throws Exception {
		BigInteger p = KeyExchangeConstants.p2048;
		BigInteger g = KeyExchangeConstants.g2048;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		generator.initialize(new DHParameterSpec(p, g));
		KeyPair pair = generator.generateKeyPair();
		KeyAgreement agreement = KeyAgreement.getInstance("DH");
		agreement.init(pair.getPrivate());
		agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(decode(clientKey)), p, g)), true);
		keys.put(guid, Arrays.copyOf(agreement.generateSecret(), 16));
		return Base64.getEncoder().encodeToString(((DHPublicKey) pair.getPublic()).getY().toByteArray());
	}

	private String login(Map<String, String> p, String session) throws RPMError {
		User user = findUser(p.get("username"));
		if (user == null || !user.active || user.password == null || !user.password.equals(p.get("password"))) {
			throw new RPMError(401, "The user name or password is incorrect.");
		}
		sessions.put(session, user.id);
		return user.username;
	}

	private User loggedInUser(String session) throws RPMError {
		Integer id = sessions.get(session);
		if (id == null || !users.containsKey(id)) {
			throw new RPMError(401, "The session is not logged in.");
		}
		return users.get(id);
	}

	/** Succeeds while the session is logged in, even when its user has been removed since. */
	private Object keepAlive(Map<String, String> p, String session) throws RPMError {
		if (!sessions.containsKey(session)) {
			throw new RPMError(401, "The session is not logged in.");
		}
		return Boolean.parseBoolean(p.get("userActive"));
	}

	private User addUser(String username, String password) {
		User user = new User();
		user.id = nextId++;
		user.username = username;
		user.password = password;
		users.put(user.id, user);
		return user;
	}

	private Role addRole(String name) {
		Role role = new Role();
		role.id = nextId++;
		role.name = name;
		roles.put(role.id, role);
		permissions.put(role.id, new LinkedHashMap<>());
		return role;
	}

	private User findUser(String username) {
		return users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
	}

	private User userNamed(String username) throws RPMError {
		User user = findUser(username);
		if (user == null) {
			throw new RPMError(404, "There is no user named " + username + ".");
		}
		return user;
	}

	private User user(String id) throws RPMError {
		User user = users.get(Integer.valueOf(id));
		if (user == null) {
			throw new RPMError(404, "There is no user with the id " + id + ".");
		}
		return user;
	}

	private Role role(String id) throws RPMError {
		Role role = roles.get(Integer.valueOf(id));
		if (role == null) {
			throw new RPMError(404, "There is no role with the id " + id + ".");
		}
		return role;
	}

	private Role roleNamed(String name) {
		return roles.values().stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
	}

	private int device(String id) throws RPMError {
		int key = Integer.parseInt(id);
		if (!devices.containsKey(key)) {
			throw new RPMError(404, "There is no device with the id " + id + ".");
		}
		return key;
	}

	private Map<String, Object> deviceMap(int id) {
		return Map.of("id", id, "path", devices.get(id));
	}

	private Map<String, Object> userWithRoles(User user) {
		Map<String, Object> map = user.toMap();
		map.put("roles", user.roles.stream().map(id -> roles.get(id).toMap()).toArray());
		return map;
	}

	/** Filters by name and by role; showSystemUsers changes nothing, as the stand-in has no system users. */
	private Object listUsers(Map<String, String> p, String session) {
		String filter = p.get("filter");
		Set<String> included = p.containsKey("includedRoles") ? Set.of(p.get("includedRoles").split(",")) : null;
		return users.values().stream()
				.filter(u -> filter == null || u.username.contains(filter))
				.filter(u -> included == null || u.roles.stream().anyMatch(id -> included.contains(String.valueOf(id))))
				.map(User::toMap).toArray();
	}

	private Object createUser(Map<String, String> p, String session) throws RPMError {
		String username = p.get("username");
		if (username == null || username.isEmpty() || findUser(username) != null) {
			throw new RPMError(409, "The user name " + username + " is taken or empty.");
		}
		return addUser(username, p.get("password")).toMap();
	}

	private Object saveUser(Map<String, String> p, String session) throws RPMError {
		User user = user(p.get("id"));
		String username = p.getOrDefault("username", user.username);
		if (!username.equals(user.username) && findUser(username) != null) {
			throw new RPMError(409, "The user name " + username + " is taken.");
		}
		user.username = username;
		user.active = Boolean.parseBoolean(p.get("active"));
		user.password = p.getOrDefault("password", user.password);
		user.domain = p.getOrDefault("domain", user.domain);
		user.firstName = p.getOrDefault("firstName", user.firstName);
		user.lastName = p.getOrDefault("lastName", user.lastName);
		user.title = p.getOrDefault("title", user.title);
		user.email = p.getOrDefault("email", user.email);
		user.phone = p.getOrDefault("phone", user.phone);
		user.mobile = p.getOrDefault("mobile", user.mobile);
		user.department = p.getOrDefault("department", user.department);
		return user.toMap();
	}

	private Object changePassword(Map<String, String> p, String session) throws RPMError {
		User user = loggedInUser(session);
		if (!String.valueOf(user.password).equals(p.get("oldPassword"))) {
			throw new RPMError(401, "The old password is incorrect.");
		}
		String password = p.get("newPassword");
		if (password == null || !password.equals(p.get("verifyPassword"))) {
			throw new RPMError(400, "The new password and its verification differ.");
		}
		user.password = password;
		return true;
	}

	/** Adds ("add") or takes ("remove") each of the roles to or from each of the users. */
	private Object assignRoles(String userIds, String roleIds, String operation) throws RPMError {
		List<Object> changed = new ArrayList<>();
		for (String userId : userIds.split(",")) {
			User user = user(userId);
			for (String roleId : roleIds.split(",")) {
				int id = role(roleId).id;
				if ("add".equals(operation)) {
					user.roles.add(id);
				} else if ("remove".equals(operation)) {
					user.roles.remove(id);
				} else {
					throw new RPMError(400, "Unknown operation " + operation + ".");
				}
			}
			changed.add(userWithRoles(user));
		}
		return changed;
	}

	private Object listRoles(Map<String, String> p, String session) {
		String filter = p.get("filter");
		return roles.values().stream().filter(r -> filter == null || r.name.contains(filter)).map(Role::toMap).toArray();
	}

	private Object createRole(Map<String, String> p, String session) throws RPMError {
		String name = p.get("name");
		if (name == null || name.isEmpty() || roleNamed(name) != null) {
			throw new RPMError(409, "The role name " + name + " is taken or empty.");
		}
		return addRole(name).toMap();
	}

	private Object saveRole(Map<String, String> p, String session) throws RPMError {
		Role role = role(p.get("id"));
		role.name = p.getOrDefault("name", role.name);
		role.domain = p.getOrDefault("domain", role.domain);
		role.active = Boolean.parseBoolean(p.getOrDefault("active", String.valueOf(role.active)));
		role.administrative = Boolean.parseBoolean(p.getOrDefault("administrative", String.valueOf(role.administrative)));
		role.remotelyAssignable = Boolean.parseBoolean(p.getOrDefault("remotelyAssignable", String.valueOf(role.remotelyAssignable)));
		return role.toMap();
	}

	private Object deleteRole(Map<String, String> p, String session) throws RPMError {
		Role role = role(p.get("id"));
		roles.remove(role.id);
		permissions.remove(role.id);
		users.values().forEach(u -> u.roles.remove(role.id));
		return role.toMap();
	}

	/** grant and deny set the role's permission on the device (the scope); inherit removes it. */
	private Object assignPermission(Map<String, String> p, String session) throws RPMError {
		Role role = role(p.get("id"));
		int scope = device(p.get("scope"));
		String permission = p.get("permission");
		if (!permissionNames.contains(permission)) {
			throw new RPMError(400, "Unknown permission " + permission + ".");
		}
		Map<String, Boolean> onDevice = permissions.get(role.id).computeIfAbsent(scope, id -> new LinkedHashMap<>());
		switch (String.valueOf(p.get("operation"))) {
		case Permission.GRANT:
			onDevice.put(permission, true);
			break;
		case Permission.DENY:
			onDevice.put(permission, false);
			break;
		case Permission.INHERIT:
			onDevice.remove(permission);
			break;
		default:
			throw new RPMError(400, "Unknown operation " + p.get("operation") + ".");
		}
		return rolePermissions(List.of(role.id));
	}

	/** Undoes the client's escaping of \ + ; " < > and stores the path with \ between its parts. */
	private Object createDevice(Map<String, String> p, String session) {
		String path = p.get("path").replaceAll(ESCAPE + "(" + ESCAPE + "|[+;\"<>])", "$1").replace('/', '\\');
		int id = devices.entrySet().stream().filter(e -> e.getValue().equals(path)).map(Map.Entry::getKey)
				.findFirst().orElse(nextId);
		if (id == nextId) {
			devices.put(nextId++, path);
		}
		return deviceMap(id);
	}

	private List<Object> rolePermissions(Iterable<Integer> roleIds) {
		List<Object> list = new ArrayList<>();
		for (Integer roleId : roleIds) {
			permissions.get(roleId).forEach((device, onDevice) -> onDevice.forEach((name, granted) -> list.add(
					Map.of("path", devices.get(device), "permission", Map.of("permission", name, "authorized", granted)))));
		}
		return list;
	}

	/** Tells whether the user still exists, the policy, and whether the roles sent differ from the user's. */
	private Object verifyUser(Map<String, String> p, String session) {
		User user = p.containsKey("userId") ? users.get(Integer.valueOf(p.get("userId"))) : null;
		boolean defaultUser = Boolean.parseBoolean(p.get("isDefaultUser"));
		Set<String> sent = new LinkedHashSet<>();
		String[] ids = p.get("roleIds").split(",");
		String[] active = p.get("roleActive").split(",");
		String[] admin = p.get("roleAdmin").split(",");
		for (int i = 0; i < ids.length; i++) {
			if (!ids[i].isEmpty()) {
				sent.add(ids[i] + ":" + active[i] + ":" + admin[i]);
			}
		}
		Set<String> held = new LinkedHashSet<>();
		if (user != null) {
			user.roles.forEach(id -> held.add(roles.get(id).state()));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("userExists", defaultUser || user != null);
		result.put("defaultPermissionSetting", defaultPermissionSetting);
		result.put("rolesChanged", user != null && !sent.equals(held));
		return result;
	}

	private Object storeFile(Map<String, String> p, String session) throws RPMError {
		String name = p.get("gridFile");
		if (name == null) {
			throw new RPMError(400, "No gridFile was sent.");
		}
		return Map.of("name", name, "size", files.get(name).length);
	}
}

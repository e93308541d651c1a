package com.tallarix.eevee.urm.core.impl;

import com.tallarix.eevee.urm.core.impl.example.HostExample;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.rpm.RPMServer;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets an RPM stand-in on a free port and the plug-in wired to it as the example wires the host. */
public abstract class HostTestBase {
	protected static final String NODE = "node-1";
	protected static final String ADMIN_PASSWORD = "secret";
	protected RPMServer server;
	protected HostExample host;

	@BeforeEach
	void startHost() throws Exception {
		server = new RPMServer(0, ADMIN_PASSWORD);
		host = new HostExample(server.getUrl(), NODE);
	}

	@AfterEach
	void stopHost() throws Exception {
		host.stop();
		server.stop();
	}

	protected RPMService service() {
		return RPMService.getWebService();
	}

	/** Logs in as the host does and makes the user the active one. */
	protected DBEUser logIn(String username, String password) {
		DBEUser user = (DBEUser) host.getUserSource().getUser(username, password, null);
		host.getPermissionsService().setActiveUser(user);
		return user;
	}

	/** Waits up to a heartbeat and a little more (the heartbeat runs every 15 s) for the condition. */
	protected static boolean waitForBeat(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}

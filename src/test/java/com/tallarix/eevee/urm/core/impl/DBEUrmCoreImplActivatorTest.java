/*
 * Drives the plug-in activator through stop and start inside the host the base class builds. It
 * checks the activator's OSGi registrations and that a restart yields a new RPMService, which must
 * be connected and wired again. It also checks that the restarted heartbeat signs out a user whose
 * server session has ended. The second test checks which changes of the active user log the
 * service out of the server.
 */
package com.tallarix.eevee.urm.core.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.KeepAliveRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LogoutRequest;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class DBEUrmCoreImplActivatorTest extends HostTestBase {

	@Test
	void startRegistersStopUnregistersAndARestartedBundleBeatsAgain() throws Exception {
		BundleContext context = host.getContext();
		DBEUrmCoreImplActivator activator = host.getActivator();
		RPMService first = RPMService.getWebService();
		// Both the user-listener and the consumer registrations resolve to the activator object
		// itself.
		assertSame(activator, context.getService(context.getServiceReference(IUserListener.class)));
		assertSame(activator, context.getService(context.getServiceReference(IPermissionsServiceConsumer.class)));

		// With no active user until the login below, the restarted heartbeat can't exchange keys
		// while the login does.
		host.getPermissionsService().setActiveUser(null);
		activator.stop(context);
		// Stop withdraws every registration, including the RPMService under its class name.
		assertNull(context.getServiceReference(RPMService.class.getName()));
		assertNull(context.getServiceReference(IUserListener.class));
		assertNull(context.getServiceReference(IPermissionsServiceConsumer.class));

		activator.start(context);
		// Start makes a fresh RPMService singleton, so the test calls service() each time instead
		// of reusing first.
		assertNotSame(first, service());
		assertSame(activator, context.getService(context.getServiceReference(IUserListener.class)));
		// Connecting the fresh service and handing the activator the permissions service again
		// come before the login that the heartbeat then watches.
		service().connectServer(NODE, server.getUrl());
		DefaultPermissionsService permissions = host.getPermissionsService();
		activator.setPermissionsService(permissions);
		logIn("admin", ADMIN_PASSWORD);
		// The server forgets the session; the next beat's keep-alive fails and signs the user out.
		assertTrue(service().executeRequest(new LogoutRequest()).success());
		assertTrue(waitForBeat(() -> permissions.isDefaultUser() && !service().isLoggedIn()));
	}

	@Test
	void leavingALoggedInUserLogsOutButTheFirstAndTheDefaultUserDoNot() {
		DefaultPermissionsService permissions = host.getPermissionsService();
		logIn("admin", ADMIN_PASSWORD);
		assertTrue(service().isLoggedIn());
		assertTrue(service().executeRequest(new KeepAliveRequest()).success());

		// Signing out a logged-in user with logout ends its server session, so a keep-alive now
		// fails.
		permissions.signOut(true);
		assertFalse(service().isLoggedIn());
		assertFalse(service().executeRequest(new KeepAliveRequest()).success());

		// The logout call alone clears the flag: a user set over the default user keeps it.
		logIn("admin", ADMIN_PASSWORD);
		permissions.setActiveUser(permissions.getDefaultUser());
		permissions.setActiveUser(host.getUserSource().getUser("admin", ADMIN_PASSWORD, null));
		assertTrue(service().isLoggedIn());
	}
}

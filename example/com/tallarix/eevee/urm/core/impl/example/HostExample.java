package com.tallarix.eevee.urm.core.impl.example;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.DBEUrmCoreImplActivator;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.datasource.DBECustomDataSource;
import com.tallarix.eevee.urm.core.impl.datasource.DBEUserSource;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.DefaultLoginResponse;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.rice.internal.URMActivator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The start: plays the host application's part for the plug-in. It starts an Equinox framework and
 * the plug-in's activator in it, connects the RPMService to one RPM server, makes the data sources
 * with DBECustomDataSource and activates the host's permissions service over them.
 * <p>
 * Run with the server URL, a user name and a password: it logs in, makes the user active and prints
 * the user, its roles and the users and roles the sources list.
 */
public class HostExample {
	private final Path storage = Files.createTempDirectory("equinox");
	private final Framework framework;
	private final BundleContext context;
	private final DBEUrmCoreImplActivator activator = new DBEUrmCoreImplActivator();
	private final URMActivator urmActivator;
	private final DefaultPermissionsService permissionsService;

	public HostExample(String serverUrl, String nodeId) throws Exception {
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		context = framework.getBundleContext();
		activator.start(context);
		RPMService.getWebService().connectServer(nodeId, serverUrl);

		CSDataSourceProvider source = new CSDataSourceProvider(serverUrl,
				new ConnectionSettings(Map.of(DBEUrmConst.SESSION_KEY, nodeId)));
		DBECustomDataSource dataSource = new DBECustomDataSource();
		IPermissionSource permSource = dataSource.createPermSource();
		permissionsService = new DefaultPermissionsService(context, source, permSource, dataSource.createUserSource(permSource));
		urmActivator = new URMActivator(permissionsService);
		urmActivator.start(context);
		permissionsService.activate();
	}

	public BundleContext getContext() {
		return context;
	}

	public DBEUrmCoreImplActivator getActivator() {
		return activator;
	}

	public DefaultPermissionsService getPermissionsService() {
		return permissionsService;
	}

	public DBEUserSource getUserSource() {
		return (DBEUserSource) permissionsService.getUserSource();
	}

	/** Stops the plug-in and the framework, and removes the framework's storage. */
	public void stop() throws Exception {
		urmActivator.stop(context);
		activator.stop(context);
		framework.stop();
		framework.waitForStop(10000);
		try (var files = Files.walk(storage)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	public static void main(String[] args) throws Exception {
		HostExample host = new HostExample(args[0], "rpm-node");
		try {
			DefaultLoginResponse login = (DefaultLoginResponse) host.getUserSource().getLoginResponse(args[1], args[2]);
			IUser user = login.getUser();
			if (user == null) {
				System.out.println("Login failed: " + login.getResponseMessage());
				return;
			}
			host.permissionsService.setActiveUser(user);
			System.out.println("Logged in: " + user.getDisplayName() + " (holder " + user.getHolderID() + ")");
			for (IRole role : user.getRoles()) {
				System.out.println("  role: " + role);
			}
			System.out.println("Users:");
			for (IUser each : host.getUserSource().getUsers(null)) {
				System.out.println("  " + each.getDisplayName());
			}
			System.out.println("Roles:");
			for (IRole role : host.getUserSource().getRoles(null)) {
				System.out.println("  " + role);
			}
		} finally {
			host.stop();
		}
	}
}

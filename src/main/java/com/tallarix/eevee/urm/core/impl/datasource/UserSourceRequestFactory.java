/*
 * Implements DBEUserSource's request factory, building one RPM request object per user or role
 * operation from the given arguments. Most methods forward their arguments unchanged to the
 * matching request constructor. Only user creation makes a choice, using a different constructor
 * when no password is given.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ChangePasswordRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.CreateUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.DeleteUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.EditUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByUsernameRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListRolesRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListUsersRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LoginRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;
import com.tallarix.urm.core.userprofile.IRole;

public class UserSourceRequestFactory implements DBEUserSource.RequestFactory {

	@Override
	public RPMRequest createLoginRequest(String username, String password) {
		// The username and password go into the request as given; authentication happens only when
		// DBEUserSource executes it.
		return new LoginRequest(username, password);
	}

	@Override
	public RPMRequest createGetUserByUsernameRequest(String username) {
		return new GetUserByUsernameRequest(username);
	}

	@Override
	public RPMRequest createGetUserByIdRequest(Integer userId) {
		return new GetUserByIdRequest(userId);
	}

	@Override
	public RPMRequest createListUsersRequest(Boolean isShowSystemUsers, String roleIds) {
		// DBEUserSource passes false and null here, so its user list excludes system users and
		// applies no role filter.
		return new ListUsersRequest(isShowSystemUsers, roleIds);
	}

	@Override
	public RPMRequest createDeleteUserRequest(String userID) {
		return new DeleteUserRequest(userID);
	}

	@Override
	public RPMRequest createRoleRequest(IRole role) {
		return new CreateRoleRequest(role);
	}

	@Override
	public RPMRequest createChangePasswordRequest(String oldPassword, String newPassword,
			String verifyPassword) {
		// Keeps the three values separate; DBEUserSource passes the same new password for both the
		// new and verify arguments.
		return new ChangePasswordRequest(oldPassword, newPassword, verifyPassword);
	}

	@Override
	public RPMRequest createUserRequest(String username, String password) {
		// A null password selects the username-only constructor; this is the path taken when
		// saveUser creates a new user with a null password.
		return password != null ?
				new CreateUserRequest(username, password) : new CreateUserRequest(username);
	}

	@Override
	public RPMRequest createEditUserRequest(DBEUserPropertiesBean userProps) {
		// The whole properties bean is sent, so the request carries whatever the bean currently
		// holds.
		return new EditUserRequest(userProps);
	}

	@Override
	public RPMRequest createListRolesRequest() {
		return new ListRolesRequest();
	}
}

/*
 * Implements DBEPermissionSource's request factory by mapping each factory method to the
 * constructor of the matching RPM permission request class, passing its arguments straight
 * through. The one step that is more than a plain call is argument order: the
 * assign-role-permission factory takes the state first, but the request constructor takes it last.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRolePermissionRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetAllRolePermissionsRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetAllUserPermissionsRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetDefaultPermissionPolicyRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetDefaultRolePermissionsRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UpdateOgpDeviceRequest;

public class PermissionSourceRequestFactory implements DBEPermissionSource.RequestFactory {

	@Override
	public RPMRequest createAssignRolePermissionRequest(String state, Integer scope, Integer roleID, String permission) {
		// Reorders the arguments: a call with (state, scope, roleID, permission) builds the
		// request with (scope, roleID, permission, state).
		return new AssignRolePermissionRequest(scope, roleID, permission, state);
	}

	@Override
	public RPMRequest createUpdateOgpDeviceRequest(String objectPath) {
		return new UpdateOgpDeviceRequest(objectPath);
	}

	@Override
	public RPMRequest createGetDefaultRolePermissionsRequest() {
		return new GetDefaultRolePermissionsRequest();
	}

	@Override
	public RPMRequest createGetAllRolePermissionsRequest(Integer holderId) {
		return new GetAllRolePermissionsRequest(holderId);
	}

	@Override
	public RPMRequest createGetAllUserPermissionsRequest(Integer holderId) {
		return new GetAllUserPermissionsRequest(holderId);
	}

	@Override
	public RPMRequest createGetDefaultPermissionPolicyRequest() {
		return new GetDefaultPermissionPolicyRequest();
	}

}

/*
 * Permission source backed by the RPM web service. Reads fetch a holder's permissions through
 * requests from the RequestFactory and turn the payload into PermissionProperty values with the
 * parser. Writes first look up a scope id from the object's path, then assign a state to a role in
 * that scope. The server's default policy is cached in allowByDefault, and admins bypass it in
 * isAllowByDefault. Many interface methods return a fixed null, false or true without contacting
 * the server.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.PermissionPropertyParser;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.gear.rice.urm.DeviceWrapperPermissionObject;
import com.tallarix.gear.rice.urm.FrameWrapperPermissionObject;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBEPermissionSource implements IPermissionSource {
    static private Logger logger = LoggerFactory.getLogger(DBEPermissionSource.class);

    private final RequestFactory requestFactory;
    private final PermissionPropertyParser permissionParser;
    /**
     * Null unless injected; getWebService fills it on first use.
     */
    private RPMService webService;
    /**
     * Starts as allow. It is overwritten by getServerDefaultPermission or setAllowedByDefault.
     */
    private boolean allowByDefault = true;

    public DBEPermissionSource(RequestFactory requestFactory, PermissionPropertyParser permissionParser) {
        this.requestFactory = requestFactory;
        this.permissionParser = permissionParser;
    }

    public DBEPermissionSource(RequestFactory requestFactory, RPMService webservice, PermissionPropertyParser permissionParser) {
        this(requestFactory, permissionParser);
        this.webService = webservice;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() {

    }

    @Override
    public Collection<String> getPermissionHolders(String objectID, IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public Collection<CompletePermissionProperty> getTemplatePropertiesFor(IPermissionObjectInfo objectID, IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public Collection<String> getPropertyNamesFor(String objectID, IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public IPermissionObject[] getPermissionRoots(IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public IPermissionObject getPermissionObject(String objectID) {
        return null;
    }

    @Override
    public IPermissionObject[] getChildObjects(String parentID, IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public PermissionProperty getPermission(String userID, String objectID, String propertyID, IURMProgressMonitor monitor) {
        return null;
    }

    @Override
    public PermissionProperty[] getPermissions(String userID, IURMProgressMonitor monitor) {
        // The three-argument form never reads objectID, so this call and any object-specific call
        // return the same array.
        return getPermissions(userID, null, monitor);
    }

    @Override
    public PermissionProperty[] getPermissions(String userID, String objectID, IURMProgressMonitor monitor) {
        IWebServiceResponse<Object[]> response = null;
        RPMRequest request = null;
        String holderId = null;
        // The "@default" holder uses its own request and leaves holderId null for the parser.
        // Exceptions are logged, and response stays null and falls into the error path below.
        if(userID.equals("@default")) {
            try {
                request =  this.requestFactory.createGetDefaultRolePermissionsRequest();
                response = getWebService().executeRequest(request);
            } catch(Exception e) {
                logger.error("Failure requesting the default permissions", e);
            }
        } else {
            // Example: "role:12" gives type "role" and id "12". An ID without a colon throws
            // ArrayIndexOutOfBoundsException at holderInfo[1].
            String[] holderInfo = DBEUrmConst.getHolderInfo(userID);
            String holderType = holderInfo[0];
            holderId = holderInfo[1];
            // contains is used rather than equals, and the role test runs first. A non-numeric id
            // throws NumberFormatException from Integer.valueOf, which this branch does not catch.
            if(holderType.contains(DBEUrmConst.ROLE)) {
                request =  this.requestFactory.createGetAllRolePermissionsRequest(Integer.valueOf(holderId));
                response = getWebService().executeRequest(request);
            } else if(holderType.contains(DBEUrmConst.USER)) {
                request =  this.requestFactory.createGetAllUserPermissionsRequest(Integer.valueOf(holderId));
                response = getWebService().executeRequest(request);
            } else {
                // An unknown holder type returns null without sending any request.
                return null;
            }
        }

        if(response == null || ! response.success() || response.getPayLoad() == null) {
            String errorMsg = "Failure retrieving permissions from the server";
            // The response code is appended only when a response exists. For example, a failed
            // reply adds ", Response Code : " and its code.
            errorMsg = response == null ? errorMsg : errorMsg + ", Response Code : " + response.getResponseCode() ;
            logger.error(errorMsg);
            return null;
        }

        // For the "@default" holder, holderId is still null here.
        return this.permissionParser.parsePermissionPayload(holderId, response.getPayLoad());

    }

    @Override
    public boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor) {
        return false;
    }

    @Override
    public boolean acknowledgeObject(IPermissionObjectInfo object, IURMProgressMonitor monitor) {
        return false;
    }

    @Override
    public boolean isContainsSettings(String objectID, boolean recursive, IURMProgressMonitor monitor) {
        return false;
    }

    @Override
    public boolean isAcknowledged(String objectID, IURMProgressMonitor monitor) {
        return true;
    }

    @Override
    public boolean removePermissions(String userID, String objectID, String propertyID, IURMProgressMonitor monitor) {
        // Removing a permission sets it to inherit on the server rather than deleting an entry.
        return updatePermission(userID, objectID, propertyID, Permission.INHERIT, monitor);
    }

    @Override
    public boolean updatePermission(String userID, CompletePermissionProperty prop, IURMProgressMonitor monitor) {
        // The framework's numeric state is converted first. For example, 3 becomes "grant", 2
        // becomes "deny", and any other value becomes "inherit".
        return updatePermission(userID, prop.getObjectID(), prop.getPropertyID(), Permission.getRemotePermissionState(prop.getPropertyState()), monitor);
    }

    private boolean updatePermission(String userID, String objectID, String propertyID, String state, IURMProgressMonitor monitor) {
        // Two requests in order: the device update for the object's path returns the scope id, and
        // only then is the role permission assigned in that scope.
        String objectPath = this.objectIDToPath(objectID);
        RPMRequest updateOgpDeviceRequest = this.requestFactory.createUpdateOgpDeviceRequest(objectPath);
        IWebServiceResponse<HashMap<String, Object>> result = getWebService().executeRequest(updateOgpDeviceRequest);
        if(result.success()) {
            return assignRolePermissions(userID, propertyID, state, result);
        }

        return false;
    }

    private boolean assignRolePermissions(String userID, String propertyID, String state,
        IWebServiceResponse<HashMap<String, Object>> result) {
        // The scope is the "id" entry of the first response's payload and is cast to Integer.
        Integer scope = (Integer) result.getPayLoad().get("id");
        // Here userID must be a plain number such as "12", not the "role:12" form that
        // getPermissions splits.
        Integer roleID = Integer.valueOf(userID);
        // For example, "write" becomes "Device.Write". An unknown property name passes null on to
        // the request.
        String permission = Permission.getRemotePermissionName(propertyID);

        RPMRequest assignRequest = this.requestFactory.createAssignRolePermissionRequest(state, scope, roleID, permission);
        IWebServiceResponse<HashMap<String, Object>> assignResult = getWebService().executeRequest(assignRequest);
        return assignResult.success();
    }

    @Override
    public boolean copyPermissions(String srcUserID, String destUserID, boolean removeExistingPermissions, boolean overwriteExistingPermissions,
            IURMProgressMonitor monitor) {
        return false;
    }

    @Override
    public boolean copyPermissions(String srcID, IPermissionObjectInfo destObject, boolean recursive, IURMProgressMonitor monitor) {
        return false;
    }

    @Override
    public String[] getAllowedUsers(String objectID, String propertyID, IURMProgressMonitor monitor) {
        // Only this object ID names an allowed holder, the administrator; every other ID gets
        // null.
        if(objectID.equals("userRightsManagement.admin")){
            return new String[] {DBEUrmConst.ADMINISTRATOR};

        }
        return null;
    }

    @Override
    public void commit(IURMProgressMonitor monitor) {

    }

    @Override
    public void getServerDefaultPermission() {
        // Reset before any check, so a missing URL or a failed request leaves the policy at deny.
        allowByDefault = false; //Deny by default if the policy cannot be determined
        if(this.getWebService() == null || this.getWebService().getBaseUrl() == null)
            return;

        IWebServiceResponse<Map<String, Boolean>> response = this.getWebService()
                .executeRequest(requestFactory.createGetDefaultPermissionPolicyRequest());

        if(response != null && response.success()) {
            // The server's answer is read from the "defaultPermissionSetting" key of the payload.
            allowByDefault = response.getPayLoad().get("defaultPermissionSetting");
        }

    }

    @Override
    public boolean isAllowByDefault(IPermissionHolder holder){
        // An admin user or administrative role is always allowed; any other user or role gets the
        // cached policy.
        if (holder instanceof DBEUser) {

            if (!((DBEUser) holder).isAdmin()) {
                if (!isAllowByDefault()) {
                    return false;
                }
            }
            return true;

        } else if (holder instanceof DBERole){

            if (!((DBERole) holder).isAdministrative()) {
                if (!isAllowByDefault()) {
                    return false;
                }
            }

            return true;
        }
        // Holders that are neither DBEUser nor DBERole fall back to the cached policy.
        return isAllowByDefault();
    }

    @Override
    public boolean isAllowByDefault() {
        return allowByDefault;
    }

    @Override
    public void setAllowedByDefault(boolean allowedByDefault) {
        this.allowByDefault = allowedByDefault;
    }

    @Override
    public boolean isPermissionsConfigurable(String holderID) {
        return false;
    }

    @Override
    public boolean setPermissionsConfigurable(String holderID, boolean configurable) {
        return false;
    }

    @Override
    public int getNumLicensedUsersAllowed() {
        return 0;
    }

    @Override
    public int getNumLicensedUsersUsed() {
        return 0;
    }

    @Override
    public boolean rebuildConfigurableUserList() {
        return false;
    }

    @Override
    public String[] getConfigurableUserList() {
        return null;
    }

    @Override
    public void invalidateCachedData() {
    }


    /**
     * Uses the injected service if there is one, otherwise takes the shared RPMService once and
     * keeps it for later calls.
     */
    private RPMService getWebService() {
        if(this.webService == null) {
            this.webService = RPMService.getWebService();
        }
        return this.webService;
    }
    protected String objectIDToPath(String id) {
        // A null ID maps to an empty path.
        if(id == null)
            return "";

        // Escape the special characters \ + ; " < >
        id = id.replace("\\\\", "\\\\\\\\")
              .replace("+","\\\\+")
              .replace(";", "\\\\;")
              .replace("\"", "\\\\\"")
              .replace("<", "\\\\<")
              .replace(">", "\\\\>");

        // Escaping runs before the split, so commas survive to be turned into separators. Example:
        // "a,b,c" gives "a/b/c", and an ID without commas is returned unchanged apart from
        // escaping.
        StringBuffer sb = new StringBuffer();
        //Split on commas and join the parts with slashes
        String[] idParts = id.split("\\Q,\\E");
        for (int i = 0; i < idParts.length; i++) {
            sb.append(idParts[i]);
            if (i < (idParts.length - 1)){
                sb.append("/");
            }
        }

        return sb.toString();
    }

    @Override
    public boolean enablePermissions(IPermissionObject permObj) {
        // Only device and frame wrapper objects can have permissions enabled; every other type
        // returns false.
        if((!(permObj instanceof DeviceWrapperPermissionObject)) && (!(permObj instanceof FrameWrapperPermissionObject))){
            return false;
        }
        return true;
    }

    /**
     * Builds each web request this source sends, so tests or other setups can supply their own
     * requests.
     */
    public interface RequestFactory {

        /**
         * The state is the grant, deny or inherit word, the scope is the id from the device
         * update, and the permission is the remote "Device." name.
         */
        RPMRequest createAssignRolePermissionRequest(String state, Integer scope, Integer roleID, String permission);

        RPMRequest createUpdateOgpDeviceRequest(String objectPath);

        RPMRequest createGetDefaultRolePermissionsRequest();

        RPMRequest createGetAllRolePermissionsRequest(Integer holderID);

        RPMRequest createGetAllUserPermissionsRequest(Integer holderID);

        RPMRequest createGetDefaultPermissionPolicyRequest();

    }


}

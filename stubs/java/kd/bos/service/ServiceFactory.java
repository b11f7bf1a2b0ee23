package kd.bos.service;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

// Stand-in for the host platform (not its real code): hands out the platform's services; only PermissionService is known.
public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type != PermissionService.class) {
            throw new IllegalArgumentException("unknown service " + type.getName());
        }
        return (PermissionService) (userId, appId, entityNum, permItemId) -> {
            HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
            return new HasPermDimObjResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
        };
    }
}

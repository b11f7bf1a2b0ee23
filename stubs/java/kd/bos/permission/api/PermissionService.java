package kd.bos.permission.api;

// Stand-in for the host platform (not its real code): the permission service.
public interface PermissionService {
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
}

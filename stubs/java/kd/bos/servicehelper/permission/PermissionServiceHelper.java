package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

// Stand-in for the host platform (not its real code): permissions. Every org is allowed, unless the
// system property permOrgs is set: then the org ids it lists (comma-separated) alone, none when it is empty.
// There are no data rules.
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        String permOrgs = System.getProperty("permOrgs");
        List<Long> orgs = new ArrayList<>();
        if (permOrgs == null) {
            QueryServiceHelper.query("bos_org", "id", null).forEach(org -> orgs.add((Long) org.get("id")));
            return new HasPermOrgResult(true, orgs);
        }
        for (String org : permOrgs.split(",")) {
            if (!org.trim().isEmpty()) {
                orgs.add(Long.valueOf(org.trim()));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
        return null;
    }
}

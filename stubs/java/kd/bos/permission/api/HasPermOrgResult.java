package kd.bos.permission.api;

import java.util.List;

// Stand-in for the host platform (not its real code): the orgs a user may use.
public class HasPermOrgResult {
    private final boolean all;
    private final List<Long> ids;

    public HasPermOrgResult(boolean all, List<Long> ids) {
        this.all = all;
        this.ids = ids;
    }

    public boolean hasAllOrgPerm() {
        return all;
    }

    public List<Long> getHasPermOrgs() {
        return ids;
    }
}

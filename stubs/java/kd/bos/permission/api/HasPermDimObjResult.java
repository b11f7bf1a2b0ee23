package kd.bos.permission.api;

import java.util.List;

// Stand-in for the host platform (not its real code): the dimension objects a user may use.
public class HasPermDimObjResult {
    private final boolean all;
    private final List<Long> ids;

    public HasPermDimObjResult(boolean all, List<Long> ids) {
        this.all = all;
        this.ids = ids;
    }

    public boolean hasAllDimObjPerm() {
        return all;
    }

    public List<Long> getHasPermDimObjs() {
        return ids;
    }
}

package kd.bos.dataentity.entity;

import java.util.ArrayList;

// Stand-in for the host platform (not its real code): the rows of an entry, or of a query.
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}

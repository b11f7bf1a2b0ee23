package kd.bos.entity.datamodel.events;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the host platform (not its real code): the arguments before a bill's import.
public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    public BeforeImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<String, Set<Object>> basePKs,
            Map<String, Object> options) {
        super(model, sourceData, basePKs, options);
    }

    public boolean isCheckImportable() {
        return true;
    }

    public boolean isFireAfterImportData() {
        return true;
    }
}

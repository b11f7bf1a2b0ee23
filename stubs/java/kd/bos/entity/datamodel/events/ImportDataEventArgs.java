package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the host platform (not its real code): the arguments of a bill's import; not cancelled, no messages.
public class ImportDataEventArgs {
    private final IDataModel model;
    private final Map<String, Object> sourceData;
    private final Map<String, Set<Object>> basePKs;
    private final Map<String, Object> options;
    private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

    public ImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<String, Set<Object>> basePKs,
            Map<String, Object> options) {
        this.model = model;
        this.sourceData = sourceData;
        this.basePKs = basePKs;
        this.options = options;
    }

    public boolean isCancel() {
        return false;
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}

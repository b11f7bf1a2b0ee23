package kd.bos.entity.datamodel.events;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the host platform (not its real code): the arguments of the import's start; not cancelled.
public class InitImportDataEventArgs {
    private final IDataModel model;
    private final List<Map<String, Object>> sourceDatas;
    private final Map<String, Object> options;
    private final List<String> dataConvertOrder;

    public InitImportDataEventArgs(IDataModel model, List<Map<String, Object>> sourceDatas, Map<String, Object> options,
            List<String> dataConvertOrder) {
        this.model = model;
        this.sourceDatas = sourceDatas;
        this.options = options;
        this.dataConvertOrder = dataConvertOrder;
    }

    /** The cancel messages of a bill, by the plug-in that gave them. */
    public Map<String, List<String>> getCancelMessage(int index) {
        return Collections.emptyMap();
    }
}

package kd.bos.openapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.openapi.common.util.DataUtil;

// Stand-in for the host platform (not its real code): turns the text of date fields into dates, in the header and the entry rows.
public class FormatConverter {
    private final List<String> errorInfos = new ArrayList<>();

    public void replaceParamData(Map<String, Object> data, String formId) {
        replaceDates(EntityMetadataCache.getDataEntityType(formId), data);
    }

    private void replaceDates(EntityType type, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property instanceof DateTimeProp && entry.getValue() instanceof String) {
                try {
                    entry.setValue(DataUtil.t(entry.getValue()));
                } catch (RuntimeException e) {
                    errorInfos.add("字段" + entry.getKey() + "的值" + entry.getValue() + "不是有效的日期");
                }
            } else if (property instanceof EntryProp && entry.getValue() instanceof List) {
                for (Object row : (List<?>) entry.getValue()) {
                    replaceDates(((EntryProp) property).getItemType(), (Map<String, Object>) row);
                }
            }
        }
    }

    public List<String> geterrorInfos() {
        return errorInfos;
    }
}

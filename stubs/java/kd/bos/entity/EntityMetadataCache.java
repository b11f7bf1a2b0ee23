package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

// Stand-in for the host platform (not its real code): the forms of stubs/resources/forms.json and their types.
public class EntityMetadataCache {
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        // Reads every form once, when the class loads, from the classpath resource /forms.json.
        // The platform instead takes form metadata from its own metadata store.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms.json")) {
            for (Object form : JSON.<JSONArray>parseObject(in, StandardCharsets.UTF_8, JSONArray.class)) {
                FORMS.put(((JSONObject) form).getString("id"), (JSONObject) form);
            }
        } catch (IOException e) {
            throw new IllegalStateException("forms.json", e);
        }
    }

    public static Collection<JSONObject> getForms() {
        return FORMS.values();
    }

    /** The form's entry in forms.json; an unknown form raises KDBizException. */
    public static JSONObject getForm(String formId) {
        JSONObject form = formId == null ? null : FORMS.get(formId);
        if (form == null) {
            throw new KDBizException("表单不存在：" + formId);
        }
        return form;
    }

    public static MainEntityType getDataEntityType(String formId) {
        JSONObject form = getForm(formId);
        return TYPES.computeIfAbsent(formId, id -> build(form));
    }

    private static MainEntityType build(JSONObject form) {
        String id = form.getString("id");
        BillEntityType type;
        if ("basedata".equals(form.getString("kind"))) {
            type = new BasedataEntityType(id);
            ((BasedataEntityType) type).setMasteridPropName(form.getString("masterId"));
        } else {
            type = new BillEntityType(id);
        }
        type.setBillNo(form.getString("billNo"));
        type.setBillStatus(form.getString("billStatus"));
        type.setMainOrg(form.getString("mainOrg"));
        addFields(type, form.getJSONArray("fields"));
        for (Object entry : form.getJSONArray("entries")) {
            JSONObject entryJson = (JSONObject) entry;
            EntityType entryType = new EntityType(entryJson.getString("key"));
            addFields(entryType, entryJson.getJSONArray("fields"));
            EntryProp entryProp = new EntryProp();
            entryProp.setName(entryType.getName());
            entryProp.setItemType(entryType);
            type.addProperty(entryProp);
        }
        return type;
    }

    private static void addFields(EntityType type, JSONArray fields) {
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias("fid");
        type.addProperty(id);
        for (Object field : fields) {
            JSONObject json = (JSONObject) field;
            FieldProp prop = newProp(json.getString("type"));
            prop.setName(json.getString("key"));
            prop.setAlias("f" + json.getString("key"));
            prop.setMustInput(json.getBooleanValue("mustInput"));
            if (prop instanceof DecimalProp) {
                ((DecimalProp) prop).setScale(json.getIntValue("scale"));
            } else if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setRefForm(json.getString("refForm"));
            } else if (prop instanceof BillStatusProp && json.containsKey("items")) {
                for (Object item : json.getJSONArray("items")) {
                    JSONObject itemJson = (JSONObject) item;
                    ((BillStatusProp) prop).getComboItems().add(new ValueMapItem(itemJson.getString("value"), itemJson.getString("name")));
                }
            }
            prop.setDefValue(prop.convert(json.get("default")));
            type.addProperty(prop);
        }
    }

    private static FieldProp newProp(String type) {
        switch (type) {
            case "long":
                return new LongProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "qty":
                return new QtyProp();
            case "boolean":
                return new BooleanProp();
            case "datetime":
                return new DateTimeProp();
            case "createdate":
                return new CreateDateProp();
            case "basedata":
                return new BasedataProp();
            case "billstatus":
                return new BillStatusProp();
            case "attachment":
                return new AttachmentProp();
            default:
                return new TextProp();
        }
    }
}

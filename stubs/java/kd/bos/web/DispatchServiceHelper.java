package kd.bos.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

// Stand-in for the host platform (not its real code): the platform's MetadataService, answered from forms.json.
public class DispatchServiceHelper {
    /**
     * Here appId is ignored and only three MetadataService methods are answered, from forms.json;
     * any other service or method throws KDBizException.
     */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        JSONObject form = EntityMetadataCache.getForm((String) params[0]);
        if ("MetadataService".equals(serviceName) && "loadEntityMeta".equals(methodName)) {
            return form.toJSONString();
        } else if ("MetadataService".equals(serviceName) && "loadEntityAllOperationMeta".equals(methodName)) {
            return form.getJSONArray("operations");
        } else if ("MetadataService".equals(serviceName) && "getControls".equals(methodName)) {
            JSONArray controls = (JSONArray) form.getJSONArray("fields").clone();
            for (Object entry : form.getJSONArray("entries")) {
                for (Object field : ((JSONObject) entry).getJSONArray("fields")) {
                    JSONObject control = (JSONObject) ((JSONObject) field).clone();
                    control.put("entry", ((JSONObject) entry).getString("key"));
                    controls.add(control);
                }
            }
            return controls.toJSONString();
        }
        throw new KDBizException("未知服务：" + serviceName + "." + methodName);
    }
}

package kd.bos.form;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the host platform (not its real code): the parameters of a form view; its web API view holds a bill model.
public class FormShowParameter {
    private String formId;

    public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.formId = (String) parameters.get("formId");
        return parameter;
    }

    public IFormView createViewForWebApi() {
        return new IFormView() {
            private IDataModel model;

            @Override
            public void initialize(FormShowParameter parameter) {
                model = new BillModel(EntityMetadataCache.getDataEntityType(parameter.formId));
            }

            @Override
            public IDataModel getModel() {
                return model;
            }
        };
    }
}

package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the host platform (not its real code): a form view.
public interface IFormView {
    void initialize(FormShowParameter parameter);

    IDataModel getModel();
}

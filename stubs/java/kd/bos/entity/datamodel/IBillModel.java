package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.entity.operate.result.OperationResult;

// Stand-in for the host platform (not its real code): the data model of a bill.
public interface IBillModel extends IDataModel {
    void load(Object pk, Supplier<OperationResult> initializer);
}

package kd.bos.entity.operate.result;

// Stand-in for the host platform (not its real code): an error of an operation on one bill.
public class OperateErrorInfo implements IOperateInfo {
    private final String entityKey;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(String entityKey, Object pkValue, String message) {
        this.entityKey = entityKey;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

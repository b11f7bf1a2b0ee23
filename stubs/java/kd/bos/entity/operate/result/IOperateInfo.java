package kd.bos.entity.operate.result;

// Stand-in for the host platform (not its real code): one message of an operation.
public interface IOperateInfo {
    String getMessage();
}

package kd.bos.exception;

// Stand-in for the host platform (not its real code): an error code.
public class ErrorCode {
    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

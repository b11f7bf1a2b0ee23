package kd.bos.exception;

// Stand-in for the host platform (not its real code): a business error.
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(null, new ErrorCode("bos.bizerror"), message);
    }
}

package kd.bos.openapi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

// Stand-in for the host platform (not its real code): an OpenAPI error carrying the code's status code.
public class OpenApiException extends KDException {
    public OpenApiException(ApiErrorCode code, String message) {
        this(null, code, message);
    }

    public OpenApiException(Throwable cause, ApiErrorCode code, String message) {
        super(cause, new ErrorCode(code.getStatusCode()), message);
    }
}

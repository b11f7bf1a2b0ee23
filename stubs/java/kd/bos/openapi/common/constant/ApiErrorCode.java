package kd.bos.openapi.common.constant;

// Stand-in for the host platform (not its real code): the OpenAPI error codes.
public enum ApiErrorCode {
    ERROR("500"), HTTP_BAD_REQUEST("400"), HTTP_INTERNAL_ERROR("500"),
    Data_Invalid("601"), Data_UpdateFail("602"), Data_Duplicate("603");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}

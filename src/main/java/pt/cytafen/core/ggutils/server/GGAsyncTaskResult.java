/*
 * An immutable server-task outcome that can be made only through the three factories, which fix
 * how status and code pair up. Success and no-connection always carry code 0, and no-connection
 * also carries null data.
 */
package pt.cytafen.core.ggutils.server;

/**
 * Outcome of a server task: a status, an error code (errors only) and the data read from the reply.
 */
public class GGAsyncTaskResult {

    public enum RESPONSE_STATUS {SUCCESS, ERROR, ERROR_NO_CONECTION}

    private final RESPONSE_STATUS _status;
    private final int _errorCode;
    private final Object _data;

    private GGAsyncTaskResult(RESPONSE_STATUS status, int errorCode, Object data) {
        _status = status;
        _errorCode = errorCode;
        _data = data;
    }

    public static GGAsyncTaskResult newSuccessResponse(Object data) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.SUCCESS, 0, data);
    }

    /**
     * data is whatever the caller passes with the error, for example a message text.
     */
    public static GGAsyncTaskResult newErrorResponse(int errorCode, Object data) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR, errorCode, data);
    }

    /**
     * Nothing accompanies this case, so getErrorCode reads 0 and getData reads null.
     */
    public static GGAsyncTaskResult newConnErrorResponse() {
        return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR_NO_CONECTION, 0, null);
    }

    public RESPONSE_STATUS getStatus() {
        return _status;
    }

    /**
     * Only ERROR results carry a code that may be non-zero; the other two statuses read 0.
     */
    public int getErrorCode() {
        return _errorCode;
    }

    public Object getData() {
        return _data;
    }
}

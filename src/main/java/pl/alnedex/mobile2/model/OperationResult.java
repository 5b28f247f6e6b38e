/*
 * Carries the outcome of a server operation as a result string, error code, error description and
 * user message, and turns them into yes/no checks. Every error check except isBadPin first needs
 * result to equal "NOK" and then matches errorCode exactly, case included. Intrinsics.areEqual
 * accepts nulls, so a null result or code gives false.
 */
package pl.alnedex.mobile2.model;

import kotlin.jvm.internal.Intrinsics;

public final class OperationResult {

    // <editor-fold defaultstate="collapsed" desc="Member Objects">
    /**
     * Application specific result code.
     */
    private String result;
    /**
     * Application specific error code.
     */
    private String errorCode;
    /**
     * Detailed description of the error code.
     */
    private String errorDesc;
    /**
     * Description of the error meant for the user.
     */
    private String message;
    // </editor-fold>

    //
    // CONSTRUCTORS.
    //

    public OperationResult() {
        // All three fields start null. message is not set by either constructor and stays null
        // until setMessage.
        this(null, null, null);
    }

    public OperationResult(String res, String errCode, String errDesc) {
        result = res;
        errorCode = errCode;
        errorDesc = errDesc;
    }

    //
    // IMPLEMENTATION.
    //

    public final String getErrorDesc() {
        return errorDesc;
    }

    public final void setResult(String result) {
        this.result = result;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final boolean isNok() {
        // Exact, case-sensitive match: "nok" or " NOK" give false.
        return Intrinsics.areEqual((Object) result, (Object) "NOK");
    }

    public final void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public final boolean isSessionError() {
        return isNok() && Intrinsics.areEqual((Object) errorCode, (Object) "ERR_SES");
    }

    public final boolean isDeleteError() {
        return isNok() && Intrinsics.areEqual((Object) errorCode, (Object) "ERR_DEL");
    }

    public final boolean isHttpError() {
        // The three codes NOK_HTTP, NOK_APP403 and NOK_APP500 count as HTTP errors. With result
        // "NOK" and errorCode "NOK_APP500" this is true while isAppError, which wants exactly
        // "NOK_APP", is false.
        return isNok() && (Intrinsics.areEqual((Object) errorCode, (Object) "NOK_HTTP") || Intrinsics.areEqual((Object) errorCode, (Object)
                "NOK_APP403") || Intrinsics.areEqual((Object) errorCode, (Object) "NOK_APP500"));
    }

    public final boolean isAppError() {
        return isNok() && Intrinsics.areEqual((Object) errorCode, (Object) "NOK_APP");
    }

    public final boolean isDbError() {
        return isNok() && Intrinsics.areEqual((Object) errorCode, (Object) "NOK_DB");
    }

    public final boolean isBadPin() {
        // Checks result alone. A bad PIN is flagged by the result text, not by "NOK" plus a code.
        return Intrinsics.areEqual((Object) result, (Object) "Bad Pin Error");
    }

    @Override
    public String toString() {
        // Each value is printed with its length. Result "NOK" prints "result = NOK (l = 3)", and a
        // null prints "null (l = null)"; message is not included.
        return "result = " + result + " (l = " + (result != null ? result.length() : null) +
                ")\nerrorCode = " + errorCode + " (l = " + (errorCode != null ? errorCode.length() : null) + ")\n" +
                "errorDesc = " + errorDesc + " (l = " + (errorDesc != null ? errorDesc.length() : null) + ")";
    }

    /** result, errCode and errUserDesc under the names the BLIK confirmation reads */
    public String getStatus() {
        return getResult();
    }

    public String getCode() {
        return getErrorCode();
    }

    public String getDescription() {
        // Returns message, not errorDesc.
        return getMessage();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public final String getResult() {
        return result;
    }

    public final String getErrorCode() {
        return errorCode;
    }
}

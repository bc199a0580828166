/*
 * Checked exception that carries a ServiceResult and uses that result's message as its own. The
 * constructors that take an error code build the result first, and every constructor ends in the
 * one that takes a result and a cause, passing null when no cause is given.
 */
package com.lanrario.callmanager.e;

public class ServiceException extends Exception {
    ServiceResult detail;
    public ServiceException(ServiceResult detail) {
        this(detail, null);
    }
    public ServiceException(int errorcode, String message) {
        this(new ServiceResult(errorcode, message));
    }
    public ServiceException(ServiceResult detail, Exception cause) {
        // The detail must be non-null here, because its message is read before the field is set.
        super(detail.getMessage(), cause);
        this.detail = detail;
    }
    public ServiceException(int errorcode, String message, Exception cause) {
        this(new ServiceResult(errorcode, message), cause);
    }

    /**
     * Get detailed information about this exception.
     * @return non-null detail object
     */
    public ServiceResult getDetail() { return detail; }
}

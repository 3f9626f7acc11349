// Stand-in for the host's exception codes: the codes CommonException carries.
package com.company.product.exception;

public final class ExceptionCode {

    public static final int GENERAL = 1, UNSUPPORTED = 2;
    /** The server refused an attachment that takes its message over the size limit. */
    public static final int MESSAGE_SIZE_EXCEEDED = 3;

    private ExceptionCode() {
    }
}

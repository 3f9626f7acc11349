// Stand-in for the host's error type: a runtime exception with a code that becomes the status error.
package com.company.product.exception;

public class CommonException extends RuntimeException {

    private final int code;

    private CommonException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() { return code; }

    public static Builder newBuilder() { return new Builder(); }

    public static CommonException unsupported(String what) {
        return new CommonException(ExceptionCode.UNSUPPORTED, "Unsupported " + what, null);
    }

    public static CommonException build(String format, Object... args) {
        return new CommonException(ExceptionCode.GENERAL, String.format(format, args), null);
    }

    /** A CommonException passes through as it is, so its code survives the wrapping callers do. */
    public static CommonException build(Throwable e) {
        return e instanceof CommonException commonException ? commonException : new CommonException(ExceptionCode.GENERAL, String.valueOf(e), e);
    }

    /** Marks a failure the caller has chosen to go on from. */
    public static void ignore(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    public static class Builder {
        private int id = ExceptionCode.GENERAL;
        private String message;

        public Builder setId(int id) { this.id = id; return this; }
        public Builder setMessage(String message) { this.message = message; return this; }
        public CommonException build() { return new CommonException(id, message, null); }
    }
}

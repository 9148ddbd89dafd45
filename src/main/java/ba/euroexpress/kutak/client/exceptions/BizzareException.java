/*
 * Checked exception with an int code that stays 200 unless a code is given. Wrapping another
 * BizzareException copies its code, so the code survives re-wrapping; wrapping any other cause
 * leaves 200.
 */
package ba.euroexpress.kutak.client.exceptions;

public class BizzareException extends Exception {

   private int code = 200;

    public BizzareException() {
        super();
    }

    public BizzareException(String message) {
        super(message);
    }

    public BizzareException(String message, int code) {
        super(message);
        this.code = code;
    }

    public BizzareException(Throwable throwable) {
        super(throwable);
        if (throwable instanceof BizzareException) {
            BizzareException bze = (BizzareException)throwable;
            code = bze.getCode();
        }
    }

    public BizzareException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

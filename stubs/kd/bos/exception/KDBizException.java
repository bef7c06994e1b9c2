// Stand-in for the host platform (not the real one): business error that ends an operation.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}

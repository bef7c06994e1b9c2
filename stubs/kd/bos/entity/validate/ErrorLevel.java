// Stand-in for the host platform (not the real one): level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}

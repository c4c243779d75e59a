/* Stand-in for the host platform's ErrorLevel: how serious a validation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}

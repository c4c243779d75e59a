/* Stand-in for the host platform's BillStatus: A saved, B submitted, C audited. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}

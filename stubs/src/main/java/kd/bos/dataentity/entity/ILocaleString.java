/* Stand-in for the host platform's ILocaleString. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}

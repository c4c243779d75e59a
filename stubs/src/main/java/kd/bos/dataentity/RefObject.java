/* Stand-in for the host platform's RefObject: an out parameter. */
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}

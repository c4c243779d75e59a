/* Stand-in for the host platform's Instance: this process's instance id (setting kd.instance.id). */
package kd.bos.instance;

public class Instance {
    public static String getInstanceId() {
        return System.getProperty("kd.instance.id", "instance-" + ProcessHandle.current().pid());
    }
}

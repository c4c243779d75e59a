/*
 * Holds a custom function name and a fixed number of positional parameter slots, filled in later
 * by index.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom;

/**
 * 自定义函数结构：函数名及按位置填充的参数
 */
public class CustomMethodStruct {

    private String methodName;

    private String[] params;

    public CustomMethodStruct() {
    }

    public CustomMethodStruct(String methodName, int paramCount) {
        this.methodName = methodName;
        // Slots start as nulls; the count set here fixes how many arguments the function takes.
        this.params = new String[paramCount];
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParams() {
        return params;
    }
}

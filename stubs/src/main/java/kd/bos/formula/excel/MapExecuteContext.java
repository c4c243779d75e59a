/* Stand-in for the host platform's formula execute context over a map of variable values. */
package kd.bos.formula.excel;

import java.util.HashMap;

public class MapExecuteContext extends HashMap<String, Object> {
}

/* Stand-in for the host platform's ConvertRuleElement: a conversion rule between two entities. */
package kd.bos.entity.botp;

public class ConvertRuleElement {
}

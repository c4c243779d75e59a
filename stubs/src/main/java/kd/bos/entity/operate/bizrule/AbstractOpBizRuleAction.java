/* Stand-in for the host platform's AbstractOpBizRuleAction: an operation plug-in bound as a business rule. */
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}

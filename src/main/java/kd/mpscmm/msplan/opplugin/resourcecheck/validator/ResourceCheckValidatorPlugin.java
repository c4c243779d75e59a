/*
 * Validates resource-check records according to the operation. On submit or audit it delegates to
 * ResourceCheckDataValidService.checkData and reports that service's message when the result flag
 * is false. On unaudit of a checkrange A record, it refuses when audited checkrange B records
 * still reference that record in their group entries. Errors are attached to the individual data
 * entity that failed.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck.validator;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;

/**
 * 资源检查信息维护表校验
 */
public class ResourceCheckValidatorPlugin extends AbstractValidator {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; ++i) {
            DynamicObject data = dataEntities[i].getDataEntity();
            if ("submit".equals(operate) || "audit".equals(operate)) {
                // 提交或审核时，校验检查数据是否有效
                ResourceCheckDataValidService services = new ResourceCheckDataValidService();
                // The third argument is true only for submit. The returned map must hold a Boolean
                // under "result", and a non-null "msg" when that is false, because the cast and
                // toString depend on it.
                Map<String, Object> resultMap = services.checkData(data, operate, "submit".equals(operate));
                boolean isValid = (boolean)resultMap.get("result");
                if (!isValid) {
                    addErrorMessage(dataEntities[i], resultMap.get("msg").toString());
                }
            } else if ("unaudit".equals(operate)) {
                // 反审核时，校验检查是否存在于组合检查的检查项目中
                String checkRange = data.getString("checkrange");
                // Only checkrange A records are looked up. Records of other ranges pass unaudit
                // without this check.
                if ("A".equals(checkRange)) {
                    String existsBillnos = this.checkExistsGroupData(data.getLong("id"));
                    if (!StringUtils.isEmpty(existsBillnos)) {
                        addErrorMessage(dataEntities[i],
                                // 编码“%1$s”存在于组合检查“%2$s”的子项分录中，请先反审核组合检查项点后再对本资源检查进行反审核操作。
                                String.format(ResManager.loadKDString("编码“%1$s”存在于组合检查“%2$s”的子项分录中，请先反审核组合检查项点后再对本资源检查进行反审核操作。"
                                        , "ResourceCheckValidatorPlugin_01", APPPARAM),
                                data.getString("number"), existsBillnos));
                    }
                }
            }
        }
    }

    /**
     * 检查检查项是否存在于已审核的组合检查子项分录中
     * @param id 检查项ID
     * @return String 编码（逗号分割）
     */
    public String checkExistsGroupData(Long id) {
        // Matches records with checkrange B and status C whose group entries reference this id.
        QFilter qfilter = new QFilter("groupcheckentry.resourcecheckitem",
                "=", id);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("checkrange", "=", "B"));
        DynamicObjectCollection dys = QueryServiceHelper.query("msplan_resourcecheck",
                "number", qfilter.toArray());
        if (dys == null || dys.isEmpty()) {
            return "";
        } else {
            // Numbers are deduplicated through a set, whose toString gives a bracketed,
            // comma-separated list in no fixed order, e.g. [G001, G002]. An empty string means no
            // match.
            return dys.stream().map(p -> p.getString("number")).collect(Collectors.toSet()).toString();
        }
    }

}

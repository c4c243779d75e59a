/*
 * Reads form and entity design metadata for the compatibility check. The constructor accepts only
 * the listed form model types, and for each of them it builds the same binder, which maps the
 * FormMetadata and EntityMetadata root elements to their classes. The unknown-element hook is
 * overridden to only log.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan.entity;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 元数据兼容性检查用的序列化器：按模型类型读取表单、实体元数据。
 * Elements that the binder does not know are skipped and logged instead of failing, so a newer
 * metadata file can still be compared with an older one.
 */
public class CheckMetadataSerializer extends DcxmlSerializer {
    private static final Log logger = LogFactory.getLog(CheckMetadataSerializer.class);

    /** 支持检查的模型类型 */
    private static final List<String> MODEL_TYPES = Arrays.asList("DynamicFormModel", "BillFormModel", "BaseFormModel",
            "ReportFormModel", "MobileFormModel", "MobileBillFormModel", "ParameterFormModel");

    public CheckMetadataSerializer(String modelType) {
        super(binder(modelType));
    }

    private static DcBinder binder(String modelType) {
        // This runs before super is called, so a type such as "NoSuchModel" throws KDBizException
        // with the type in its message and no serializer is built. A null type is not in the list
        // and is refused the same way.
        if (!MODEL_TYPES.contains(modelType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的模型类型：%s", "CheckMetadataSerializer_0",
                    "mpscmm-msplan-mservice", new Object[0]), modelType));
        }
        return new DcBinder().bind("FormMetadata", FormMetadata.class).bind("EntityMetadata", EntityMetadata.class);
    }

    @Override
    protected void onUnknownElement(Object target, Element element) {
        // Only the element name is logged; the target object is not touched.
        logger.warn("元数据检查忽略未识别的节点：" + element.getName());
    }
}

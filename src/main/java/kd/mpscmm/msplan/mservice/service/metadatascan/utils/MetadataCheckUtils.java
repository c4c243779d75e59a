/*
 * Compares two sets of deployed form metadata files pair by pair and reports how each form and
 * entity definition differs and whether the change is compatible. getDiffMetas walks the sorted
 * entries of the compare file map, reads both sides through FileUtils and hands them to
 * getDiffMetaInfo. getDiffMetaInfo parses each side with getDeployMetadata, drops pairs that need
 * no comparison, and builds one result map per form and per entity through buildMapRet. The type
 * and dymxInfo maps set on the CompareDTO and the static billName map fill up as files are read,
 * so later pairs can use values recorded by earlier ones; handleNumber then uses billName to set
 * display names. getAppInfo and getAppByContent separately build an index of applications keyed by
 * app id.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.service.metadata.AbstractMetadataDiff;
import kd.bos.service.metadata.EntityMetadataDiff;
import kd.bos.service.metadata.FormMetadataDiff;
import kd.mpscmm.metadatascan.CompareDTO;
import kd.mpscmm.msplan.mservice.service.metadatascan.entity.CheckMetadataSerializer;

public class MetadataCheckUtils {
    private static final Log logger = LogFactory.getLog(MetadataCheckUtils.class);
    /**
     * Display names keyed by the part of a form or entity number before its first dot, filled
     * while deploy files are parsed and read back by handleNumber. The map is static, so names
     * from one scan stay for later scans in the same process, and a later name for the same key
     * replaces the earlier one.
     */
    private static Map<String, String> billName = new ConcurrentHashMap<>(16);
    public MetadataCheckUtils() {
    }

    /**
     * Returns one map per compared form or entity; pairs skipped by getDiffMetaInfo add nothing.
     * The fresh type and dymxInfo maps are set on compareDTO before the loop so that every pair in
     * this call writes to and reads from the same maps.
     */
    public static List<Map<String, Object>> getDiffMetas(CompareDTO compareDTO) {
        logger.info("开始进行元数据兼容性扫描");
        List<Map<String, Object>> lstMetas = new ArrayList<>();
        Map<String, String> type = new LinkedHashMap();
        Map<String, String> dymxInfo = new LinkedHashMap<>();
        compareDTO.setType(type);
        compareDTO.setDymxInfo(dymxInfo);
        Map<String, Map<String, Object>> compareFile = compareDTO.getCompareFile();
        Object[] keys = compareDTO.getCompareFile().keySet().toArray();
        // Sorting fixes the visiting order, which matters because type, dymxInfo and billName are
        // filled as files are read and then looked up by later files.
        Arrays.sort(keys);
        long start = System.currentTimeMillis();
        for (int i = 0; i < keys.length; i++) {
            Map<String, Object> temp = compareFile.get(keys[i]);
            String path1 = (String) temp.get("path1");
            String subpath1 = (String) temp.get("subpath1");
            String path2 = (String) temp.get("path2");
            String subpath2 = (String) temp.get("subpath2");
            // A blank content on either side makes getDiffMetaInfo return an empty list for this
            // pair.
            String dym1 = FileUtils.getFileContent(path1, subpath1);
            String dym2 = FileUtils.getFileContent(path2, subpath2);
            List<Map<String, Object>> lstDiffMetaInfos = getDiffMetaInfo(dym1, dym2, subpath1, subpath2, compareDTO);
            if (!lstDiffMetaInfos.isEmpty()) {
                lstMetas.addAll(lstDiffMetaInfos);
            }
        }
        // Names are applied only after all pairs are read, so a result can take a name recorded
        // while parsing a later file.
        handleNumber(lstMetas);
        long end = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms is logged as 1s.
        logger.info("元数据扫描完毕，耗时： " + (end - start) / 1000 + "s");

        return lstMetas;
    }

    /**
     * Sets "name" on each result from billName, keyed by the text before the first dot of the
     * trimmed number, so "abc.def" looks up "abc"; results with no recorded name get no "name"
     * entry.
     */
    private static void handleNumber(List<Map<String, Object>> list) {
        for (Map<String, Object> metas : list) {
            String number = (String) metas.get("number");
            String s = number.trim().split("\\.")[0];
            if (billName.get(s) != null)
                metas.put("name", billName.get(s));
        }
    }

    /**
     * Builds up to two result maps for one pair of deploy files: a form result, and an entity
     * result when either side has entity XML. The first side supplies the version written into the
     * results and checked against formMetaMap. An exception outside the two inner try blocks is
     * logged and ends the method with whatever was collected so far.
     */
    private static List<Map<String, Object>> getDiffMetaInfo(String dym1, String dym2, String subpath1, String subpath2, CompareDTO compareDTO) {
        List<Map<String, Object>> lstDiffMetaInfos = new ArrayList<>();
        Map<String, String> appInfo = compareDTO.getAppInfo();
        Map<String, String> type = compareDTO.getType();
        Map<String, String> dymxInfo = compareDTO.getDymxInfo();
        Map<String, Object> formMetaMap = compareDTO.getFormMetaMap();
        // Template (base) metadata by "<inherit path>form" / "<inherit path>entity", as the caller gives it.
        Map<String, Object> baseMeta = compareDTO.getBaseMetaTemplate() == null ? Collections.emptyMap() : compareDTO.getBaseMetaTemplate();
        // number, appId and modelType end up holding the value from the last design meta that set
        // them, with the second side read after the first.
        String number = "";
        String appId = "";
        String name = "";
        try {

            if (StringUtils.isBlank(dym1) || StringUtils.isBlank(dym2))
                return lstDiffMetaInfos;
            DeployMetadata deploy1 = getDeployMetadata(dym1);
            DeployMetadata deploy2 = getDeployMetadata(dym2);
            // 取路径最后一段作为编码
            if (!StringUtils.isBlank(subpath2)) {
                // lastIndexOf gives -1 when there is no slash, so the whole sub-path is used;
                // "x/y/abc" gives "abc". subpath1 is applied second and so wins when both are set.
                name = subpath2.substring(subpath2.lastIndexOf("/") + 1, subpath2.length());
            }
            if (!StringUtils.isBlank(subpath1)) {
                name = subpath1.substring(subpath1.lastIndexOf("/") + 1, subpath1.length());
            }

            // A null on either side skips this shortcut and goes on to the full comparison.
            if (deploy1 != null && deploy2 != null && deploy1.getVersion() == deploy2.getVersion()) {
                logger.info("正在扫描编码为: " + name + " 的元数据");
                logger.info("元数据版本没有变化，无需对比差异：" + deploy1.getVersion() + "---" + deploy2.getVersion());
                return lstDiffMetaInfos;
            }
            DesignFormMeta dfm1 = null;
            DesignEntityMeta dem1 = null;
            DesignFormMetaL dfmL1 = null;
            DesignEntityMetaL demL1 = null;
            DesignFormMeta dfm2 = null;
            DesignEntityMeta dem2 = null;
            DesignFormMetaL dfmL2 = null;
            DesignEntityMetaL demL2 = null;
            String dataFormXml1 = null;
            String dataFormXml2 = null;
            String dataEntityXml1 = null;
            String dataEntityXml2 = null;
            String modelType = null;
            // Extensibility defaults to on, so a side with no DesignFormMeta never triggers the
            // skip below.
            boolean enableExtend1 = true;
            boolean enableExtend2 = true;
            // Each design meta type fills its own XML slot, and if several metas of one type
            // appear the last one's XML is kept. The L variants supply display names for billName,
            // and a DesignFormMetaL takes its app id from dymxInfo, which may have been filled by
            // a DesignFormMeta of this file or an earlier one.
            if (deploy1 != null) {
                for (AbstractDesignMeta meta : deploy1.getDesignMetas()) {
                    if (meta instanceof DesignFormMeta) {
                        dfm1 = (DesignFormMeta) meta;
                        number = dfm1.getNumber();
                        appId = dfm1.getBizappId();
                        if (number != null && appId != null)
                            dymxInfo.put(number, appId);
                        dataFormXml1 = dfm1.getDataXml();
                        modelType = dfm1.getModelType();
                        if (modelType != null)
                            type.put(number, modelType);
                        enableExtend1 = ((DesignFormMeta) meta).isExtended();
                    }
                    if (meta instanceof DesignFormMetaL) {
                        dfmL1 = (DesignFormMetaL) meta;
                        number = dfmL1.getNumber();
                        appId = dymxInfo.get(number);
                        dataFormXml1 = dfmL1.getDataXml();
                        String dfmL1Name = dfmL1.getName();
                        if (dfmL1Name != null && number != null) {
                            String s = number.trim().split("\\.")[0];
                            billName.put(s, dfmL1Name);
                        }
                    }
                    if (meta instanceof DesignEntityMeta) {
                        dem1 = (DesignEntityMeta) meta;
                        dataEntityXml1 = dem1.getDataXml();
                    }
                    if (meta instanceof DesignEntityMetaL) {
                        demL1 = (DesignEntityMetaL) meta;
                        dataEntityXml1 = demL1.getDataXml();
                        String demL1Name = demL1.getName();
                        String number1 = demL1.getNumber();
                        if (demL1Name != null && number1 != null) {
                            String s = number1.trim().split("\\.")[0];
                            billName.put(s, demL1Name);
                        }
                    }
                }
            }
            // The second side is read the same way and, running later, overrides number, appId and
            // modelType; a DesignFormMeta here with a null model type clears modelType, which the
            // lookup into type below can refill.
            if (deploy2 != null) {
                for (AbstractDesignMeta meta : deploy2.getDesignMetas()) {
                    if (meta instanceof DesignFormMeta) {
                        dfm2 = (DesignFormMeta) meta;
                        number = dfm2.getNumber();
                        dataFormXml2 = dfm2.getDataXml();
                        appId = dfm2.getBizappId();
                        if (number != null && appId != null)
                            dymxInfo.put(number, appId);
                        modelType = dfm2.getModelType();
                        if (modelType != null)
                            type.put(number, modelType);
                        enableExtend2 = ((DesignFormMeta) meta).isExtended();
                    }
                    if (meta instanceof DesignFormMetaL) {
                        dfmL2 = (DesignFormMetaL) meta;
                        number = dfmL2.getNumber();
                        appId = dymxInfo.get(number);
                        dataFormXml2 = dfmL2.getDataXml();
                        String name1 = dfmL2.getName();
                        if (name1 != null && number != null) {
                            String s = number.trim().split("\\.")[0];
                            billName.put(s, name1);
                        }

                    }
                    if (meta instanceof DesignEntityMeta) {
                        dem2 = (DesignEntityMeta) meta;
                        dataEntityXml2 = dem2.getDataXml();
                    }
                    if (meta instanceof DesignEntityMetaL) {
                        demL2 = (DesignEntityMetaL) meta;
                        dataEntityXml2 = demL2.getDataXml();
                        String name1 = demL2.getName();
                        String number1 = demL2.getNumber();
                        if (name1 != null && number1 != null) {
                            String s = number1.trim().split("\\.")[0];
                            billName.put(s, name1);
                        }
                    }
                }
            }




            // 如果两个的扩展性都关闭状态，就不需要对比差异
            if (!enableExtend1 && !enableExtend2) {
                logger.warn(number + "扩展性处于关闭状态，无需对比差异");
                return lstDiffMetaInfos;
            }

            // 进行版本的筛选，判断是否该进行比对
            if (StringUtils.isNotBlank(formMetaMap)) {
                Map<String, Object> formMeta = (Map<String, Object>) formMetaMap.get(name);
                if (formMeta != null) {
                    Long l = (Long) formMeta.get("version");
                    if (l >= deploy1.getVersion()) {

                        logger.info("编码为： " + number + " 的元数据被认为无影响， 不需要对比差异 ");
                        return lstDiffMetaInfos;
                    }
                }
            }
            // Falls back first to the model type recorded for this number, possibly by an earlier
            // file, then to "DynamicFormModel", so a serializer can still be built.
            if (modelType == null) {
                modelType = type.get(number);
            }
            if (modelType == null) {
                logger.warn("没有准备好（" + number + "）的模型类型。怀疑dymx文件内容有错误");
                modelType = "DynamicFormModel";
            }
            // The form result is added even when its comparison throws; it then carries status "2"
            // and the error text instead of the diff fields.
            Map<String, Object> formMetaDiffInfo = buildMapRet("FormMetadata");
            formMetaDiffInfo.put("number", name);
            // app comes from the caller's app map by the last app id seen; an id that is null or
            // not in the map gives a null value.
            formMetaDiffInfo.put("app", appInfo.get(appId));
            formMetaDiffInfo.put("version", deploy1.getVersion());
            try {
                CheckMetadataSerializer metaSerializer = new CheckMetadataSerializer(modelType);
                AbstractMetadata formMeta1 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataFormXml1, null);

                AbstractMetadata formMeta2 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataFormXml2, null);

                // With templates enabled and a parent id present, the form is parsed again with
                // the template from baseMeta as the second argument. The key is the first
                // comma-separated entry of the inherit path plus "form", so "p1,p2" and "p1" both
                // give "p1form"; with no template under that key the first parse is kept.
                if (dfm1 != null && formMeta1.getParentId() != null && compareDTO.isEnableTemplate()) {
                    String inheritPath1 = formMeta1.getInheritPath();
                    logger.info("FormMetadata->inheritPath1: " + inheritPath1);
                    if (inheritPath1 != null) {

                        String key = inheritPath1.contains(",") ? inheritPath1.trim().split(",")[0] + "form" : inheritPath1 + "form";
                        if (baseMeta.get(key) != null) {
                            formMeta1 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataFormXml1, baseMeta.get(key));
                        }
                    }
                }
                // Checked separately for the second side, so each side can match a different
                // template.
                if (dfm2 != null && formMeta2.getParentId() != null && compareDTO.isEnableTemplate()) {
                    String inheritPath2 = formMeta2.getInheritPath();
                    logger.info("FormMetadata->inheritPath2: " + inheritPath2);
                    if (inheritPath2 != null) {
                        String key = inheritPath2.contains(",") ? inheritPath2.trim().split(",")[0] + "form" : inheritPath2 + "form";
                        if (baseMeta.get(key) != null) {
                            formMeta2 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataFormXml2, baseMeta.get(key));
                        }
                    }
                }

                // The diff XML runs from the first side to the second. getDiffDesc reads it with
                // the second side and the FormMetadataDiff plugin, and the plugin's compatibility
                // flag and difference list are read only after that call.
                String formMetaDiff = metaSerializer.buildDiffXml(formMeta1, formMeta2);
                formMetaDiffInfo.put("detail", formMetaDiff);
                DcxmlSerializer xmlSerializer = new DcxmlSerializer(metaSerializer.getBinder());
                AbstractMetadataDiff formDiffPlugin = new FormMetadataDiff();
                formMetaDiffInfo.put("desc", xmlSerializer.getDiffDesc(formMetaDiff, formMeta2, formDiffPlugin));
                formMetaDiffInfo.put("compatibility", formDiffPlugin.isCompatibility());
                formMetaDiffInfo.put("diffs", formDiffPlugin.getDFS());
                if (!formDiffPlugin.getDFS().isEmpty()) {
                    logger.info("正在扫描编码为: " + name + " 的元数据");
                }
                lstDiffMetaInfos.add(formMetaDiffInfo);
            } catch (Exception e) {
                String error = ResManager.loadKDString("实体元数据兼容性检查异常，错误内容：", "MetadataCheckUtils_6", "mpscmm-msplan-mservice", new Object[0]);
                logger.error(error);

                formMetaDiffInfo.put("status", "2");
                formMetaDiffInfo.put("error", error);
                lstDiffMetaInfos.add(formMetaDiffInfo);
            }

            Map<String, Object> entityMetaDiffInfo = buildMapRet("EntityMetadata");
            entityMetaDiffInfo.put("number", name);
            entityMetaDiffInfo.put("app", appInfo.get(appId));
            entityMetaDiffInfo.put("version", deploy1.getVersion());
            try {
                // When neither side has entity XML, the pair yields only the form result.
                if (dataEntityXml1 != null || dataEntityXml2 != null) {
                    CheckMetadataSerializer metaSerializer = new CheckMetadataSerializer(modelType);
                    AbstractMetadata entityMeta1 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataEntityXml1, null);
                    AbstractMetadata entityMeta2 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataEntityXml2, null);

                    String inheritPath1 = entityMeta1.getInheritPath();
                    String inheritPath2 = entityMeta2.getInheritPath();

                    if (dem1 != null && entityMeta1.getParentId() != null && compareDTO.isEnableTemplate()) {
                        logger.info("EntityMetadata->inheritPath1: " + inheritPath1);
                        logger.info("EntityMetadata->inheritPath2: " + inheritPath2);
                        if (inheritPath1 != null) {
                            String key = inheritPath1.contains(",") ? inheritPath1.trim().split(",")[0] + "entity" : inheritPath1 + "entity";
                            if (baseMeta.get(key) != null) {
                                entityMeta1 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataEntityXml1, baseMeta.get(key));
                            }
                        }
                    }
                    // Unlike the first side, the null check on the inherit path sits in the
                    // condition itself; the key is built the same way with "entity" as suffix.
                    if (dem2 != null && entityMeta2.getParentId() != null && compareDTO.isEnableTemplate() && inheritPath2 != null) {
                        String key = inheritPath2.contains(",") ? inheritPath2.trim().split(",")[0] + "entity" : inheritPath2 + "entity";
                        if (baseMeta.get(key) != null) {
                            entityMeta2 = (AbstractMetadata) metaSerializer.deserializeFromXml(dataEntityXml2, baseMeta.get(key));
                        }
                    }
                    String entityMetaDiff = metaSerializer.buildDiffXml(entityMeta1, entityMeta2);
                    entityMetaDiffInfo.put("detail", entityMetaDiff);
                    DcxmlSerializer xmlSerializer = new DcxmlSerializer(metaSerializer.getBinder());
                    AbstractMetadataDiff entityDiffPlugin = new EntityMetadataDiff();
                    entityMetaDiffInfo.put("desc", xmlSerializer.getDiffDesc(entityMetaDiff, entityMeta2, entityDiffPlugin));
                    entityMetaDiffInfo.put("compatibility", entityDiffPlugin.isCompatibility());
                    entityMetaDiffInfo.put("diffs", entityDiffPlugin.getDFS());
                    if (!entityDiffPlugin.getDFS().isEmpty()) {
                        logger.info("正在扫描编码为: " + name + " 的元数据");
                    }
                    lstDiffMetaInfos.add(entityMetaDiffInfo);
                }

            } catch (Exception e) {
                String error = ResManager.loadKDString("实体元数据兼容性检查异常，错误内容：", "MetadataCheckUtils_6", "mpscmm-msplan-mservice", new Object[0]);
                logger.error(error, e);
                entityMetaDiffInfo.put("status", "2");
                entityMetaDiffInfo.put("error", error);
                lstDiffMetaInfos.add(entityMetaDiffInfo);
            }


        } catch (Exception e) {
            logger.error("数据兼容性检查异常", e);
        }
        return lstDiffMetaInfos;
    }

    /**
     * Parses the text of one deploy file with the DeployMetadata binder, with the same collection
     * PK-value setting that getAppByContent uses.
     */
    private static DeployMetadata getDeployMetadata(String dym) {
        DcxmlSerializer designMetaSerializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        designMetaSerializer.setColloctionIgnorePKValue(true);
        return (DeployMetadata) designMetaSerializer.deserializeFromString(dym, null);
    }

    /**
     * Starts a result map whose insertion order puts difftype and the default status "0" first;
     * getDiffMetaInfo changes status to "2" when a comparison fails.
     */
    public static Map<String, Object> buildMapRet(String diffType) {
        Map<String, Object> result = new LinkedHashMap();
        result.put("difftype", diffType);
        result.put("status", "0");
        return result;
    }

    /**
     * Writes the full stack trace of e, as printStackTrace prints it, into a string.
     */
    public static String getTrace(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        e.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
        return buffer.toString();
    }

    /**
     * Builds an index from app id to a one-entry map of app number to app name. Each entry reads
     * the first side's file when path1 is set and otherwise the second side's. Files that read as
     * null are skipped, and a later file with the same app id replaces the earlier entry.
     */
    public static Map<String, Map<String, Object>> getAppInfo(Map<String, Map<String, Object>> appFile) {
        Map<String, Map<String, Object>> appInfos = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> appInfo : appFile.entrySet()){
            Map<String, Object> value = appInfo.getValue();
            String path1 = (String) value.get("path1");
            String subPath1 = (String) value.get("subpath1");
            String path2 = (String) value.get("path2");
            String subPath2 = (String) value.get("subpath2");

            String appContent = null;
            if (path1 != null) {
                appContent = FileUtils.getFileContent(path1, subPath1);
            }else{
                appContent = FileUtils.getFileContent(path2, subPath2);
            }
            if (appContent != null){
                getAppByContent(appInfos,appContent);
            }
        }
        return appInfos;
    }

    /**
     * Stores number mapped to name under the app id only when a DesignAppMeta supplied an id. The
     * last DesignAppMeta and DesignAppMetaL in the list win, and the name stays null when no
     * DesignAppMetaL is present.
     */
    public static void getAppByContent(Map<String, Map<String, Object>> appInfos,String content){
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployMeta = (DeployAppMetadata) serializer.deserializeFromString(content, null);
        List<AbstractDesignMeta> designMetas = deployMeta.getDesignMetas();
        String number = null;
        String name = null;
        String appId = null;
        for (AbstractDesignMeta meta : designMetas) {
            if (meta instanceof DesignAppMeta){
                number = meta.getNumber();
                appId = ((DesignAppMeta) meta).getBizappId();
            }else if (meta instanceof DesignAppMetaL){
                name = ((DesignAppMetaL) meta).getName();
            }
        }
        if (appId != null){
            Map<String,Object> value = new LinkedHashMap<>();
            value.put(number, name);
            appInfos.put(appId,value);
        }
    }

}

/*
 * Downloads an app's baseline package and its branch package into a temporary directory and merges
 * both file lists into one comparison map. It then asks MetadataCheckUtils for the differences. A
 * difference with status 2 becomes an error line, and one flagged incompatible becomes a localized
 * line; the lines are joined with CRLF. A missing package ends the scan with empty text, an I/O
 * failure returns the exception trace, and the temporary directory is removed in every case.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.metadatascan.CompareDTO;
import kd.mpscmm.metadatascan.MetadataDTO;
import kd.mpscmm.msplan.mservice.service.metadatascan.utils.FileUtils;
import kd.mpscmm.msplan.mservice.service.metadatascan.utils.MetadataCheckUtils;

/**
 * 元数据差异扫描服务（msplan.MetadataCheckService）：下载应用的基线元数据包和分支元数据包，
 * 逐个元数据比对差异，返回不兼容差异及检查异常的文本；没有差异时返回空串。
 * The packages come from the artifact server, setting msplan.artifacts.host (MSPLAN_ARTIFACTS_HOST):
 * HOST/baseline/CLOUD-APP-dm-1.x.zip and HOST/BRANCH/CLOUD-APP-dm-1.x.zip.
 */
public class MetadataCheckService {
    private static final Log logger = LogFactory.getLog(MetadataCheckService.class);

    public String metadataCheck(MetadataDTO metadataDTO) {
        logger.info("元数据差异扫描开始：" + metadataDTO);
        // For cloud X and app id Y, the package is X-Y-dm-1.x.zip in both folders.
        String zipName = String.format("%s-%s-dm-1.x.zip", metadataDTO.getCloud(), metadataDTO.getAppid());
        // The system property wins over the environment variable, and a blank result falls back to
        // the built-in default.
        String host = System.getProperty("msplan.artifacts.host", System.getenv("MSPLAN_ARTIFACTS_HOST"));
        host = StringUtils.isBlank(host) ? "http://127.0.0.1:18080" : host;
        File dir = null;
        try {
            dir = Files.createTempDirectory("msplan_metascan_").toFile();
            Map<String, Map<String, Object>> compareFile = new LinkedHashMap<>();
            Map<String, Map<String, Object>> appFile = new LinkedHashMap<>();
            String[] folders = {"baseline", metadataDTO.getBranch()};
            for (int i = 0; i < folders.length; i++) {
                // The branch package goes to a folder named last, so the two downloads never share
                // a path whatever the branch is called.
                String path = dir.getPath() + File.separator + (i == 0 ? "baseline" : "last");
                Map<String, String> error = new HashMap<>(1);
                String name = FileUtils.downLoadFile(host + "/" + folders[i] + "/" + zipName, path, error);
                // 元数据包不存在时不做比对
                if (name == null || error.containsKey("msg")) {
                    logger.info("元数据包不存在，停止扫描：" + folders[i] + "/" + zipName);
                    // Returning here still runs the finally block, so partial downloads are
                    // removed.
                    return "";
                }
                // The last argument tags the files by source: 1 for baseline and 2 for the branch.
                FileUtils.getCompareFile(compareFile, appFile, FileUtils.getFileList(path), i + 1);
            }
            CompareDTO compareDTO = new CompareDTO();
            compareDTO.setCompareFile(compareFile);
            compareDTO.setAppInfo(FileUtils.getAppNumber(appFile));
            compareDTO.setCurrentVersion(metadataDTO.getBranch());
            List<String> lines = new ArrayList<>(8);
            for (Map<String, Object> diff : MetadataCheckUtils.getDiffMetas(compareDTO)) {
                // Status 2 is checked first, so an entry that is both an error and incompatible is
                // reported only as an error.
                if ("2".equals(diff.get("status"))) {
                    lines.add(String.format("%s[%s]：%s", diff.get("number"), diff.get("difftype"), diff.get("error")));
                } else if (Boolean.FALSE.equals(diff.get("compatibility"))) {
                    lines.add(String.format(ResManager.loadKDString("%1$s[%2$s]不兼容：%3$s", "MetadataCheckService_0",
                            "mpscmm-msplan-mservice", new Object[0]), diff.get("number"), diff.get("difftype"), diff.get("diffs")));
                }
            }
            return String.join("\r\n", lines);
        } catch (IOException e) {
            logger.error("元数据差异扫描异常", e);
            return MetadataCheckUtils.getTrace(e);
        } finally {
            if (dir != null) {
                org.apache.commons.io.FileUtils.deleteQuietly(dir);
            }
        }
    }
}

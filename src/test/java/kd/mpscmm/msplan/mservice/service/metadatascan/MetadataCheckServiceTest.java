/*
 * Runs the metadata check service end to end. Before each test, a temporary directory is served
 * over a local HTTP server, and its address is published in the system property
 * msplan.artifacts.host. Each test writes deploy metadata (.dym) files under baseline and branch
 * folders in mmc-pom-dm-1.x, then calls metadataCheck for app mmc/pom through the dispatch helper.
 * The last test skips the service and calls MetadataCheckUtils.getDiffMetas directly, with
 * template comparison enabled.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.ServeCommand;
import kd.mpscmm.metadatascan.CompareDTO;
import kd.mpscmm.metadatascan.MetadataDTO;
import kd.mpscmm.msplan.mservice.service.metadatascan.entity.CheckMetadataSerializer;
import kd.mpscmm.msplan.mservice.service.metadatascan.utils.MetadataCheckUtils;

public class MetadataCheckServiceTest {
    /**
     * Created in serve and deleted in stop, so each test starts from an empty artifact tree.
     */
    private Path dir;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        dir = Files.createTempDirectory("artifacts_test_");
        // The server is asked for port 0, and the port actually bound is read back from its
        // address for the property.
        server = ServeCommand.start(0, dir.toFile(), false);
        System.setProperty("msplan.artifacts.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        server.stop(0);
        // Clearing the property keeps later tests from reaching this stopped server.
        System.clearProperty("msplan.artifacts.host");
        org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
    }

    /**
     * Writes one deploy file. Its form meta carries the given model type, one Form item F1 and the
     * file name as its Number, and its entity meta lists the given field elements as items. The
     * folder is either "baseline" or the branch that is checked.
     */
    private void dym(String folder, String name, int version, String modelType, String fields) throws Exception {
        Path p = dir.resolve(folder + "/mmc-pom-dm-1.x/" + name);
        Files.createDirectories(p.getParent());
        Files.write(p, ("<DeployMetadata><Version>" + version + "</Version><DesignMetas><DesignFormMeta><Number>" + name
            + "</Number><BizappId>A1</BizappId><ModelType>" + modelType + "</ModelType><DataXml><![CDATA[<FormMetadata><Items>"
            + "<Form Id='F1' Key='x'/></Items></FormMetadata>]]></DataXml></DesignFormMeta><DesignEntityMeta><DataXml><![CDATA["
            + "<EntityMetadata><Items>" + fields + "</Items></EntityMetadata>]]></DataXml></DesignEntityMeta></DesignMetas></DeployMetadata>")
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The branch name goes into MetadataDTO together with the app parts "mmc" and "pom", and the
     * service returns the report as one string.
     */
    private static String check(String branch) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "MetadataCheckService", "metadataCheck",
            new MetadataDTO("mmc", "pom", branch));
    }

    @Test
    public void reportsIncompatibleChangesAndFailedChecksOnly() throws Exception {
        String qty = "<DecimalField Id='P1' Key='qty' FieldName='FQTY' Type='BigDecimal'/>";
        String remark = "<TextField Id='P2' Key='remark' FieldName='FREMARK'/>";
        // pom_a changes the qty field type from BigDecimal to Integer, which must appear as an
        // incompatible Modify line.
        dym("baseline", "pom_a.dym", 1, "BillFormModel", qty + remark);
        dym("patch", "pom_a.dym", 2, "BillFormModel", qty.replace("BigDecimal", "Integer") + remark);
        // pom_b only adds the remark field, and the test expects no line for it.
        dym("baseline", "pom_b.dym", 1, "BillFormModel", qty);
        dym("patch", "pom_b.dym", 2, "BillFormModel", qty + remark);
        // pom_c uses a model type the serializer refuses, so both its form and its entity are
        // expected as failed checks.
        dym("baseline", "pom_c.dym", 1, "NoSuchModel", qty);
        dym("patch", "pom_c.dym", 2, "NoSuchModel", "");
        // pom_d removes qty, but both files carry version 3, and the test expects no line for it.
        dym("baseline", "pom_d.dym", 3, "BillFormModel", qty);
        dym("patch", "pom_d.dym", 3, "BillFormModel", "");
        // an archive member with no type is passed over
        Files.write(dir.resolve("patch/mmc-pom-dm-1.x/LICENSE"), new byte[0]);
        // The report is split on CRLF. Three lines are expected: one for pom_a's entity and two
        // for pom_c.
        String[] lines = check("patch").split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("pom_a.dym[EntityMetadata]") && lines[0].contains("Modify DecimalField qty Type: BigDecimal -> Integer [incompatible]"));
        assertTrue(lines[1].startsWith("pom_c.dym[FormMetadata]") && lines[2].startsWith("pom_c.dym[EntityMetadata]"));
        assertFalse(String.join("", lines).contains("pom_b") || String.join("", lines).contains("pom_d"));
    }

    @Test
    public void missingPackageGivesNoDifferences() throws Exception {
        dym("baseline", "pom_a.dym", 1, "BillFormModel", "");
        // No feature_sit folder exists on the server, so the result must be the empty string, not
        // an error.
        assertEquals("", check("feature_sit"));
    }

    @Test
    public void formInheritingATemplateIsComparedWithTheTemplateItems() throws Exception {
        // the baseline form carries the template's control itself, the new one inherits it from template tpl
        String deploy = "<DeployMetadata><Version>%d</Version><DesignMetas><DesignFormMeta><Number>pom_t.dym</Number><ModelType>"
            + "BillFormModel</ModelType><DataXml><![CDATA[<FormMetadata>%s<Items><Form Id='F1' Key='x'/>%s</Items></FormMetadata>]]>"
            + "</DataXml></DesignFormMeta></DesignMetas></DeployMetadata>";
        // Local files rather than served ones: path1 holds the older metadata and path2 the newer.
        Path old = dir.resolve("old.dym");
        Path last = dir.resolve("last.dym");
        Files.write(old, String.format(deploy, 1, "", "<Button Id='T1' Key='bar'/>").getBytes(StandardCharsets.UTF_8));
        Files.write(last, String.format(deploy, 2, "<ParentId>P0</ParentId><InheritPath>tpl</InheritPath>", "").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> files = new HashMap<>();
        files.put("path1", old.toString());
        files.put("path2", last.toString());
        CompareDTO dto = new CompareDTO();
        // The compare entry is keyed by the form number that is written into both files.
        dto.setCompareFile(Collections.singletonMap("pom_t.dym", files));
        dto.setAppInfo(Collections.emptyMap());
        dto.setEnableTemplate(true);
        // The template is read with base null, so it holds only its own Button T1 item.
        dto.setBaseMetaTemplate(Collections.singletonMap("tplform", new CheckMetadataSerializer("BillFormModel")
            .deserializeFromXml("<FormMetadata><Items><Button Id='T1' Key='bar'/></Items></FormMetadata>", null)));
        List<Map<String, Object>> diffs = MetadataCheckUtils.getDiffMetas(dto);
        // One entry comes back for pom_t.dym, and its empty diffs list means the inherited button
        // counts as present.
        assertEquals(1, diffs.size());
        assertEquals(Collections.emptyList(), diffs.get(0).get("diffs"));
    }
}

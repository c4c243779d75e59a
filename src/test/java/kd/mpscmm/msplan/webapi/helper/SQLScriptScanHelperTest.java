/*
 * Builds a temporary application folder with a registration xml, a metadata file and SQL scripts,
 * runs SQLScriptScanHelper.scanMetadataAndSqlFile over it, and checks both the returned error text
 * and the rows written to msplan_metasql_checklog. The fixture maps table T_MSPLAN_GEMAPPING to
 * entity msplan_gemapping and whitelists that table for branch b1, app msplan and error type 3.
 * Each test gets its own temp root, which the helper's deleteFile removes afterwards.
 */
package kd.mpscmm.msplan.webapi.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;

public class SQLScriptScanHelperTest {
    private Path root;

    @Before
    public void data() throws Exception {
        // CREATE IF NOT EXISTS keeps rows from earlier runs, so the DELETE statements empty both
        // dictionary tables before the two mapping rows go in.
        Runner.load(JSON.parseObject("{'sql': ['CREATE TABLE IF NOT EXISTS t_meta_tablediction (ftablename VARCHAR(100), fmainentityid VARCHAR(50))',"
            + " 'CREATE TABLE IF NOT EXISTS t_meta_entityinfo (fentityid VARCHAR(50), fentitykey VARCHAR(100))',"
            + " 'DELETE FROM t_meta_tablediction', 'DELETE FROM t_meta_entityinfo',"
            + " \"INSERT INTO t_meta_tablediction VALUES ('T_MSPLAN_GEMAPPING', 'E1')\", \"INSERT INTO t_meta_entityinfo VALUES ('E1', 'msplan_gemapping')\"],"
            + "'msplan_metasql_checklog': [], 'msplan_metasql_whitelist': [{'id': 1, 'gitbranch': 'b1', 'appid': 'msplan', 'errortype': '3',"
            + " 'metadatakey': 'msplan_gemapping', 'tablename': 'T_MSPLAN_GEMAPPING'}]}"));
        root = Files.createTempDirectory("scan_test_");
    }

    @After
    public void clean() {
        SQLScriptScanHelper.deleteFile(root.toFile());
    }

    /**
     * Writes text in the given charset under datamodel/1.5/main/msplan, creating any missing
     * parent folders.
     */
    private void file(String name, String text, Charset cs) throws Exception {
        Path p = root.resolve("datamodel/1.5/main/msplan/" + name);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(cs));
    }

    /**
     * Each log row becomes errortype, then level, then "W " if whitelisted or " " otherwise, then
     * table name and script name. A TreeSet sorts the rows and drops duplicates, so comparisons
     * ignore the order of insertion.
     */
    private Set<String> logs() {
        Set<String> logs = new TreeSet<>();
        for (DynamicObject r : QueryServiceHelper.query("msplan_metasql_checklog", "errortype,level,iswhitelist,tablename,sqlname", null)) {
            logs.add(r.getString("errortype") + r.getString("level") + (r.getBoolean("iswhitelist") ? "W " : " ")
                + r.getString("tablename") + r.getString("sqlname"));
        }
        return logs;
    }

    @Test
    public void scanLogsEachRuleAndSkipsWhitelistedFromErrors() throws Exception {
        // Registers three scripts. 2_c.sql is written in GBK with a Chinese comment line, so it is
        // not UTF-8.
        file("msplan.xml", "<s><a>dbschema/1_a.sql</a><a>preinsdata/1_b.sql</a><a>preinsdata/2_c.sql</a></s>", StandardCharsets.UTF_8);
        file("metadata/msplan_gemapping.dym", "<DeployMetadata/>", StandardCharsets.UTF_8);
        // T_MSPLAN_GEMAPPING has a primary key. T_MSPLAN_GM_X has none and a lowercase column
        // fcode.
        file("dbschema/1_a.sql", "CREATE TABLE T_MSPLAN_GEMAPPING (FID BIGINT NOT NULL, FNUMBER BIGINT, FNAME NVARCHAR(100),"
            + " FSTATUS CHAR(1), FENABLE CHAR(1), FMODELENTITY BIGINT, FDATASOURCE BIGINT, CONSTRAINT PK_GM PRIMARY KEY (FID));\n"
            + "CREATE TABLE T_MSPLAN_GM_X (FID BIGINT, fcode NVARCHAR(10));\n", StandardCharsets.UTF_8);
        file("preinsdata/1_b.sql", "CREATE TABLE T_MSPLAN_TMP (FID BIGINT);\nINSERT INTO T_BOS_DEMO (FID) VALUES (1);\n", StandardCharsets.UTF_8);
        file("preinsdata/2_c.sql", "-- 预置数据\nINSERT INTO T_MSPLAN_TMP (FID) VALUES (1);\n", Charset.forName("GBK"));
        String error = SQLScriptScanHelper.scanMetadataAndSqlFile(root, "R1", "b1", "msplan");
        Set<String> expected = new TreeSet<>(java.util.Arrays.asList("1C T_MSPLAN_GM_X", "2A T_MSPLAN_GM_X1_a.sql",
            "2A T_MSPLAN_TMP1_b.sql", "3BW T_MSPLAN_GEMAPPING1_a.sql", "5C 1_b.sql", "6C 2_c.sql", "7C 1_a.sql"));
        assertEquals(expected, logs());
        // The error text must report GM_X's missing primary key and its lowercase column fcode.
        assertTrue(error.contains("[T_MSPLAN_GM_X]，不存在创建主键脚本") && error.contains("[fcode]未大写"));
        // The error text must not contain the field-type-mismatch message or T_MSPLAN_TMP, even
        // though T_MSPLAN_TMP has type-2 log rows.
        assertFalse(error.contains("字段类型不一致") || error.contains("T_MSPLAN_TMP"));
    }

    @Test
    public void missingAppXmlIsLogged() throws Exception {
        // No msplan.xml is written, only a script.
        file("dbschema/1_a.sql", "CREATE TABLE T_X (FID BIGINT);\n", StandardCharsets.UTF_8);
        String error = SQLScriptScanHelper.scanMetadataAndSqlFile(root, "R1", "b1", "msplan");
        assertTrue(error.contains("不存在msplan应用脚本注册的xml文件"));
        // The missing registration xml is reported in the error text, and exactly one log row is
        // written.
        assertEquals(1, logs().size());
    }
}

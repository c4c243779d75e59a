/*
 * Checks two shared helpers: that MetaHelper turns the msplan_checkresult entity into a tree of
 * head fields and entry fields, and that PlanOrderCacheMrg keeps separate data and loaded-only
 * markers per key and clears them by key prefix.
 */
package kd.mpscmm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.colsAssist.MetaHelper;

public class CommonJobsTest {

    @Test
    public void metaHelperBuildsHeadAndEntryNodes() {
        TreeNode root = new MetaHelper("msplan_checkresult").buildTree("");
        assertEquals("资源检查结果", root.getText());
        List<String> ids = root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
        assertTrue(ids.contains("billno"));
        TreeNode entry = root.getChildren().stream().filter(n -> "entryentity".equals(n.getId())).findFirst().get();
        // Fields of an entry are expected as children of the entry node, with ids prefixed by the
        // entry key.
        assertTrue(entry.getChildren().stream().anyMatch(n -> "entryentity.bizorg".equals(n.getId())));
        assertTrue(new MetaHelper("msplan_checkresult").buildTree2JSON().contains("\"text\":\"结果明细\""));
    }

    @Test
    public void planOrderCachePutsReadsAndClearsFlags() {
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        assertEquals("PLAN_ORDER_DROPSTATUS_100", type);
        PlanOrderCacheMrg.putCache(type, "9001", "true");
        // loaded records that key 9002 was looked up without storing data, which isData rejects
        // and isLoaded accepts.
        PlanOrderCacheMrg.loaded(type, "9002");
        assertEquals("true", PlanOrderCacheMrg.getCache(type, "9001"));
        assertTrue(PlanOrderCacheMrg.isData(PlanOrderCacheMrg.getCache(type, "9001")));
        assertFalse(PlanOrderCacheMrg.isData(PlanOrderCacheMrg.getCache(type, "9002")));
        assertTrue(PlanOrderCacheMrg.isLoaded(PlanOrderCacheMrg.getCache(type, "9002")));
        // Prefix 900 covers both 9001 and 9002, so the whole type becomes empty, whether a key
        // held data or only a loaded marker.
        PlanOrderCacheMrg.clearCacheWithPrefix(type, "900");
        assertNull(PlanOrderCacheMrg.getCache(type, "9001"));
        assertTrue(PlanOrderCacheMrg.getCache(type).isEmpty());
    }
}

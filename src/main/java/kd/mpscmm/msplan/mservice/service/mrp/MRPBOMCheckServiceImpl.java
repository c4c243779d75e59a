/*
 * Checks a JSON array of BOM rows (parent material, child material, replacement plan) for cycles
 * and returns a JSON result whose "data" array holds one entry per problem found, each with the
 * materials involved and, where rows are found, the offending rows under "boms". The rows are
 * first indexed by parent material, by child material and by replacement plan. A second pass then
 * feeds each parent-child pair into a TNode graph, rejecting and reporting any edge that would
 * close a loop. Replacement plans that share any child material are merged into one substitute
 * set. Each set is then reported when one member sits above another in the graph. "success" is
 * always "1"; problems appear only as data entries.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.mservice.mrp.api.IMRPBOMCheckService;

/**
 * cyclic check for child and alt child.
 */
public class MRPBOMCheckServiceImpl implements IMRPBOMCheckService {

    @Override
    public String bomCyclicCheck(String bomJson) {
        JSONObject result = new JSONObject();
        JSONArray datas = new JSONArray();
        result.put("success", "1");
        result.put("data", datas);

        // Blank input is rejected before parsing, so callers get an exception rather than an empty
        // result.
        if (StringUtils.isBlank(bomJson)) {
            throw new KDBizException("bomJson is empty.");
        }

        // bom rows
        JSONArray boms = JSONArray.parseArray(bomJson);
        HashMap<String, TNode> nodes = new HashMap<>();
        HashMap<String, Set<String>> mGroups = new HashMap<>();
        List<Set<String>> groups = new ArrayList<>(10);
        // The two row indexes map a material id to every row index where it is the parent or the
        // child; appendErrorMsg intersects them to find the row for one parent-child link.
        Map<String, List<Integer>> pid2Rows = new HashMap<>(boms.size());
        Map<String, List<Integer>> cid2Rows = new HashMap<>(boms.size());
        // Rows that carry a replacement plan, grouped first by the string form of a row field and
        // then by plan id; appendReplaceErrorMsg uses it to pull whole plans back out.
        Map<String, Map<Long, List<Integer>>> bomId2Rows = new HashMap<>(boms.size());

        for (int i = 0; i < boms.size(); ++i) {
            final Object obj = boms.get(i);
            // Array elements that are not JSON objects are skipped here and in the graph pass, so
            // they never reach any index.
            if (obj instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject)obj;
                // String.valueOf turns a missing field into "null", so all rows lacking a material
                // id share one "null" node.
                String cId = String.valueOf(jsonObject.get("entrymaterialid"));
                String pId = String.valueOf(jsonObject.get("materialid"));

                // fastjson's getLongValue yields 0 for an absent field, so such rows join no
                // replacement group.
                Long replaceId = jsonObject.getLongValue("entryreplaceplan");
                if (replaceId > 0) {
                    // Collects, per plan id, the child materials listed in that plan.
                    Set<String> group = mGroups.computeIfAbsent(replaceId.toString(), k -> new HashSet<>(5));
                    group.add(cId);

                    Map<Long, List<Integer>> map = bomId2Rows.computeIfAbsent(String.valueOf(jsonObject.get("")), k -> new HashMap<>(4));
                    List<Integer> bomRows = map.computeIfAbsent(replaceId, k -> new ArrayList<>(16));
                    bomRows.add(i);
                }

                List<Integer> pRows = pid2Rows.computeIfAbsent(pId, k -> new ArrayList<>(16));
                pRows.add(i);

                List<Integer> cRows = cid2Rows.computeIfAbsent(cId, k -> new ArrayList<>(16));
                cRows.add(i);
            }
        }

        // Builds disjoint substitute sets: each plan's set absorbs every existing set it overlaps,
        // so links carry through. Example: plans {m1,m2}, {m2,m3}, {m4} end as {m1,m2,m3} and
        // {m4}.
        for (Set<String> group : mGroups.values()) {
            // merge groups
            if (groups.isEmpty()) {
                groups.add(group);
            } else {
                Set<String> merge = new HashSet<>(group);
                List<Set<String>> copyGroups = new ArrayList<>(10);
                for (int i = 0, isInteracted; i < groups.size(); ++i) {
                    Set<String> old = groups.get(i);
                    isInteracted = 0;
                    for (String mId : group) {
                        if (old.contains(mId)) {
                            isInteracted = 1;
                            break;
                        }
                    }

                    if (isInteracted == 1) {
                        merge.addAll(old);
                    } else {
                        copyGroups.add(old);
                    }
                }

                // A shorter copy means at least one old set was absorbed, so the merged set
                // replaces them; otherwise the plan's set is added as a new disjoint set.
                if (copyGroups.size() != groups.size()) {
                    copyGroups.add(merge);
                    groups = copyGroups;
                } else {
                    groups.add(group);
                }
            }
        }

        for (final Object obj : boms) {
            if (obj instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject)obj;

                String pId = String.valueOf(jsonObject.get("materialid"));
                String cId = String.valueOf(jsonObject.get("entrymaterialid"));

                // A row whose parent and child are the same material is skipped, so no node
                // becomes its own parent.
                if (pId.equals(cId)) {
                    continue;
                }

                buildStruct(nodes, pId, cId, jsonObject, boms, datas, pid2Rows, cid2Rows);
            }
        }

        // Every pair of distinct set members that both appear in the graph is tested in both
        // directions; cycleChecker is cleared per test because isAncestor only appends to it.
        Set<String> check = new HashSet<>(16);
        List<TNode> cycleChecker = new ArrayList<>();
        for (Set<String> group : groups) {
            check.clear();
            for (String m1 : group) {
                for (String m2 : group) {
                    if (StringUtils.equals(m1, m2)) {
                        continue;
                    }
                    TNode n1 = nodes.get(m1);
                    TNode n2 = nodes.get(m2);

                    if (n1 == null || n2 == null) {
                        continue;
                    }

                    String key1 = String.format("", m1, m2);
                    String key2 = String.format("", m2, m1);
                    cycleChecker.clear();
                    if (check.contains(key1) || check.contains(key2)) {
                        continue;
                    } else if (TNode.isAncestor(n1, n2, cycleChecker)) {
                        appendReplaceErrorMsg(cycleChecker, group, m2, datas, boms, pid2Rows, cid2Rows, bomId2Rows);
                    } else if (TNode.isAncestor(n2, n1, cycleChecker)) {
                        appendReplaceErrorMsg(cycleChecker, group, m1, datas, boms, pid2Rows, cid2Rows, bomId2Rows);
                    }
                    check.add(key1);
                    check.add(key2);
                }
            }
        }

        return result.toJSONString();
    }

    /**
     * append alt child cycle msg.
     */
    private void appendReplaceErrorMsg(
        List<TNode> cycleChecker, Set<String> group, String cId, JSONArray datas,
        JSONArray boms, Map<String, List<Integer>> pid2Rows, Map<String, List<Integer>> cid2Rows, Map<String, Map<Long, List<Integer>>> bomId2Rows) {
        // Reports a substitute set whose members are stacked in the graph. The data entry lists
        // all set materials. The rows reported are the path rows from cId downward, plus the rows
        // of every replacement plan whose child materials all lie inside the set.
        List<String> mIds = new ArrayList<>(cycleChecker.size());
        for (TNode n : cycleChecker) {
            mIds.add(n.toString());
        }
        JSONObject newObj = appendMaterialMsg(new ArrayList<>(group), datas);
        Set<String> check = new HashSet<>(group.size());
        List<JSONObject> currentEntrys = new ArrayList<>(16);
        for (String c : group) {
            // Materials already covered by a matched plan are skipped so their plans are not
            // scanned again.
            if (check.contains(c)) {
                continue;
            }
            List<Integer> list = cid2Rows.get(c);
            if (list != null) {
                for (Integer idx : list) {
                    // Looks up the plans grouped under the same row field that was used as the key
                    // when the index was filled.
                    Map<Long, List<Integer>> map = bomId2Rows.get(String.valueOf(boms.getJSONObject(idx).get("")));
                    if (map != null) {
                        for (List<Integer> entry : map.values()) {
                            // A plan counts only if every one of its rows has a child inside the
                            // set; the first outside material discards it.
                            boolean isMatch = true;
                            List<JSONObject> current = new ArrayList<>(entry.size());
                            Set<String> currentCheck = new HashSet<>(entry.size());
                            for (Integer i : entry) {
                                JSONObject bom = boms.getJSONObject(i);
                                String mid = String.valueOf(bom.get("entrymaterialid"));
                                if (!group.contains(mid)) {
                                    isMatch = false;
                                    break;
                                } else {
                                    current.add(bom);
                                    currentCheck.add(mid);
                                }
                            }

                            if (isMatch) {
                                currentEntrys.addAll(current);
                                check.addAll(currentCheck);
                            }
                        }
                    }
                }
            }
            check.add(c);
        }
        appendErrorMsg(cId, mIds, currentEntrys, newObj, boms, pid2Rows, cid2Rows);
    }

    /**
     * build normal non-cycle struct.
     */
    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, JSONObject jsonObject, JSONArray boms, JSONArray datas,
                             Map<String, List<Integer>> pid2Rows, Map<String, List<Integer>> cid2Rows) {
        // Adds one parent-child edge unless it would close a cycle. A cycle is possible only when
        // both nodes already exist and the child is an ancestor of the parent. Example with rows
        // A→B, B→C, C→A: after two rows A, B and C are at levels 0, 1 and 2. For C→A, 2 > 0 and A
        // is C's ancestor, so the path [B, C] is returned. The report then lists rows A→B, B→C and
        // C→A, and no edge is added.
        TNode pn, cn;
        List<TNode> cycleChecker = new ArrayList<>();
        boolean isCheck = true;
        if (nodes.containsKey(pId)) {
            pn = nodes.get(pId);
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);

                int cLevel = cn.getLevel();
                int pLevel = pn.getLevel();
                // An ancestor always has a smaller level than its descendants, so the level
                // comparison cheaply rules out most edges before the upward walk.
                if (pLevel > cLevel && TNode.isAncestor(pn, cn, cycleChecker)) {
                    List<String> mIds = new ArrayList<>(cycleChecker.size());
                    for (TNode n : cycleChecker) {
                        mIds.add(n.toString());
                    }
                    List<String> all = new ArrayList<>(2);
                    all.add(pId);
                    all.add(cId);
                    JSONObject newObj = appendMaterialMsg(all, datas);
                    appendErrorMsg(cId, mIds, Collections.singletonList(jsonObject), newObj, boms, pid2Rows, cid2Rows);
                    isCheck = false;
                }
            } else {
                cn = new TNode(cId);
            }
        } else {
            pn = new TNode(pId);
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);
            } else {
                cn = new TNode(cId);
            }
        }

        if (isCheck) {
            pn.addChild(cn);
        }
        // Both nodes are registered even when the edge was refused, so later rows and the
        // substitute-set pass can still find them.
        nodes.put(cId, cn);
        nodes.put(pId, pn);
    }

    /**
     * Adds a data entry listing the given materials and returns it so appendErrorMsg can attach
     * its "boms" list.
     */
    private JSONObject appendMaterialMsg(List<String> all, JSONArray datas) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("materials", all);
        datas.add(jsonObject);
        return jsonObject;
    }

    /**
     * Walks the path link by link, starting at cId and then moving along mIds, so each pair (p, c)
     * selects the rows present in both p's parent rows and c's child rows. The supplied extra
     * entries are appended after the path rows.
     */
    private void appendErrorMsg(String cId, List<String> mIds, List<JSONObject> currentEntrys, JSONObject newObj, JSONArray boms,
                                Map<String, List<Integer>> pid2Rows, Map<String, List<Integer>> cid2Rows) {
        String p = cId;
        List<JSONObject> list = new ArrayList<>(mIds.size());
        newObj.put("boms", list);
        for (String c : mIds) {
            Set<Integer> rows = new HashSet<>(pid2Rows.getOrDefault(p, new ArrayList<>(2)));
            List<Integer> cRows = new ArrayList<>(rows.size());
            for (Integer idx : cid2Rows.getOrDefault(c, new ArrayList<>(2))) {
                if (rows.contains(idx)) {
                    cRows.add(idx);
                }
            }
            for (Integer idx : cRows) {
                list.add(boms.getJSONObject(idx));
            }
            p = c;
        }
        list.addAll(currentEntrys);
    }
}

/*
 * Material node in a parent-child graph that keeps a level for every node, pushing a node below
 * its parents whenever a link would otherwise break that order. addChild links both sides and
 * pushes the child, with its subtree, downward through sink. sink throws once a level exceeds 99.
 * isAncestor walks parent links upward and records the path. Equality and hashing use only the
 * material id, so the parent and child sets treat nodes with the same id as one.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TNode {

    private final Set<TNode> parents = new HashSet<>();

    private final Set<TNode> children = new HashSet<>();

    private final String mId;

    /**
     * Starts at 0; links only ever raise it.
     */
    private int level = 0;

    public TNode(String mId) {
        this.mId = mId;
    }

    private void addParent(TNode parent) {
        // Example: a parent at level 3 and this node at 1 sinks this node by 3, to level 4.
        if (parent.level >= level) {
            sink(parent.level - level + 1, this);
        }
        parents.add(parent);
    }

    public void addChild(TNode child) {
        // A repeated link is ignored, so levels are not pushed twice.
        if (children.contains(child)) {
            return;
        }
        // Example: this node and the child both at level 2 sinks the child by 1, to level 3.
        if (child.level <= level) {
            sink(this.level - child.level + 1, child);
        }
        children.add(child);
        // The child's level was already raised above this node, so the sink check inside addParent
        // does not fire again.
        if (!child.parents.contains(this)) {
            child.addParent(this);
        }
    }

    /**
     * push the node down by delta levels and keep all its children below it.
     * a level above 99 is treated as an overflow of the low level code.
     */
    private static void sink(int delta, TNode node) {
        node.level += delta;
        if (node.level > 99) {
            throw new KDBizException(new ErrorCode("OVERFLOW_MAX_LLC", ResManager.loadKDString("", "TNode_0", "", new Object[0])), node.mId, node.level);
        }
        // Children already deeper than the new level are left alone; the others are pushed to one
        // below this node, and their own children follow recursively.
        for (TNode child : node.children) {
            if (child.level > node.level) {
                continue;
            }
            sink(node.level - child.level + 1, child);
        }
    }

    public Set<TNode> getParents() {
        return parents;
    }

    public Set<TNode> getChildren() {
        return children;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return mId;
    }

    /**
     * Returns true when child is among parent's transitive parents. The path is appended as the
     * recursion unwinds, so the list starts at the node whose direct parent is child and ends with
     * parent itself. No visited set is kept, so nodes reachable by several routes are walked
     * again.
     */
    public static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker) {
        if (parent.parents.contains(child)) {
            cycleChecker.add(parent);
            return true;
        }
        for (TNode p : parent.parents) {
            if (isAncestor(p, child, cycleChecker)) {
                cycleChecker.add(parent);
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TNode) {
            return Objects.equals(mId, ((TNode)obj).mId);
        }
        return false;
    }
}

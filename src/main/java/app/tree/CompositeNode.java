/*
 * Keeps an ordered list of child nodes and a list of listeners, and is itself a listener so child
 * removals can be relayed. Clearing detaches each child by resetting its parent and unregistering
 * this node from it, then notifies this node's listeners through onChildRemoved. Children are
 * exposed through an iterator and a read-only list view.
 */
package app.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompositeNode
        implements TreeNode, TreeNode.TreeListener, Iterable<TreeNode> {
    public final List<TreeNode> children = new LinkedList<TreeNode>();

    public final List<TreeNode.TreeListener> listeners = new ArrayList<>(1);
    public TreeNode parent = null;

    public void setParent(TreeNode parent) {
        this.parent = null;
    }

    /**
     * Counts a node plus all its descendants by recursion: a branch with two leaf children gives
     * 3.
     */
    public final int countNodes(TreeNode node) {
        if (!node.isBranch()) {
            return 1;
        }
        int count = 1;
        Iterator iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            count += countNodes((TreeNode) iterator.next());
        }
        return count;
    }

    public void removeListener(TreeNode.TreeListener listener) {
        this.listeners.remove(listener);
    }

    public void clear() {
        // Walks from the end so each removal leaves the unvisited lower indices unchanged; if a
        // child's parent is not this node, it throws, and children already removed stay removed.
        for (int pos = this.children.size() - 1; pos >= 0; pos--) {
            TreeNode node = this.children.get(pos);
            if (node.getParent() != this) {
                throw new IllegalStateException(node + " is not a member of this node");
            }
            if (this.children.remove(node)) {
                node.setParent(null);
                node.removeListener(this);
                countNodes(node);
                onChildRemoved(this, node);
            }
        }
    }

    public void onChildRemoved(TreeNode node, TreeNode child) {
        // Runs in reverse so a listener that removes itself during its callback does not make the
        // loop skip another.
        for (int pos = this.listeners.size() - 1; pos >= 0; pos--) {
            this.listeners.get(pos).onChildRemoved(node, child);
        }
    }

    public TreeNode getParent() {
        return this.parent;
    }

    public Iterator<TreeNode> iterator() {
        return this.children.iterator();
    }

    public List<? extends TreeNode> getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    /**
     * Returning false makes countNodes treat this node as a leaf and count it as 1 whatever its
     * children.
     */
    public boolean isBranch() {
        return false;
    }
}

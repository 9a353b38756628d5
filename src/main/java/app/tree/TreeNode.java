package app.tree;

import java.util.List;

public interface TreeNode {

    /**
     * Returns this node's parent or <code>null</code> if this node has no parent.
     *
     * @return this node's parent TreeNode, or <code>null</code> if this node has no parent
     */
    TreeNode getParent();

    public void setParent(TreeNode parent);

    List<? extends TreeNode> getChildren();

    /**
     * countNodes descends into a node's children only when this returns true.
     */
    boolean isBranch();

    interface TreeListener {

        /**
         * The first argument is the node a child left, the second is that removed child.
         */
        void onChildRemoved(TreeNode node, TreeNode child);

    }

    void removeListener(TreeNode.TreeListener listener);

}

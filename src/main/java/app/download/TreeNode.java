/*
 * Represents one page in a tree of links, where each node keeps its child pages in a set and takes
 * its identity from name alone. The name field acts as the page URL and the url field holds the
 * page's HTML, as the accessors show.
 */
package app.download;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class TreeNode {
    public int id;
    /**
     * A HashSet using the equals and hashCode below, so at most one child per name is kept and
     * adding a second is ignored.
     */
    public final Set<TreeNode> children;
    public int level;
    public String name;
    public String url;
    public boolean visible = true;

    public TreeNode(int id, int level, String name, String url) {
        this.id = id;
        this.level = level;
        this.name = name;
        this.url = url;
        this.children = new HashSet<>();
    }

    /**
     * Compares names only; a node whose name is null never equals another node, because the null
     * check returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeNode treeNode = (TreeNode) o;
        String str = this.name;
        return str != null && str.equals(treeNode.name);
    }

    /**
     * Matches equals by hashing only the name, with 0 for a null name.
     */
    @Override
    public int hashCode() {
        String str = this.name;
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public String toString() {
        String str = this.name;
        return str == null ? "" : str;
    }

    /** The page URL (the node's name, its key among its siblings). */
    public String getUrl() {
        return this.name;
    }

    public Set<TreeNode> getChildren() {
        return this.children;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Stores the flag in the visible field, so the selected state and visibility are the same
     * value.
     */
    public void setSelected(boolean isVisible) {
        this.visible = isVisible;
    }

    public boolean isSelected() {
        return visible;
    }

    /** The page's HTML, kept in the url field. */
    public void setHtml(String url) {
        this.url = url;
    }

    public String getHtml() {
        return this.url;
    }

    /**
     * Adds a child node unless the parent is at level 1 or below and the link looks like a root
     * page; deeper levels accept every link. parentRawDomain and isVisible do not affect the
     * result.
     */
    public void addLink(int id, int level, String name, String url, String parentRawDomain, int parentLevel, boolean isVisible) {
        // The root-page check: no query string, and a path that is empty after AppUtils.trim with
        // "/", as for a name whose path is just "/".
        if (!(parentLevel > 1)) {
            Uri uri = Uri.parse(name);
            if (TextUtils.isEmpty(uri.getQuery())) {
                if (TextUtils.isEmpty(AppUtils.trim(uri.getPath(), "/"))) {
                    return;
                }
            }
        }
        // The set drops this new node if a child with the same name already exists.
        this.children.add(new TreeNode(id, level, name, url));
    }

    public int getRequestId() {
        return this.id;
    }
}

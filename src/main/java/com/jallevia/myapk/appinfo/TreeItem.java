/*
 * Represents a node in a selectable tree identified by its name2 path, which is also the basis of
 * equality and of prefix checks against other nodes. Two child lists exist. childItems is set from
 * outside and is transient. children is filled by refreshSelection and is the only list written to
 * a Parcel, so parcelling nests nodes recursively. Parent, depth, checked and expanded state are
 * transient and are lost when the node is serialized or parcelled.
 */
package com.jallevia.myapk.appinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.myapk.fwa.model.BaseItem;
import com.jallevia.myapk.storage.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeItem extends BaseItem implements Serializable {
    private String name2;
    private boolean selected2;
    private boolean partiallySelected;
    private boolean allSelected;
    /**
     * Transient, so neither Java serialization nor the Parcel carries it; after rebuilding it is
     * null until set again.
     */
    private transient List<TreeItem> childItems;
    private transient TreeItem parent;
    private transient int depth;
    private transient boolean checked, expanded;
    /**
     * Parcelled with writeTypedList and read back with the same CREATOR, so every child brings its
     * own children along.
     */
    private List<TreeItem> children;

    public TreeItem() {
        super();
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, name2, three flag bytes, then the
     * child list.
     */
    protected TreeItem(Parcel in) {
        super(in);
        name2 = in.readString();
        selected2 = in.readByte() != 0;
        partiallySelected = in.readByte() != 0;
        allSelected = in.readByte() != 0;
        children = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<TreeItem> CREATOR = new Parcelable.Creator<TreeItem>() {
        @Override
        public TreeItem createFromParcel(Parcel in) {
            return new TreeItem(in);
        }

        @Override
        public TreeItem[] newArray(int size) {
            return new TreeItem[size];
        }
    };

    /**
     * Copies every entry of childItems into children once, relying on equals by name2 to skip
     * entries already present. For children A selected and B not, allSelected becomes true,
     * selected2 false and children holds A and B.
     */
    public void refreshSelection() {
        if (children == null) {
            children = new ArrayList<>();
        }
        // Reset before the scan, so allSelected ends true only when at least one current child is
        // selected.
        allSelected = false;
        if (AppUtils.isNotEmpty(childItems)) {
            boolean all = true;
            for (TreeItem child : childItems) {
                if (child.isSelected()) {
                    allSelected = true;
                    if (!children.contains(child)) {
                        children.add(child);
                    }
                } else if (!child.isSelected()) {
                    all = false;
                    if (!children.contains(child)) {
                        children.add(child);
                    }
                }
            }
            // Set only when childItems has entries, so with no children the node's own selection
            // is left unchanged.
            selected2 = all;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int getLimit() {
        return 1100;
    }

    public boolean shouldAdd(TreeItem other) {
        // A candidate needs a non-empty name2 that starts with this node's name2: with this at
        // "/a", "/a/b" qualifies and "/b" does not.
        if (other == null || other.getName2() == null || other.getName2().length() < 1) {
            return false;
        } else if (!other.getName2().startsWith(name2)) {
            return false;
        } else if (!AppUtils.isNotEmpty(children)) {
            return true;
        }

        // A qualifying node is rejected once children already holds a node with the same name2.
        return !children.contains(other);
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setParent(TreeItem parent) {
        this.parent = parent;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setChildItems(List<TreeItem> childItems) {
        this.childItems = childItems;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TreeItem)) {
            return false;
        }

        // Two nodes are equal only when both share a non-null name2, so a node with a null name2
        // equals nothing, not even itself.
        return ((TreeItem)obj).getName2() != null && ((TreeItem)obj).getName2().equals(getName2());
    }

    @Override
    public int hashCode() {
        return getName2() != null ? getName2().hashCode() : 0;
    }

    public TreeItem getParent() {
        return parent;
    }

    public String getName2() {
        return name2;
    }

    public List<TreeItem> getChildItems() {
        return childItems;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isSelected() {
        // Selection lives in selected2, which is parcelled.
        return selected2;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isPartiallySelected() {
        return partiallySelected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void setSelected(boolean selected) {
        selected2 = selected;
    }

    public void setPartiallySelected(boolean selected) {
        partiallySelected = selected;
    }

    /**
     * Sets allSelected when any given item's name2 starts with this name2, e.g. "/a/b" for node
     * "/a"; it never clears the flag.
     */
    public void markPrefixMatch(List<TreeItem> items) {
        if (AppUtils.isNotEmpty(items)) {
            for (TreeItem item : items) {
                if (item.getName2().startsWith(getName2())) {
                    allSelected = true;
                    break;
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name2);
        dest.writeByte((byte) (selected2 ? 1 : 0));
        dest.writeByte((byte) (partiallySelected ? 1 : 0));
        dest.writeByte((byte) (allSelected ? 1 : 0));
        // The child list is written last, after the three flag bytes.
        dest.writeTypedList(children);
    }
}

/*
 * Base node for a UI tree. Each node keeps its parent, a child list created on first use, an id, a
 * payload object and icon resource ids, and subclasses supply the two description strings. Depth
 * and root status come from walking parent links, and the expand flag picks between the expanding
 * and folding icons.
 */
package com.mivino.monitor.ui;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeNode {
	/**
	 * Marks an icon id that has not been assigned; every icon field starts at this value.
	 */
	public static final int UN_INI_RES_ID = -1;

	protected TreeNode parent = null;// 父节点

	protected List<TreeNode> children = null;// 子节点列表

	protected String oid = null;// id

	protected boolean isLeaf = false;// 是否为叶子节点

	protected boolean isExpanded = false;// 是否展开

	protected int icon = UN_INI_RES_ID;// 图标

	protected int iconForExpandedOrFolded = UN_INI_RES_ID;// 展开或折叠的图标

	protected int iconForExpanding = UN_INI_RES_ID;// 展开图标

	protected int iconForFolding = UN_INI_RES_ID;// 折叠图标

	protected boolean tableItemOrNot = false;// 挂接在树上的table节点

	protected int detailIcon = UN_INI_RES_ID;// 详细图标

	protected Object valueObject;// 节点对象

	/**
	 * exIcon becomes the expanding icon and foIcon the folding icon. The children list stays null
	 * until the first addChildNode.
	 */
	public TreeNode(final TreeNode parent, final String oid,
			final Object value, final boolean isLeaf, final int icon,
			final int exIcon, final int foIcon,final int detailIcon) {
		this.parent = parent;
		this.oid = oid;
		this.valueObject = value;
		this.isLeaf = isLeaf;
		this.icon = icon;
		this.iconForExpanding = exIcon;
		this.iconForFolding = foIcon;
		this.detailIcon = detailIcon;
	}

	public int getDetailIcon() {
		return detailIcon;
	}

	public void setDetailIcon(int detailIcon) {
		this.detailIcon = detailIcon;
	}

	public void setTableItemOrNot(final boolean tableItemOrNot) {
		this.tableItemOrNot = tableItemOrNot;
	}

	public boolean getTableItemOrNot() {
		return tableItemOrNot;
	}

	/**
	 * 设置该树节点的业务对相关信息
	 * 
	 * @param value
	 */
	public void setValue(final Object value) {
		this.valueObject = value;
	}

	/**
	 * 取得该树节点的业务对相关信息
	 * 
	 * @return
	 */
	public Object getValue() {
		return valueObject;
	}

	/**
	 * 设置节点图标
	 * 
	 * @param icon
	 */
	public void setIcon(final int icon) {
		this.icon = icon;
	}

	/**
	 * 取得节点图标
	 * 
	 * @return
	 */
	public int getIcon() {
		return icon;
	}

	public String getOid() {
		return this.oid;
	}

	public boolean isLeaf() {
		return this.isLeaf;
	}

	/**
	 * 所在树结构中层次
	 * 
	 * @return
	 */
	public int getLevel() {
		// Counts parent links recursively: a root is level 0, its child 1 and a grandchild 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public abstract String getDescription();

	public abstract String getDescription1();

	public void setExpanded(final boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean getExpanded() {
		return this.isExpanded;
	}

	public void addChildNode(final TreeNode child) {
		// The list is created on first use, so getChildren returns null for a node that never had
		// a child. Duplicate children are not checked.
		if (null == children) {
			this.children = new ArrayList<TreeNode>();
		}
		children.add(child);
	}

	public void clearChildren() {
		if (null != children && (!children.equals(null))) {
			// Empties the existing list in place rather than dropping it, so a list obtained
			// earlier from getChildren is emptied too.
			children.clear();
		}
	}

	/**
	 * 是否为根节点
	 * 
	 * @return
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * 设置展开图标
	 * 
	 * @param expand
	 */
	public void setExpandIcon(int expand) {
		iconForExpanding = expand;
	}

	/**
	 * 设置折叠图标
	 * 
	 * @param fold
	 */
	public void setFoldIcon(int fold) {
		iconForFolding = fold;
	}

	/**
	 * 取得展开或折叠的图标
	 * 
	 * @return
	 */
	public int getExpandOrFoldIcon() {
		// When isExpanded is true the expanding icon is shown, otherwise the folding icon. Both
		// are UN_INI_RES_ID if never set.
		return isExpanded ? iconForExpanding : iconForFolding;
	}

	public List<TreeNode> getChildren() {
		return children;
	}
}

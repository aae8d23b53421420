/*
 * LinkedList that, while isSort is true, puts each added element in order through a binary search
 * over indexes, ascending or descending as isAsc says. isUnique drops an element that equals the
 * one found next to its slot. An item_num above 0 caps the size by discarding from the tail.
 * Changing these flags does not reorder elements already present.
 */
package com.mivino.lang;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class SGSortedBag<T extends Comparable<T>> extends LinkedList<T> {	
	
	public static final int DEFAULT_LIST_SIZE = -1;

	private static final long serialVersionUID = -9019444166911394396L;

	private boolean isUnique=false;
	
	private boolean isAsc=true;
	
	private boolean isSort=true;

	public boolean isSort() {
		return isSort;
	}

	public void setSort(boolean isSort) {
		this.isSort = isSort;
	}
	/**
	 * 记录个数，小于1,表示不限制
	 */
	private int item_num = DEFAULT_LIST_SIZE;

	public SGSortedBag(int item_num, boolean isUnique,boolean isAsc) {
		this.item_num = item_num;
		this.isUnique = isUnique;
		this.isAsc = isAsc;
	}
	
	public int getItem_num() {
		return item_num;
	}

	public void setItem_num(int item_num) {
		this.item_num = item_num;
	}
	
	public SGSortedBag(int item_num) {
		this(item_num, false,true);
	}
	
	public SGSortedBag() {
		this(DEFAULT_LIST_SIZE);
	}
	/**
	 * Searches positions beginPos..endPos, where endPos may equal size() to mean after the last
	 * element. For ascending [1,3,5] and 4: the middle index 1 holds 3, so search 2..3; the middle
	 * index 2 holds 5 and beginPos is 2, so 4 goes in at index 2.
	 */
	private void binaryInsert(int beginPos, int endPos, T t) {
		if (beginPos > endPos) { return; }

		if(beginPos == endPos){
			this.add(beginPos,t);
		} else {
			int cComparePos = (endPos + beginPos) / 2;	// 游标位置
			T temp = get(cComparePos);	// 获取游标处的内部项对象
			int compareResult = t.compareTo(temp);
			if(!this.isAsc()) {// 如果为逆序，则比较结果取反
				compareResult*=-1;
			}
			
			if (compareResult > 0) {
				// 如果当前的内部项对象大于游标处的内部项对象
				if (cComparePos + 1 == endPos) {
					// 且cComparePos + 1 == endPos, 说明已经比较到数组尾
					this.addElement(endPos,t);
				} else {
					// 没有结束，则继续比较
					binaryInsert(cComparePos + 1, endPos, t);
				}

			} else if (compareResult < 0) {
				// 如果当前的内部项对象小于游标处的内部项对象
				if (beginPos == cComparePos) {
					// 且 beginPos == cComparePos, 说明已经比较到数组头
					this.addElement(cComparePos,t);
				} else {
					// 没有结束，则继续比较
					binaryInsert(beginPos, cComparePos, t);
				}
			} else { // 比较结果为相等
				if(!this.isUnique) {
					// An equal element goes in before the one it matched unless isUnique is set;
					// add(int, T) is LinkedList's own and is not overridden, so nothing is
					// re-sorted.
					this.add(cComparePos, t);
				}
			}
		}
	}
	
	private void addElement(int pos,T t) {
		// Uniqueness is checked against one neighbour only: the element before pos when ascending,
		// and the one at pos (or the one before it, at the end) when descending.
		if(this.isAsc()) {
			if(pos > 0) {
				T ctemp = get(pos-1);
				if(this.isUnique && t.compareTo(ctemp)==0) {
					return;
				}
			}
		}else {
			T ctemp = null;
			if(pos<this.size()) {
				ctemp=get(pos);
			}
			else {
				ctemp=get(pos-1);
			}
			if(this.isUnique && t.compareTo(ctemp)==0) {
				return;
			}
		}
		this.add(pos, t);
		
	}

	private void addToItemList(T t) {
		int len = this.size();
		if(len == 0) {
			super.add(t);
		} else {
			if (item_num > 0) {
				T tTemp =this.getLast();
				// compareTo returns true when ascending and t ≤ last, or when descending and t >
				// last; otherwise a full bag ignores t without searching.
				if (!this.compareTo(t, tTemp)) {
					if(len >= item_num) {
						return;
					} 
				}
			}
			binaryInsert(0, len, t);
			// With a cap of 3, ascending [1,3,5] plus 2 becomes [1,2,3,5], and the tail element 5
			// is removed.
			if (item_num > 0 && (this.size()>item_num) ) {
				//如果添加的值大于最大值，则在尾部移除
				this.removeLast();
			}
		}
	}
	
    @Override
    public boolean addAll(Collection<? extends T> list) {
        if(!this.isSort) {
            return super.addAll(list);
        } else {
            if(list != null) {
                Iterator<? extends T> iter = list.iterator();
                while(iter.hasNext()) {
                    T t = iter.next();
                    this.addToItemList(t);                  
                }
                return true;
            }
            return false;
        }
    }
    @Override
    public boolean add(T t) {
        if(!this.isSort) {
            return super.add(t);
        } else {
            this.addToItemList(t);
            return true;
        }
    }
	public String getString(T t) {
		return (t).toString();
	}
	
	protected Boolean compareTo(T t1, T t2) {
		boolean bRet=false;
		if(t1 == null) bRet=false;
		else{
			if(t1.compareTo(t2)>0){
				bRet=true;
			}
		}
		if(this.isAsc()) {
			if(bRet) {
				bRet=false;
			}else {
				bRet=true;
			}
		}
		return bRet;
	}
	
	public void setUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}
	
	protected Boolean equalItem(T t1, T t2) {
		if(t1 == null) {
			if(t2 == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if(t2 != null) {
				if(t1.compareTo(t2) != 0){
					return false;
				}else{
					return true;
				}			
			}else {
				return false;
			}
		}
	}

	public boolean isAsc() {
		return isAsc;
	}

	public void setAsc(boolean isAsc) {
		this.isAsc = isAsc;
	}
}

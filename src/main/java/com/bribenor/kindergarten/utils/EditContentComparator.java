/*
 * Orders GGEditData ascending by getDataIndex, comparing with relational tests so large long
 * values cannot overflow as a subtraction could.
 */
package com.bribenor.kindergarten.utils;

import com.bribenor.kindergarten.bean.GGEditData;

import java.util.Comparator;

public class EditContentComparator implements Comparator<GGEditData> {

    @Override
    public int compare(GGEditData lhs, GGEditData rhs) {
        long key1 = lhs.getDataIndex();
        long key2 = rhs.getDataIndex();
        return key1 > key2 ? 1 : key1 < key2 ? -1 : 0;
    }
}

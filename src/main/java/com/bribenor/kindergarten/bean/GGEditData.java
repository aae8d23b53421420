/*
 * Serializable carrier for one edit: the entered text, which item it belongs to and which sub-item
 * index changed; the fields are package-visible and can also be changed through setters.
 */
package com.bribenor.kindergarten.bean;

import java.io.Serializable;

/**
 * 用来存放编辑时的相关输入
 *
 */

public class GGEditData  implements Serializable {


    /**
     * A fixed serialVersionUID keeps saved instances readable while fields change; changing this
     * number makes earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 7093059183697304057L;

//    输入的内容
    String inputStr ;
//    哪一项的输入
    String dataType ;
//    哪一个子项修改
    int dataIndex ;

    public GGEditData(String inputStr, String dataType, int dataIndex ) {
        this.inputStr = inputStr;
        this.dataType = dataType;
        this.dataIndex = dataIndex;
    }

    public String getInputStr() {
        return inputStr;
    }

    public void setInputStr(String inputStr) {
        this.inputStr = inputStr;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }
}

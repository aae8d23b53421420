/*
 * Keeps all content in one vertical LinearLayout inside the ScrollView. EditTexts hold text, and
 * each ImageView carries its file path as its view tag. One shared focus listener records the
 * EditText that last gained focus, and insertImage uses that field as its anchor. buildEditData
 * walks the children from top to bottom, turning each into an EditData item in screen order. The
 * constructor adds the first text field and makes it the anchor, so lastFocusEdit is set from the
 * start.
 */
package com.bribenor.kindergarten.richeditor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文混排编辑器: a column of text fields and pictures. A picture goes in below the text field last
 * in focus, with a new text field below it.
 */
public class RichTextEditor extends ScrollView {

    private LinearLayout allLayout;
    private EditText lastFocusEdit;
    private OnFocusChangeListener focusListener;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        addView(allLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Must be assigned before the first createEditText call below, or the first field would
        // get a null listener. It acts only on gaining focus, so a field that loses focus stays
        // the anchor.
        focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lastFocusEdit = (EditText) v;
                }
            }
        };

        // The anchor starts at the first field, so insertImage works before the user has touched
        // anything.
        lastFocusEdit = createEditText("请输入内容");
        allLayout.addView(lastFocusEdit);
    }

    private EditText createEditText(String hint) {
        EditText editText = new EditText(getContext());
        editText.setHint(hint);
        editText.setOnFocusChangeListener(focusListener);
        return editText;
    }

    /** 隐藏软键盘 */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(lastFocusEdit.getWindowToken(), 0);
    }

    /** 在最后编辑的文字下插入一张图片，图片下再接一个文字框 */
    public void insertImage(String imagePath) {
        // The picture goes at index + 1 and the new text field at index + 2. For example, with the
        // anchor at 0 the picture lands at 1 and the new field at 2, and later children move down.
        int index = allLayout.indexOfChild(lastFocusEdit);

        // 按屏幕宽度缩小加载
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the picture's size. inSampleSize is then outWidth divided by
        // the screen width, but at least 1. For example, a 3000 px wide picture on a 1080 px
        // screen gives 2 by integer division, so it loads at about half size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);
        options.inJustDecodeBounds = false;

        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
        // buildEditData reads this tag back as the item's imagePath.
        imageView.setTag(imagePath);
        allLayout.addView(imageView, index + 1);

        EditText nextEdit = createEditText("");
        allLayout.addView(nextEdit, index + 2);
        // Focusing the new field makes it the anchor through the focus listener, so the next
        // picture goes below it.
        nextEdit.requestFocus();
    }

    /** 按显示顺序取出编辑的内容: 文字项有 inputStr，图片项有 imagePath */
    public List<EditData> buildEditData() {
        List<EditData> dataList = new ArrayList<EditData>();
        int count = allLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = allLayout.getChildAt(i);
            // Every child yields exactly one item. A text item leaves imagePath null, a picture
            // item leaves inputStr null, and an empty text field still gives an item with an empty
            // string.
            EditData itemData = new EditData();
            if (itemView instanceof EditText) {
                itemData.inputStr = ((EditText) itemView).getText().toString();
            } else if (itemView instanceof ImageView) {
                itemData.imagePath = (String) itemView.getTag();
            }
            dataList.add(itemData);
        }
        return dataList;
    }

    public static class EditData {
        String inputStr;
        String imagePath;
    }
}

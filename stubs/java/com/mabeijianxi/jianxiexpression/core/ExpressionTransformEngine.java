// Stands in for jianxiexpression's fork (com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine): emoji input/delete and markup to text.
package com.mabeijianxi.jianxiexpression.core;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.regex.Pattern;

public class ExpressionTransformEngine {

    // Named-emoji markup as the library family sends it; emoji from this keyboard are plain Unicode.
    private static final Pattern MARKUP = Pattern.compile("\\[jx\\](.*?)\\[/jx\\]");

    public static void input(EditText editText, String expression) {
        if (editText == null || expression == null) return;
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), expression);
    }

    public static void delete(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    public static String transformExoressionToTxt(String text) {
        return text == null ? null : MARKUP.matcher(text).replaceAll("[$1]");
    }

    public static CharSequence toShow(CharSequence text) {
        return text != null && text.toString().contains("[jx]") ? transformExoressionToTxt(text.toString()) : text;
    }
}

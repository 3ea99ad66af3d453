/*
 * Measures feedback in Unicode code points and validates it, returning the stripped text if it is
 * 1 to 150 code points long and has no control characters other than newline and tab.
 */
package com.talnelor.remote;

final class FeedbackText {
    static final int MAX_LENGTH = 150;

    static int length(CharSequence value) {
        // Null counts as 0, and an emoji made of a surrogate pair counts as 1.
        String text = value == null ? "" : value.toString();
        return text.codePointCount(0, text.length());
    }

    static String validate(String value) {
        String text = value == null ? "" : value.strip();
        if (text.isEmpty() || length(text) > MAX_LENGTH) {
            throw new IllegalArgumentException("请输入 1～150 字的反馈");
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))
                    && text.charAt(i) != '\n' && text.charAt(i) != '\t') {
                throw new IllegalArgumentException("反馈含有不可用字符");
            }
        }
        return text;
    }
}

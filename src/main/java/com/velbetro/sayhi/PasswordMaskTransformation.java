/*
 * Shows password text as stars without changing the text itself. getTransformation wraps the
 * source in a view that reports the source's length but returns '*' for every character, and
 * slicing that view gives another masked view.
 */
package com.velbetro.sayhi;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

class PasswordMaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // The wrapper keeps a reference to the source, not a copy, so its length follows later
            // edits to the source.
            return new MaskedCharSequence(source);
        }

        // Shows every character as '*' while keeping the original length.
        private class MaskedCharSequence implements CharSequence {
            private CharSequence text;

            public MaskedCharSequence(CharSequence src) {
                text = src;
            }

            public int length() {
                return text.length();
            }

            public char charAt(int index) {
                return '*';
            }

            public CharSequence subSequence(int start, int end) {
                // The slice is masked too, so a range from 2 to 5 yields a view of three stars.
                return new MaskedCharSequence(text.subSequence(start, end));
            }
        }

    }

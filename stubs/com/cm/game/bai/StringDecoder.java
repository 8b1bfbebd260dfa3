/*
 * Stand-in for the runtime of the tool that hid this code's strings. It is not rebuilt: the
 * hidden strings stay hidden, and this returns its first argument unchanged.
 */
package com.cm.game.bai;

public class StringDecoder {

    public static String decode(String s, String key) {
        return s;
    }
}

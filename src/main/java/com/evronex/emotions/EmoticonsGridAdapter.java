package com.evronex.emotions;

/**
 * Holder of the emoticon keyboard's click callback; the keyboard grid itself is not used.
 */
public class EmoticonsGridAdapter {

    public interface KeyClickListener {
        /**
         * The clicked key's index arrives as text.
         */
        public void keyClickedIndex(String index);
    }
}

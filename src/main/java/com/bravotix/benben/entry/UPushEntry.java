/*
 * Holds a push message: display type, message id, and a body with ticker, text, title, sound and
 * custom fields.
 */
package com.bravotix.benben.entry;

public class UPushEntry {

    public String display_type;
    public Body body;
    public String msg_id;

    public class Body {
        public String ticker;
        public String text;
        public String after_open;
        public String play_sound;
        public String title;
        public String custom;
    }
}

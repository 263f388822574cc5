package com.tortavik.bsp_rankup.admin;

/**
 * One line an admin action answers with: whether it worked, and what happened.
 */
public record Reply(boolean ok, String text) {
    /**
     * The action worked; text says what changed.
     */
    public static Reply ok(String text) {
        return new Reply(true, text);
    }

    /**
     * The action was refused; text says why.
     */
    public static Reply no(String text) {
        return new Reply(false, text);
    }
}

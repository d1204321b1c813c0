package com.norsarel.teradata.jdbc_4.ifsupport;

/**
 * Follows the tokens of an escape clause to tell whether they are inside a comment ("/* ... *&#47;"
 * or "-- ..." to the end of the line); the closing token still counts as inside.
 */
public class ManageEscapeState {
    private static final int NONE = 0, BLOCK = 1, LINE = 2;
    private int state = NONE;
    private boolean closing;
    private String previous = "";

    /**
     * Pairs such as "/" "*" are matched across calls through previous; untracked tokens are
     * neither counted nor remembered.
     */
    public void setManageEscapeState(String token, boolean track) {
        if (!track) return;
        // The closing token still reports inside; the state resets only on the next tracked token.
        if (closing) {
            state = NONE;
            closing = false;
        }
        if (state == NONE) {
            if (previous.equals("/") && token.equals("*")) state = BLOCK;
            else if (previous.equals("-") && token.equals("-")) state = LINE;
        } else if (state == BLOCK && previous.equals("*") && token.equals("/")) {
            closing = true;
        } else if (state == LINE && (token.equals("\n") || token.equals("\r"))) {
            closing = true;
        }
        previous = token;
    }

    public boolean inEscapeState() {
        return state != NONE;
    }
}

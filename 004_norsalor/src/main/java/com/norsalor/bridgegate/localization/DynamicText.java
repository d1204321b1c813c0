package com.norsalor.bridgegate.localization;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * DynamicText builds a message from a pattern and zero or more arguments
 * (N=number of arguments).
 * getText() places the arguments into MessageFormat placeholders {0}..{N-1};
 * getTextOLD() places them into [] or [argN] placeholders for positions 1..N.
 * For example, to substitute an argument onto a dynamic text use
 * e.g. DynamicText dt = new DynamicText("{0}");
 * dt.setNextPlaceHolder("myarg1");
 * System.out.println(dt.getText());
 */
public class DynamicText {

    private String message = "";
    private ArrayList<String> argList = new ArrayList<String>();

    public DynamicText(String message) {
        this.message = message;
    }

    public DynamicText(String message, String... args) {
        this.message = message;
        for (String arg : args) {
            setNextPlaceHolder(arg);
        }

    }

    public void setNextPlaceHolder(String m) {
        argList.add(m);
    }

    /**
     * Arguments are passed as strings, so numeric or date format styles in the pattern get no
     * number or date to format.
     */
    public String getText() {
        return MessageFormat.format(this.message, argList.toArray());
    }

    /**
     * Consumes the arguments: the substituted text replaces the pattern and the list is cleared,
     * so a second call returns that text unchanged.
     */
    public String getTextOLD() {
        if (argList.size() == 0) {
            return message;
        }

        StringBuilder newMessage = new StringBuilder(message);
        for (int i = 0; i < argList.size(); i++) {
            String m = argList.get(i);

            // add message arg
            int messType1Idx = newMessage.indexOf("[]");
            // Each argument fills only the first remaining "[]", so with arguments "a","b" the
            // pattern "[]-[]" becomes "a-b".
            if (messType1Idx != -1) {
                newMessage.delete(messType1Idx, messType1Idx + 2);
                newMessage.insert(messType1Idx, m);
            }

            // add message arg
            int len = ("[arg" + (i + 1) + "]").length();
            int messType2Idx = newMessage.indexOf("[arg" + (i + 1) + "]");
            // Every "[argN]" for this position is replaced, so one argument can appear several
            // times.
            while (messType2Idx != -1) {
                newMessage.delete(messType2Idx, messType2Idx + len);
                newMessage.insert(messType2Idx, m);
                messType2Idx = newMessage.indexOf("[arg" + (i + 1) + "]");
            }
        }
        message = newMessage.toString();
        argList.clear();
        return message;
    }

    public static void main(String[] args) {
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_VARIABLE_ACTION_MISSING_RECORD_TYPE"));
        dt.setNextPlaceHolder("myarg1");
        dt.setNextPlaceHolder("myarg2");
        dt.setNextPlaceHolder("myarg3");
        System.out.println(dt.getText());
    }
}

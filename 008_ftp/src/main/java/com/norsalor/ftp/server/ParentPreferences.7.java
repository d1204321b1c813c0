package com.norsalor.ftp.server;
import java.awt.event.ActionEvent;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * Abstract preferences dialog. No field here is assigned in this class, so every checkbox, the
 * list and its model must be set before any method below runs, or the call throws
 * NullPointerException.
 */
public abstract class ParentPreferences extends JDialog {

    JList ip_list_field;

    JCheckBox ch8;
    JCheckBox ch7;
    JCheckBox ch6;
    JCheckBox ch5;
    JCheckBox ch4;
    JCheckBox ch3;
    JCheckBox ch2;
    JCheckBox ch1;
    JCheckBox ch9;
    JCheckBox ch10;
    JCheckBox ch11;
    JCheckBox ch12;
    JCheckBox ch13;
    JCheckBox ch14;
    JCheckBox ch15;
    JCheckBox ch16;
    JCheckBox ch17;
    JCheckBox ch18;
    JCheckBox ch19;
    JCheckBox ch20;
    JCheckBox ch21;
    JCheckBox ch22;
    JCheckBox ch23;
    JCheckBox ch38;
    JCheckBox ch37;
    JCheckBox ch36;
    JCheckBox ch35;
    JCheckBox ch34;
    JCheckBox ch33;
    JCheckBox ch32;
    JCheckBox ch31;
    JCheckBox ch30;
    JCheckBox ch29;
    JCheckBox ch28;
    JCheckBox ch27;
    JCheckBox ch26;
    JCheckBox ch25;
    JCheckBox ch24;
    JCheckBox ch39;
    JCheckBox ch40;
    JCheckBox ch41;
    JCheckBox ch42;
    JCheckBox ch43;

    JCheckBox c8;
    JCheckBox c7;
    JCheckBox c6;
    JCheckBox c5;
    JCheckBox c4;
    JCheckBox c3;
    JCheckBox c2;
    JCheckBox c1;
    JCheckBox c9;
    JCheckBox c10;
    JCheckBox c11;
    JCheckBox c12;
    JCheckBox c13;
    JCheckBox c14;
    JCheckBox c15;
    JCheckBox c16;
    JCheckBox c17;
    JCheckBox c18;
    JCheckBox c19;
    JCheckBox c20;
    JCheckBox c21;
    JCheckBox c22;
    JCheckBox c23;
    JCheckBox c38;
    JCheckBox c37;
    JCheckBox c36;
    JCheckBox c35;
    JCheckBox c34;
    JCheckBox c33;
    JCheckBox c32;
    JCheckBox c31;
    JCheckBox c30;
    JCheckBox c29;
    JCheckBox c28;
    JCheckBox c27;
    JCheckBox c26;
    JCheckBox c25;
    JCheckBox c24;
    JCheckBox c39;
    JCheckBox c40;
    JCheckBox c41;
    JCheckBox c42;
    JCheckBox c43;

    DefaultListModel ip_restrictions_model;

    protected JCheckBox ch44;
    protected JCheckBox ch45;
    protected JCheckBox ch46;

    protected JCheckBox c44;
    protected JCheckBox c45;
    protected JCheckBox c46;

    /**
     * Builds the file-log filter from the c1..c46 boxes. Boxes are checked in numeric order, not
     * declaration order, so the token order is stable. Each selected box adds its action command
     * wrapped in '*'. For example, with c2 = "X" and c5 = "Y" selected the result is "*X**Y*".
     * With nothing selected it is "". The wrapping means a check for "*X*" matches only the whole
     * token X, not a longer command that merely contains X.
     */
    public String refresh_log_allow_str() {
        String log_allow_str = "";
        if (c1.isSelected()) log_allow_str += "*" + c1.getActionCommand() + "*";
        if (c2.isSelected()) log_allow_str += "*" + c2.getActionCommand() + "*";
        if (c3.isSelected()) log_allow_str += "*" + c3.getActionCommand() + "*";
        if (c4.isSelected()) log_allow_str += "*" + c4.getActionCommand() + "*";
        if (c5.isSelected()) log_allow_str += "*" + c5.getActionCommand() + "*";
        if (c6.isSelected()) log_allow_str += "*" + c6.getActionCommand() + "*";
        if (c7.isSelected()) log_allow_str += "*" + c7.getActionCommand() + "*";
        if (c8.isSelected()) log_allow_str += "*" + c8.getActionCommand() + "*";
        if (c9.isSelected()) log_allow_str += "*" + c9.getActionCommand() + "*";
        if (c10.isSelected()) log_allow_str += "*" + c10.getActionCommand() + "*";
        if (c11.isSelected()) log_allow_str += "*" + c11.getActionCommand() + "*";
        if (c12.isSelected()) log_allow_str += "*" + c12.getActionCommand() + "*";
        if (c13.isSelected()) log_allow_str += "*" + c13.getActionCommand() + "*";
        if (c14.isSelected()) log_allow_str += "*" + c14.getActionCommand() + "*";
        if (c15.isSelected()) log_allow_str += "*" + c15.getActionCommand() + "*";
        if (c16.isSelected()) log_allow_str += "*" + c16.getActionCommand() + "*";
        if (c17.isSelected()) log_allow_str += "*" + c17.getActionCommand() + "*";
        if (c18.isSelected()) log_allow_str += "*" + c18.getActionCommand() + "*";
        if (c19.isSelected()) log_allow_str += "*" + c19.getActionCommand() + "*";
        if (c20.isSelected()) log_allow_str += "*" + c20.getActionCommand() + "*";
        if (c21.isSelected()) log_allow_str += "*" + c21.getActionCommand() + "*";
        if (c22.isSelected()) log_allow_str += "*" + c22.getActionCommand() + "*";
        if (c23.isSelected()) log_allow_str += "*" + c23.getActionCommand() + "*";
        if (c24.isSelected()) log_allow_str += "*" + c24.getActionCommand() + "*";
        if (c25.isSelected()) log_allow_str += "*" + c25.getActionCommand() + "*";
        if (c26.isSelected()) log_allow_str += "*" + c26.getActionCommand() + "*";
        if (c27.isSelected()) log_allow_str += "*" + c27.getActionCommand() + "*";
        if (c28.isSelected()) log_allow_str += "*" + c28.getActionCommand() + "*";
        if (c29.isSelected()) log_allow_str += "*" + c29.getActionCommand() + "*";
        if (c30.isSelected()) log_allow_str += "*" + c30.getActionCommand() + "*";
        if (c31.isSelected()) log_allow_str += "*" + c31.getActionCommand() + "*";
        if (c32.isSelected()) log_allow_str += "*" + c32.getActionCommand() + "*";
        if (c33.isSelected()) log_allow_str += "*" + c33.getActionCommand() + "*";
        if (c34.isSelected()) log_allow_str += "*" + c34.getActionCommand() + "*";
        if (c35.isSelected()) log_allow_str += "*" + c35.getActionCommand() + "*";
        if (c36.isSelected()) log_allow_str += "*" + c36.getActionCommand() + "*";
        if (c37.isSelected()) log_allow_str += "*" + c37.getActionCommand() + "*";
        if (c38.isSelected()) log_allow_str += "*" + c38.getActionCommand() + "*";
        if (c39.isSelected()) log_allow_str += "*" + c39.getActionCommand() + "*";
        if (c40.isSelected()) log_allow_str += "*" + c40.getActionCommand() + "*";
        if (c41.isSelected()) log_allow_str += "*" + c41.getActionCommand() + "*";
        if (c42.isSelected()) log_allow_str += "*" + c42.getActionCommand() + "*";
        if (c43.isSelected()) log_allow_str += "*" + c43.getActionCommand() + "*";
        // c44..c46 are protected while c1..c43 are package-private. They still take part here
        // exactly like the others.
        if (c44.isSelected()) log_allow_str += "*" + c44.getActionCommand() + "*";
        if (c45.isSelected()) log_allow_str += "*" + c45.getActionCommand() + "*";
        if (c46.isSelected()) log_allow_str += "*" + c46.getActionCommand() + "*";
        return log_allow_str;
    }

    /**
     * Same format as refresh_log_allow_str, built from the ch1..ch46 boxes instead of c1..c46.
     */
    public String refresh_window_log_allow_str() {

        String window_log_allow_str = "";
        if (ch1.isSelected()) window_log_allow_str += "*" + ch1.getActionCommand() + "*";
        if (ch2.isSelected()) window_log_allow_str += "*" + ch2.getActionCommand() + "*";
        if (ch3.isSelected()) window_log_allow_str += "*" + ch3.getActionCommand() + "*";
        if (ch4.isSelected()) window_log_allow_str += "*" + ch4.getActionCommand() + "*";
        if (ch5.isSelected()) window_log_allow_str += "*" + ch5.getActionCommand() + "*";
        if (ch6.isSelected()) window_log_allow_str += "*" + ch6.getActionCommand() + "*";
        if (ch7.isSelected()) window_log_allow_str += "*" + ch7.getActionCommand() + "*";
        if (ch8.isSelected()) window_log_allow_str += "*" + ch8.getActionCommand() + "*";
        if (ch9.isSelected()) window_log_allow_str += "*" + ch9.getActionCommand() + "*";
        if (ch10.isSelected()) window_log_allow_str += "*" + ch10.getActionCommand() + "*";
        if (ch11.isSelected()) window_log_allow_str += "*" + ch11.getActionCommand() + "*";
        if (ch12.isSelected()) window_log_allow_str += "*" + ch12.getActionCommand() + "*";
        if (ch13.isSelected()) window_log_allow_str += "*" + ch13.getActionCommand() + "*";
        if (ch14.isSelected()) window_log_allow_str += "*" + ch14.getActionCommand() + "*";
        if (ch15.isSelected()) window_log_allow_str += "*" + ch15.getActionCommand() + "*";
        if (ch16.isSelected()) window_log_allow_str += "*" + ch16.getActionCommand() + "*";
        if (ch17.isSelected()) window_log_allow_str += "*" + ch17.getActionCommand() + "*";
        if (ch18.isSelected()) window_log_allow_str += "*" + ch18.getActionCommand() + "*";
        if (ch19.isSelected()) window_log_allow_str += "*" + ch19.getActionCommand() + "*";
        if (ch20.isSelected()) window_log_allow_str += "*" + ch20.getActionCommand() + "*";
        if (ch21.isSelected()) window_log_allow_str += "*" + ch21.getActionCommand() + "*";
        if (ch22.isSelected()) window_log_allow_str += "*" + ch22.getActionCommand() + "*";
        if (ch23.isSelected()) window_log_allow_str += "*" + ch23.getActionCommand() + "*";
        if (ch24.isSelected()) window_log_allow_str += "*" + ch24.getActionCommand() + "*";
        if (ch25.isSelected()) window_log_allow_str += "*" + ch25.getActionCommand() + "*";
        if (ch26.isSelected()) window_log_allow_str += "*" + ch26.getActionCommand() + "*";
        if (ch27.isSelected()) window_log_allow_str += "*" + ch27.getActionCommand() + "*";
        if (ch28.isSelected()) window_log_allow_str += "*" + ch28.getActionCommand() + "*";
        if (ch29.isSelected()) window_log_allow_str += "*" + ch29.getActionCommand() + "*";
        if (ch30.isSelected()) window_log_allow_str += "*" + ch30.getActionCommand() + "*";
        if (ch31.isSelected()) window_log_allow_str += "*" + ch31.getActionCommand() + "*";
        if (ch32.isSelected()) window_log_allow_str += "*" + ch32.getActionCommand() + "*";
        if (ch33.isSelected()) window_log_allow_str += "*" + ch33.getActionCommand() + "*";
        if (ch34.isSelected()) window_log_allow_str += "*" + ch34.getActionCommand() + "*";
        if (ch35.isSelected()) window_log_allow_str += "*" + ch35.getActionCommand() + "*";
        if (ch36.isSelected()) window_log_allow_str += "*" + ch36.getActionCommand() + "*";
        if (ch37.isSelected()) window_log_allow_str += "*" + ch37.getActionCommand() + "*";
        if (ch38.isSelected()) window_log_allow_str += "*" + ch38.getActionCommand() + "*";
        if (ch39.isSelected()) window_log_allow_str += "*" + ch39.getActionCommand() + "*";
        if (ch40.isSelected()) window_log_allow_str += "*" + ch40.getActionCommand() + "*";
        if (ch41.isSelected()) window_log_allow_str += "*" + ch41.getActionCommand() + "*";
        if (ch42.isSelected()) window_log_allow_str += "*" + ch42.getActionCommand() + "*";
        if (ch43.isSelected()) window_log_allow_str += "*" + ch43.getActionCommand() + "*";
        if (ch44.isSelected()) window_log_allow_str += "*" + ch44.getActionCommand() + "*";
        if (ch45.isSelected()) window_log_allow_str += "*" + ch45.getActionCommand() + "*";
        if (ch46.isSelected()) window_log_allow_str += "*" + ch46.getActionCommand() + "*";
        return window_log_allow_str;
    }

    /**
     * Adds one restriction entry through a chain of modal dialogs. Cancelling any of them returns
     * null and stops the chain without changing the list. An entry is a type letter followed by
     * "start,stop", e.g. "A<start>,<stop>". The IP text is stored as typed; nothing here checks
     * its form.
     */
    public void add_ip_restriction_buttonActionPerformed(ActionEvent e) {

        // Stays true unless "After" is chosen. The dialog offers only the two listed values.
        boolean insert_before = true;
        Object[] possibleValues = {"Before", "After"};
        Object selectedValue = JOptionPane.showInputDialog(null,
                "Insert before/after selection?", "BGFTP IP Insert",
                JOptionPane.INFORMATION_MESSAGE, null,
                possibleValues, possibleValues[0]);
        if (selectedValue != null) {
            String the_result = (String) selectedValue;
            if (the_result.equals("Before"))
                insert_before = true;
            else if (the_result.equals("After"))
                insert_before = false;

            Object[] possibleValues2 = {"Allow", "Deny", "Ban"};
            selectedValue = JOptionPane.showInputDialog(null,
                    "Choose one", "BGFTP IPs",
                    JOptionPane.INFORMATION_MESSAGE, null,
                    possibleValues2, possibleValues2[0]);

            if (selectedValue != null) {
                // If none of the branches below matches, the entry is stored with no type letter.
                String add_str = "";
                the_result = (String) selectedValue;
                if (the_result.equals("Allow"))
                    add_str = "A";
                else if (the_result.equals("Deny"))
                    add_str = "D";
                else if (the_result.equals("Ban"))
                    add_str = "D";

                String inputValue1 = (String) JOptionPane.showInputDialog(null,
                        "Please enter a starting IP:",
                        "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                        null, null, null);
                if (inputValue1 != null) {
                    add_str += inputValue1;
                    // The stop prompt is prefilled with the start value, so a single-address range
                    // only needs confirming.
                    String inputValue2 = (String) JOptionPane.showInputDialog(null,
                            "Please enter a stopping IP:",
                            "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                            null, null, inputValue1);

                    if (inputValue2 != null) {
                        add_str += "," + inputValue2;
                        // -1 when nothing is selected.
                        int  loc = ip_list_field.getSelectedIndex();

                        // With no selection, "Before" puts the entry at the top of the list.
                        // "After" puts it second, or first when the list is empty.
                        if (loc < 0)
                            loc = 0;

                        // Before: the new entry takes the selected row's index and pushes that row
                        // down one place.
                        if (insert_before)
                            ip_restrictions_model.insertElementAt(add_str, loc);
                        else
                            // an empty list has no position after the first entry
                            ip_restrictions_model.insertElementAt(add_str, Math.min(loc + 1, ip_restrictions_model.size()));
                    }
                }
            }
        }
    }

    /**
     * Rewrites the selected entry in place, keeping its row. With no selection this does nothing.
     */
    public void edit_ip_restriction_buttonActionPerformed(ActionEvent e) {

        if (ip_list_field.getSelectedValue() != null) {
            // Entries starting with "T" can only be removed. This branch changes nothing.
            if (ip_list_field.getSelectedValue().toString().startsWith("T")) {
                JOptionPane.showMessageDialog(this,
                        "You cannot edit a temp ban...only delete it.",
                        "Alert",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                Object[] possibleValues2 = {"Allow", "Deny"};
                // Index into possibleValues2. An entry starting with "D" preselects Deny; any
                // other letter preselects Allow.
                int id = 0;
                if (ip_list_field.getSelectedValue().toString().startsWith("D"))
                    id = 1;

                Object selectedValue = JOptionPane.showInputDialog(null,
                        "Choose one", "BGFTP IPs",
                        JOptionPane.INFORMATION_MESSAGE, null,
                        possibleValues2, possibleValues2[id]);

                if (selectedValue != null) {
                    String add_str = "";
                    String the_result = (String) selectedValue;
                    if (the_result.equals("Allow"))
                        add_str = "A";
                    else if (the_result.equals("Deny"))
                        add_str = "D";
                    else if (the_result.equals("Ban"))
                        add_str = "D";

                    // Parsing expects the entry layout written by the add handler: one type
                    // letter, then start, a comma, and stop. Everything after the first comma
                    // becomes stop_ip.
                    String start_ip = ip_list_field.getSelectedValue().toString().substring(1,
                            ip_list_field.getSelectedValue().toString().indexOf(","));
                    String stop_ip = ip_list_field.getSelectedValue().toString().substring(
                            ip_list_field.getSelectedValue().toString().indexOf(",") + 1);

                    String inputValue1 = (String) JOptionPane.showInputDialog(null,
                            "Please set the starting IP:",
                            "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                            null, null, start_ip);
                    // Cancelling either IP prompt leaves the original entry untouched.
                    if (inputValue1 != null) {
                        add_str += inputValue1;
                        String inputValue2 = (String) JOptionPane.showInputDialog(null,
                                "Please set the stopping IP:",
                                "BGFTP IPs!", JOptionPane.ERROR_MESSAGE,
                                null, null, stop_ip);

                        if (inputValue2 != null) {
                            add_str += "," + inputValue2;
                            // The index is read only now, after the dialogs close. The dialogs are
                            // modal with a null owner.
                            ip_restrictions_model.setElementAt(add_str, ip_list_field.getSelectedIndex());
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the selected row. With no selection this does nothing. Temp bans ("T") can be
     * removed here even though the edit handler refuses them.
     */
    public void remove_ip_restriction_buttonActionPerformed(ActionEvent e) {
        if (ip_list_field.getSelectedValue() != null)
            ip_restrictions_model.removeElementAt(ip_list_field.getSelectedIndex());
    }
}

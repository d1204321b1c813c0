package com.norsalor.ftp.server;

import java.awt.event.ActionEvent;
import java.util.Properties;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
 * Dialog base holding the action handlers of the preferences editor. Every edit goes straight into
 * the Properties object `item`. Event entries are stored under "EVENT:<TYPE>:<name>" keys whose
 * values are nested Properties, not Strings, so they must be read with get() and a cast;
 * getProperty() returns null for them.
 */
public abstract class ParentPreferences extends JDialog {

  public common common_code;
  Properties item;
  MainFrame server_status_frame;

  String CRLF;

  public void filename_filters_addActionPerformed( ActionEvent e ) {
    Object[] possibleValues = {"(Listing) Starts With",
                               "(Listing) Contains",
                               "(Listing) Ends With",
                               "(Rename) Starts With",
                               "(Rename) Contains",
                               "(Rename) Ends With",
                               "(Upload) Starts With",
                               "(Upload) Contains",
                               "(Upload) Ends With",
                               "(Download) Starts With",
                               "(Download) Contains",
                               "(Download) Ends With"};
    Object selectedValue = JOptionPane.showInputDialog(null,
                                                       "Choose one", "Stop Options",
                                                       JOptionPane.INFORMATION_MESSAGE, null,
                                                       possibleValues, possibleValues[0]);
    if ( selectedValue != null ) {
      String add_str = ":";
      String the_result = (String)selectedValue;
      // These labels must match the entries of possibleValues exactly. If a label is renamed in
      // only one place, no code is appended and the line starts with "::".
      if ( the_result.equals("(Listing) Starts With") ) {
        add_str = add_str+"LS";
      }
      else if ( the_result.equals("(Listing) Contains") ) {
        add_str = add_str+"LC";
      }
      else if ( the_result.equals("(Listing) Ends With") ) {
        add_str = add_str+"LE";
      }
      else if ( the_result.equals("(Rename) Starts With") ) {
        add_str = add_str+"RS";
      }
      else if ( the_result.equals("(Rename) Contains") ) {
        add_str = add_str+"RC";
      }
      else if ( the_result.equals("(Rename) Ends With") ) {
        add_str = add_str+"RE";
      }
      else if ( the_result.equals("(Upload) Starts With") ) {
        add_str = add_str+"US";
      }
      else if ( the_result.equals("(Upload) Contains") ) {
        add_str = add_str+"UC";
      }
      else if ( the_result.equals("(Upload) Ends With") ) {
        add_str = add_str+"UE";
      }
      else if ( the_result.equals("(Download) Starts With") ) {
        add_str = add_str+"DS";
      }
      else if ( the_result.equals("(Download) Contains") ) {
        add_str = add_str+"DC";
      }
      else if ( the_result.equals("(Download) Ends With") ) {
        add_str = add_str+"DE";
      }
      String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter the text:","BGFTP Filters!", JOptionPane.ERROR_MESSAGE, null, null, null);
      if ( inputValue != null ) {
        // Each filter is one line of the form ":<code>:<text>;". For example, "(Upload) Ends With"
        // with the text ".tmp" gives ":UE:.tmp;". The two-letter codes are the action letter
        // followed by S, C or E.
        add_str = add_str+":"+inputValue+';';
        // trim() drops the leading CRLF when the field was empty, so the first filter does not
        // start with a blank line.
        filename_filters_field.setText((filename_filters_field.getText()+CRLF+add_str).trim());
      }
    }
  }

  // Reads an int setting, falling back to the server defaults and storing the default.
  public int IG(String data) {
    int x = 0;

    try {
      // A missing key makes getProperty return null and parseInt throw, as does a non-numeric
      // value. Either way the default is used instead.
      x = Integer.parseInt(item.getProperty(data));
    }
    catch (Exception ex) {
      x = Integer.parseInt(server_status_frame.real_server_status_obj.default_settings.getProperty(data));
      // The default is written back so later reads and saves find the key in `item`. If the
      // default is also missing or not numeric, the exception reaches the caller.
      item.put(data, String.valueOf(x));
    }

    return x;
  }

  // Reads a String setting, falling back to the server defaults and storing the default.
  public String SG(String data) {
    String return_data = "";

    // The sentinel stands for "absent". A stored value that literally equals "<NOT FOUND>" is also
    // replaced by the default.
    return_data = item.getProperty(data, "<NOT FOUND>");
    if ( return_data.equals("<NOT FOUND>") ) {
      return_data = server_status_frame.real_server_status_obj.default_settings.getProperty(data);
      // A default must exist for every key read here, because a Properties object cannot store a
      // null value.
      item.put(data, return_data);
    }

    return return_data;
  }

  // Reads a boolean setting, falling back to the server defaults and storing the default.
  public boolean BG(String data) {
    boolean test = false;

    try {
      // Only a missing key (null here) falls back to the defaults. Any stored value other than
      // "true", including "TRUE", reads as false and is not replaced.
      test = item.getProperty(data).equals("true");
    }
    catch (Exception ex) {
      test = server_status_frame.real_server_status_obj.default_settings.getProperty(data).equals("true");
      item.put(data, String.valueOf(test));
    }

    return test;
  }

  JList vars_list;
  DefaultListModel vars_list_model;

  public void vars_listValueChanged( ListSelectionEvent e ) {
    if ( vars_list.getSelectedValue() != null ) {
      try {
        // Lookup failures are ignored, but the editing controls below are still enabled.
        var_text.setText(item.getProperty((String)vars_list.getSelectedValue().toString()));
      }
      catch (Exception ex) {
      }
      var_text.setEnabled(true);
      apply_var_button.setEnabled(true);
      pick_sound_button.setEnabled(true);
      pick_mirror_button.setEnabled(true);
    }
  }

  public void add_var_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a %variable%:","BGFTP Variables!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      if ( inputValue.startsWith("%") && inputValue.endsWith("%") ) {
        vars_list_model.addElement(inputValue);
        // The key is the variable including its percent signs, for example "%HOME%". Adding a name
        // that already exists puts a second list entry and resets the stored value to "".
        item.put(inputValue, "");
      }
      else {
        JOptionPane.showMessageDialog(this, "Variable must start and end with '%'.",
                                      "Alert", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  public void remove_var_buttonActionPerformed( ActionEvent e ) {
    if ( vars_list.getSelectedIndex() >= 0 ) {
      // The key is read from the selection before the element is removed. After removeElementAt
      // the selection no longer points at this entry.
      item.remove((String)vars_list.getSelectedValue().toString());
      vars_list_model.removeElementAt(vars_list.getSelectedIndex());
      var_text.setText("");
    }
  }

  public void apply_var_buttonActionPerformed( ActionEvent e ) {
    if ( vars_list.getSelectedIndex() >= 0 ) {
      item.put((String)vars_list.getSelectedValue().toString(), var_text.getText());
    }
  }

  JList dir_cache_list;

  public void remove_dir_cache_buttonActionPerformed( ActionEvent e ) {
    if ( dir_cache_list.getSelectedIndex() >= 0 ) {
      // Each list entry is the full property key, with no prefix.
      item.remove((String)dir_cache_list.getSelectedValue().toString());
      dir_cache_list_model.removeElementAt(dir_cache_list.getSelectedIndex());
    }
  }

  JList file_verifier_list;

  public void add_file_verifier_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter an extension in the form '.XXX':","BGFTP File Verifier!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      if ( inputValue.startsWith(".") ) {
        file_verifier_list_model.addElement(inputValue);
        // The extension is stored with a prefix, so ".txt" becomes the key "file_verifier_.txt".
        // Remove must build the same key.
        item.put("file_verifier_"+inputValue, "");
      }
      else {
        JOptionPane.showMessageDialog(this, "Verifier must start with a '.'!",
                                      "Alert", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  public void remove_file_verifier_buttonActionPerformed( ActionEvent e ) {
    if ( file_verifier_list.getSelectedIndex() >= 0 ) {
      item.remove("file_verifier_"+(String)file_verifier_list.getSelectedValue().toString());
      file_verifier_list_model.removeElementAt(file_verifier_list.getSelectedIndex());
      file_verifier_type_field.setText("");
      file_verifier_creator_field.setText("");
      file_verifier_data1_field.setText("");
      file_verifier_data2_field.setText("");
      file_verifier_data3_field.setText("");
      file_verifier_data4_field.setText("");
      file_verifier_data5_field.setText("");
    }
  }

  JTextArea filename_filters_field;

  DefaultListModel email_list_model;

  public void email_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      email_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","EMAIL");
      saver.put("name", inputValue);
      // An existing event with the same name is replaced by this empty one, while the list shows
      // the name twice.
      item.put("EVENT:EMAIL:"+inputValue, saver);
    }
  }

  public void email_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:EMAIL:"+(String)event_email_list.getSelectedValue().toString());
      email_list_model.removeElementAt(event_email_list.getSelectedIndex());
      email_user_data.setText("");
      email_dir_data.setText("");
      email_command_data.setSelectedIndex(0);
      email_to_data.setText("");
      email_from_data.setText("");
      email_subject_data.setText("");
      email_body_data.setText("");
      email_smtp_data.setText("");
      email_username_data.setText("");
      email_password_data.setText("");
    }
  }

  public void email_copy_button_actionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this copy:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
      if ( inputValue != null ) {
        Properties saver = (Properties)item.get("EVENT:EMAIL:"+(String)event_email_list.getSelectedValue().toString());
        // The clone keeps edits to the copy from changing the original. Its values are Strings, so
        // a shallow copy is enough.
        saver = (Properties)saver.clone();
        email_list_model.addElement(inputValue);
        // The "name" entry is overwritten so the copy reports its own name rather than the
        // source's.
        saver.put("name",inputValue);
        item.put("EVENT:EMAIL:"+inputValue, saver);
      }
    }
  }

  public void email_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_email_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:EMAIL:"+(String)event_email_list.getSelectedValue().toString());
      String the_user_data1 = email_user_data.getText();
      if (the_user_data1.equals("")) the_user_data1 = "null";
      String the_user_data2 = email_dir_data.getText();
      if ( the_user_data2.equals("") ) the_user_data2 = "null";
      String the_user_data3 = (String)email_command_data.getSelectedItem().toString();
      // The labels are stored as FTP command names: Login becomes PASS, Upload STOR, Download
      // RETR, Disconnect QUIT. event_email_listValueChanged reverses this mapping, so the two must
      // be kept in sync. Other combo entries are stored unchanged.
      if ( the_user_data3.equals("Login") ) {
        the_user_data3 = "PASS";
      }
      else if ( the_user_data3.equals("Upload") ) {
        the_user_data3 = "STOR";
      }
      else if ( the_user_data3.equals("Download") ) {
        the_user_data3 = "RETR";
      }
      else if ( the_user_data3.equals("Disconnect") ) {
        the_user_data3 = "QUIT";
        // The field is cleared before line 285 reads it, so a QUIT event is always stored with an
        // empty directory.
        email_dir_data.setText("");
      }
      if ( the_user_data3.equals("") ) the_user_data3 = "null";
      // The raw field texts are stored here, so an empty user field is saved as "".
      saver.put("email_user_data",email_user_data.getText());
      saver.put("email_dir_data",email_dir_data.getText());
      saver.put("email_command_data",the_user_data3);
      saver.put("to",email_to_data.getText());
      saver.put("from",email_from_data.getText());
      saver.put("subject",email_subject_data.getText());
      saver.put("body",email_body_data.getText());
      saver.put("smtp_server",email_smtp_data.getText());
      saver.put("user_name",email_username_data.getText());
      saver.put("user_pass",email_password_data.getText());
    }
  }

  JList event_email_list;

  public void event_email_listValueChanged( ListSelectionEvent e ) {
    if ( event_email_list.getSelectedValue() != null ) {
      // The selection must have an entry under the EVENT:EMAIL: key; otherwise `refresher` is
      // null.
      Properties refresher = (Properties)item.get("EVENT:EMAIL:"+(String)event_email_list.getSelectedValue().toString());
      email_user_data.setText(refresher.getProperty("email_user_data",""));
      email_dir_data.setText(refresher.getProperty("email_dir_data",""));
      String sel_item = refresher.getProperty("email_command_data","");
      if ( sel_item.equals("PASS") ) {
        sel_item = "Login";
      }
      else if ( sel_item.equals("STOR") ) {
        sel_item = "Upload";
      }
      else if ( sel_item.equals("RETR") ) {
        sel_item = "Download";
      }
      else if ( sel_item.equals("QUIT") ) {
        sel_item = "Disconnect";
      }
      // In a non-editable combo, a stored command that matches no item leaves the previous
      // selection showing.
      email_command_data.setSelectedItem(sel_item);
      email_to_data.setText(refresher.getProperty("to",""));
      email_from_data.setText(refresher.getProperty("from",""));
      email_subject_data.setText(refresher.getProperty("subject",""));
      email_body_data.setText(refresher.getProperty("body",""));
      email_smtp_data.setText(refresher.getProperty("smtp_server",""));
      email_username_data.setText(refresher.getProperty("user_name",""));
      email_password_data.setText(refresher.getProperty("user_pass",""));
      email_user_data.setEnabled(true);
      email_dir_data.setEnabled(true);
      email_command_data.setEnabled(true);
      email_to_data.setEnabled(true);
      email_from_data.setEnabled(true);
      email_subject_data.setEnabled(true);
      email_body_data.setEnabled(true);
      email_smtp_data.setEnabled(true);
      email_username_data.setEnabled(true);
      email_password_data.setEnabled(true);
      email_apply_button.setEnabled(true);
      test_email_button.setEnabled(true);
    }
  }

  JButton email_apply_button;
  JTextArea email_body_data;
  JTextField email_to_data;
  JTextField email_from_data;
  JTextField email_subject_data;
  JTextField email_smtp_data;
  JTextField email_username_data;
  JPasswordField email_password_data;
  JTextField email_user_data;
  JTextField email_dir_data;

  public void test_email_buttonActionPerformed( ActionEvent e ) {
    // The test uses the current field contents, not the stored event, so it works before Apply is
    // pressed.
    String results = common_code.send_mail(SG("server_ip"),
                                                            "%No Data...only a test%",
                                                            email_to_data.getText(),
                                                            "",
                                                            "",
                                                            email_from_data.getText(),
                                                            email_subject_data.getText(),
                                                            email_body_data.getText(),
                                                            email_smtp_data.getText(),
                                                            email_username_data.getText(),
                                                            email_password_data.getText(),
                                                            null,
                                                            email_body_data.getText());
    // Whatever send_mail returns, success or failure text, is shown to the user.
    JOptionPane.showMessageDialog(null, results,
                                  "Alert", JOptionPane.ERROR_MESSAGE);
  }

  DefaultListModel log_list_model;

  public void log_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      log_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","ADD_LOG");
      saver.put("name", inputValue);
      // Same key scheme as the email events, with the command "ADD_LOG". A duplicate name replaces
      // the stored event.
      item.put("EVENT:ADD_LOG:"+inputValue, saver);
    }
  }

  public void log_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_log_list.getSelectedIndex() >= 0 ) {
      // The key must match the one built in log_add_buttonActionPerformed exactly.
      item.remove("EVENT:ADD_LOG:"+(String)event_log_list.getSelectedValue().toString());
      log_list_model.removeElementAt(event_log_list.getSelectedIndex());
      log_search_data.setText("");
      log_data.setText("");
    }
  }

  public void log_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_log_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:ADD_LOG:"+(String)event_log_list.getSelectedValue().toString());
      // Only "search" and "data" are stored for log events; "command" and "name" are kept from
      // creation.
      saver.put("search",log_search_data.getText());
      saver.put("data",log_data.getText());
    }
  }

  JList event_log_list;

  public void event_log_listValueChanged( ListSelectionEvent e ) {
    if ( event_log_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:ADD_LOG:"+(String)event_log_list.getSelectedValue().toString());
      log_search_data.setText(refresher.getProperty("search",""));
      log_data.setText(refresher.getProperty("data",""));
      log_search_data.setEnabled(true);
      log_data.setEnabled(true);
      log_apply_button.setEnabled(true);
    }
  }

  JButton test_email_button;
  JButton log_apply_button;
  JTextField log_search_data;
  JTextField log_data;
  DefaultListModel beep_list_model;

  public void beep_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      beep_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","BEEP");
      saver.put("name", inputValue);
      // Beep events use the same key scheme, with the command "BEEP".
      item.put("EVENT:BEEP:"+inputValue, saver);
    }
  }

  public void beep_remove_dataActionPerformed( ActionEvent e ) {
    if ( event_beep_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:BEEP:"+(String)event_beep_list.getSelectedValue().toString());
      beep_list_model.removeElementAt(event_beep_list.getSelectedIndex());
      beep_search_data.setText("");
      beep_data.setText("");
    }
  }

  public void beep_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_beep_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:BEEP:"+(String)event_beep_list.getSelectedValue().toString());
      // Beep events also store only "search" and "data".
      saver.put("search",beep_search_data.getText());
      saver.put("data",beep_data.getText());
    }
  }

  public void event_beep_listValueChanged( ListSelectionEvent e ) {
    if ( event_beep_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:BEEP:"+(String)event_beep_list.getSelectedValue().toString());
      beep_search_data.setText(refresher.getProperty("search",""));
      beep_data.setText(refresher.getProperty("data",""));
      beep_search_data.setEnabled(true);
      beep_data.setEnabled(true);
      beep_apply_button.setEnabled(true);
    }
  }

  JList event_beep_list;
  JButton beep_apply_button;
  JTextField beep_search_data;
  JTextField beep_data;
  DefaultListModel file_list_model;

  public void file_add_buttonActionPerformed( ActionEvent e ) {
    String inputValue = (String)JOptionPane.showInputDialog(null, "Please enter a name for this item:","BGFTP Events!", JOptionPane.ERROR_MESSAGE, null, null, null);
    if ( inputValue != null ) {
      file_list_model.addElement(inputValue);
      Properties saver = new Properties();
      saver.put("command","FILE_IO");
      saver.put("name", inputValue);
      // File events use the same key scheme, with the command "FILE_IO".
      item.put("EVENT:FILE_IO:"+inputValue, saver);
    }
  }

  public void file_remove_buttonActionPerformed( ActionEvent e ) {
    if ( event_file_list.getSelectedIndex() >= 0 ) {
      item.remove("EVENT:FILE_IO:"+(String)event_file_list.getSelectedValue().toString());
      file_list_model.removeElementAt(event_file_list.getSelectedIndex());
      file_search_data.setText("");
      file_path_data.setText("");
      // This resets to the same Copy default that event_file_listValueChanged shows for an entry
      // with no type.
      file_copy_radio.setSelected(true);
      file_move_radio.setSelected(false);
      file_delete_radio.setSelected(false);
    }
  }

  public void file_apply_buttonActionPerformed( ActionEvent e ) {
    if ( event_file_list.getSelectedIndex() >= 0 ) {
      Properties saver = (Properties)item.get("EVENT:FILE_IO:"+(String)event_file_list.getSelectedValue().toString());
      saver.put("search",file_search_data.getText());
      saver.put("path",file_path_data.getText());
      // If no radio is selected, the type is stored as "".
      String type = "";
      if ( file_copy_radio.isSelected() ) {
        type = "COPY";
      }
      else if ( file_move_radio.isSelected() ) {
        type = "MOVE";
      }
      else if ( file_delete_radio.isSelected() ) {
        type = "DELETE";
      }
      saver.put("type",type);
    }
  }

  public void event_file_listValueChanged( ListSelectionEvent e ) {
    if ( event_file_list.getSelectedValue() != null ) {
      Properties refresher = (Properties)item.get("EVENT:FILE_IO:"+(String)event_file_list.getSelectedValue().toString());
      file_search_data.setText(refresher.getProperty("search",""));
      file_path_data.setText(refresher.getProperty("path",""));
      String type = refresher.getProperty("type","");
      // The radios are reset to Copy first, so an entry with a missing or unknown type shows Copy
      // rather than the previous entry's choice.
      file_copy_radio.setSelected(true);
      file_move_radio.setSelected(false);
      file_delete_radio.setSelected(false);
      if ( type.equals("COPY") ) {
        file_copy_radio.setSelected(true);
      }
      else if ( type.equals("MOVE") ) {
        file_move_radio.setSelected(true);
      }
      else if ( type.equals("DELETE") ) {
        file_delete_radio.setSelected(true);
      }
      file_search_data.setEnabled(true);
      file_path_data.setEnabled(true);
      file_copy_radio.setEnabled(true);
      file_move_radio.setEnabled(true);
      file_delete_radio.setEnabled(true);
      file_apply_button.setEnabled(true);
    }
  }

  JList event_file_list;
  JButton file_apply_button;
  JTextField file_path_data;
  JTextField file_search_data;
  JRadioButton file_copy_radio;
  JRadioButton file_move_radio;
  JRadioButton file_delete_radio;
  JButton pick_sound_button;
  JButton apply_var_button;
  JTextArea var_text;
  DefaultListModel file_verifier_list_model;
  JTextField file_verifier_type_field;
  JTextField file_verifier_creator_field;
  JTextField file_verifier_data1_field;
  JTextField file_verifier_data2_field;
  JTextField file_verifier_data3_field;
  JTextField file_verifier_data4_field;
  JTextField file_verifier_data5_field;
  DefaultListModel dir_cache_list_model;
  JComboBox email_command_data;
  JButton pick_mirror_button;
}

package com.norsalor.ftp.server;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

public class UserManager extends JFrame
{
     JPasswordField  password_field = new JPasswordField();
     JCheckBox    auto_set_pass = new JCheckBox();
     JEditorPane   welcome_message_field = new JEditorPane();



     //EMAIL
     JTextField    email_dir_data = new JTextField();
     JTextField    email_from_data = new JTextField();
     JComboBox     email_command_data = new JComboBox();

     JList event_email_list = new JList();


     JButton     email_apply_button = new JButton();
     JTextField    email_username_data = new JTextField();
     JTextField    email_smtp_data = new JTextField();
     JTextArea      email_body_data = new JTextArea();
     JTextField    email_subject_data = new JTextField();
     JTextField    email_to_data = new JTextField();
     JPasswordField  email_password_data = new JPasswordField();
     JButton     test_email_button = new JButton();
    Properties user = null;

    common2 common_code = new common2(false);
    Properties server_settings = null;



    public void event_email_listValueChanged(ListSelectionEvent e)
   {

        if (event_email_list.getSelectedValue() != null)
        {
            Properties refresher = null;
            // The list box drives everything here, so `user` must already be loaded. A missing
            // "email_event" list is created and stored back, so later edits reuse the same Vector.
            Vector tem = (Vector) user.get("email_event");
            if (tem == null)
            {
                tem = new Vector();
                user.put("email_event", tem);
            }
            Properties p;
            for (int x = 0; x < tem.size(); x++)
            {
                p = (Properties) tem.elementAt(x);
                // Events are matched by their "name" property against the selected list text. The
                // first match wins.
                if (p.getProperty("name", "").equals(event_email_list.getSelectedValue().toString()))
                {
                    refresher = p;
                    break;
                }
            }

            email_dir_data.setText(refresher.getProperty("email_dir_data", ""));
            String sel_item = refresher.getProperty("email_command_data", "");
            // map stored FTP commands to the names shown in the combo box
            if (sel_item.equals("PASS"))
                sel_item = "Login";
            else if (sel_item.equals("STOR"))
                sel_item = "Upload";
            else if (sel_item.equals("RETR"))
                sel_item = "Download";
            else if (sel_item.equals("QUIT"))
                sel_item = "Disconnect";
            else if (sel_item.equals("Disconnected"))
                sel_item = "Disconnect";

            email_command_data.setSelectedItem(sel_item);
            email_to_data.setText(refresher.getProperty("to", ""));
            email_cc_data.setText(refresher.getProperty("cc", ""));
            email_bcc_data.setText(refresher.getProperty("bcc", ""));
            email_from_data.setText(refresher.getProperty("from", ""));
            email_subject_data.setText(refresher.getProperty("subject", ""));

            String body = refresher.getProperty("body", "");
            // Bodies are stored with literal "\r" and "\n" escape pairs. They are turned into real
            // line breaks so the text area shows separate lines.
            body = common_code.replace_str(body, "\\r", "\r");
            body = common_code.replace_str(body, "\\n", "\n");

            email_body_data.setText(body);
            email_smtp_data.setText(refresher.getProperty("smtp_server", ""));
            email_username_data.setText(refresher.getProperty("user_name", ""));
            email_password_data.setText(refresher.getProperty("user_pass", ""));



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



    public void test_email_buttonActionPerformed(ActionEvent e)
    {
         String toUser = email_to_data.getText();
         String fromUser = email_from_data.getText();

         String ccUser = email_cc_data.getText();
         String bccUser = email_bcc_data.getText();


        // The %user_email% placeholder is filled from this user's email field, so the test goes to
        // the address typed in the form. Stored event settings are not used.
        toUser= common_code.replace_str(toUser,"%user_email%",email_field.getText());
        fromUser= common_code.replace_str(fromUser,"%user_email%",email_field.getText());
        ccUser= common_code.replace_str(ccUser,"%user_email%",email_field.getText());
        bccUser= common_code.replace_str(bccUser,"%user_email%",email_field.getText());


        // The body is sent exactly as typed, without converting line breaks back to escape pairs.
        String results = common_code.send_mail(server_settings.getProperty("server_ip", ""), "%No Data...only a test%",
            toUser,ccUser,bccUser,fromUser, email_subject_data.getText(), email_body_data.getText(),
            email_smtp_data.getText(), email_username_data.getText(), email_password_data.getText());


         // The result text is always shown with the error icon, whether or not sending succeeded.
         JOptionPane.showMessageDialog(null, results, "Alert", JOptionPane.ERROR_MESSAGE);
    }




    public void pick_sound_buttonActionPerformed(ActionEvent e)
    {
          JFileChooser d = new JFileChooser();
          d.setCurrentDirectory(new File("/"));
          d.setApproveButtonText("Pick");
          d.setFileFilter(null);

          int res = d.showOpenDialog(this);

          String the_dir = "";
          if (res == JFileChooser.APPROVE_OPTION)
          {
             File f = d.getSelectedFile();
             the_dir = f.toString();

             if (the_dir.indexOf("\\") >= 0)
             {
                the_dir = the_dir.replace('\\', '/');
                // A drive path gets a leading slash and an escaped separator. For example,
                // "C:\snd\a.wav" becomes "/C:\/snd/a.wav".
                if (the_dir.charAt(1) == ':')
                   the_dir = "/" + the_dir.substring(0, 2) + "\\/" + the_dir.substring(3);

                // If the path ends in a doubled slash, one slash is dropped.
                if (the_dir.endsWith("//"))
                   the_dir = the_dir.substring(0, the_dir.length() - 1);
             }

             // The tag is only appended when a file was actually approved.
             if (!the_dir.equals(""))
                  welcome_message_field.setText(welcome_message_field.getText()+"<SOUND>"+the_dir+"</SOUND>");
          }
    }

    public void auto_set_passActionPerformed(ActionEvent e)
    {
         // The marker text stands in for a password. Unchecking the box clears the field only if
         // it still holds the marker, so a password typed afterwards is kept.
         if (auto_set_pass.isSelected())
            password_field.setText("-AUTO-SET-ON-LOGIN-");
         else if (password_field.getText().equals("-AUTO-SET-ON-LOGIN-"))
            password_field.setText("");
    }

     private JTextField email_field = new JTextField();
     private JTextField email_cc_data = new JTextField();
     private JTextField email_bcc_data = new JTextField();
}

package com.norsalor.ftp.server;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Abstract dialog whose refresh_items reloads every settings control from the values held in item
 * and read through SG, BG and IG. Each call overwrites whatever the user has typed but not yet
 * applied.
 */
public abstract class ParentPreferences extends JDialog{
    JCheckBox deny_fxp_checkbox, deny_localhost_admin_checkbox, block_ip_lookup_checkbox,
            auto_ip_discovery_checkbox, translate_internal_ips_checkbox,
            splash_checkbox, log_file_checkbox, deny_reserved_ports_checkbox,
            beep_checkbox,roll_log_checkbox,roll_log_delete_checkbox,redundant_bandwidth_checkbox,
            binary_mode_checkbox,speech_c,day_of_week1,day_of_week2,day_of_week3,
            day_of_week4, day_of_week5, day_of_week6, day_of_week7,download_queueing_checkbox,
            upload_queueing_checkbox,date_time_checkbox,disallow_renaming_extension_checkbox, force_file_ext_checking_checkbox;
    JTextField pasv_ports_field, server_ip_field,max_users_field,rendezvous_name,
            web_wait_timeout_field,packet_size_field,discover_ip_refresh_field,max_server_download_speed_field,
            max_server_upload_speed_field,roll_log_days_field,roll_log_hours_field,
            mdtm_years_field,stats_min_field,stats_download_count_field,
            stats_upload_count_field,stats_login_count_field,unique_ips_field,download_queue_size_field,download_queue_size_max_field,
            upload_queue_size_field,upload_queue_size_max_field,
            log_buffer_field,hammer_banning_field,ban_timeout_field,hammer_attempts_field,
            chammer_attempts_field,chammer_banning_field,cban_timeout_field;
    JTextArea filename_filters_field;
    JButton pick_sound_button;
    JButton apply_var_button,email_apply_button,test_email_button,log_apply_button,beep_apply_button,
            file_apply_button,apply_file_verifier_button;
    JTextField search_timeout_seconds_field,search_depth_field;
    JTextArea var_text,email_body_data;
    JTextField email_user_data;
    JTextField email_dir_data;
    JTextField email_from_data,email_to_data,email_subject_data,email_smtp_data,email_username_data;
    JPasswordField email_password_data;
    JTextField log_search_data,log_data,beep_search_data,beep_data,
            file_search_data,file_path_data,irc_server_field,irc_port_field,irc_user_field,irc_password_field,
            irc_nick_field,irc_real_name_field,irc_ftp_user_field;
    JRadioButton file_move_radio,file_copy_radio,file_delete_radio;
    JCheckBox auto_start_irc_c, irc_lookup_ips_checkbox;
    JCheckBox irc_user_uploads_c, irc_user_downloads_c,irc_top_downloads_c,irc_top_downloaders_c,irc_top_uploaders_c,irc_server_bandwidth_c,irc_weekly_downloaders_c,irc_weekly_uploaders_c,
            irc_top_download_pass_c,irc_recent_uploads_c,irc_recent_uploads_pass_c;
    JButton irc_save_button;
    JCheckBox allow_opping_c;
    JTextField irc_refresh_minutes_field, irc_top_downloads_num_field, irc_top_downloaders_num_field,irc_top_uploaders_num_field,
            irc_weekly_downloaders_num_field,irc_weekly_uploaders_num_field;
    JButton irc_save_command_button;
    JTextField file_verifier_data1_field,file_verifier_data2_field,file_verifier_data3_field,file_verifier_data4_field,file_verifier_data5_field,file_verifier_type_field,file_verifier_creator_field;

    JTextField cert_path_field;
    JPasswordField keystorepw_field,keypw_field;

    public void refresh_items(){
        // An empty original_laf means no value has been recorded yet, so the first call only
        // records it and never sets update_laf. Both branches store the current value. update_laf
        // is only ever set to true here, never cleared.
        if( !original_laf.equals("")  && !original_laf.equals(SG("%look_and_feel%") )){
            // changed
            original_laf = SG("%look_and_feel%");
            update_laf = true;
        }else{
            // didnt change
            original_laf = SG("%look_and_feel%");
        }

        // The lists below are cleared and rebuilt, so no entry is selected afterwards and every
        // per-entry editor and apply button starts disabled.
        irc_ftp_user_field.setEnabled(false);
        irc_user_uploads_c.setEnabled(false);
        irc_user_downloads_c.setEnabled(false);
        irc_top_downloads_c.setEnabled(false);
        irc_top_downloads_num_field.setEnabled(false);
        irc_top_downloaders_c.setEnabled(false);
        irc_top_downloaders_num_field.setEnabled(false);
        irc_top_uploaders_c.setEnabled(false);
        irc_top_uploaders_num_field.setEnabled(false);
        irc_server_bandwidth_c.setEnabled(false);
        irc_weekly_downloaders_c.setEnabled(false);
        irc_weekly_downloaders_num_field.setEnabled(false);
        irc_weekly_uploaders_c.setEnabled(false);
        irc_weekly_uploaders_num_field.setEnabled(false);
        irc_top_download_pass_c.setEnabled(false);
        allow_opping_c.setEnabled(false);
        irc_recent_uploads_c.setEnabled(false);
        irc_recent_uploads_pass_c.setEnabled(false);
        irc_refresh_minutes_field.setEnabled(false);
        irc_save_button.setEnabled(false);
        irc_response_field.setEnabled(false);
        irc_save_command_button.setEnabled(false);
        var_text.setEnabled(false);
        apply_var_button.setEnabled(false);
        pick_sound_button.setEnabled(false);
        pick_mirror_button.setEnabled(false);
        email_user_data.setEnabled(false);
        email_dir_data.setEnabled(false);
        email_command_data.setEnabled(false);
        email_to_data.setEnabled(false);
        email_from_data.setEnabled(false);
        email_subject_data.setEnabled(false);
        email_body_data.setEnabled(false);
        email_smtp_data.setEnabled(false);
        email_username_data.setEnabled(false);
        email_password_data.setEnabled(false);
        email_apply_button.setEnabled(false);
        test_email_button.setEnabled(false);
        log_search_data.setEnabled(false);
        log_data.setEnabled(false);
        log_apply_button.setEnabled(false);
        beep_search_data.setEnabled(false);
        beep_data.setEnabled(false);
        beep_apply_button.setEnabled(false);
        file_search_data.setEnabled(false);
        file_path_data.setEnabled(false);
        file_copy_radio.setEnabled(false);
        file_move_radio.setEnabled(false);
        file_delete_radio.setEnabled(false);
        file_apply_button.setEnabled(false);
        file_verifier_type_field.setEnabled(false);
        file_verifier_creator_field.setEnabled(false);
        file_verifier_data1_field.setEnabled(false);
        file_verifier_data2_field.setEnabled(false);
        file_verifier_data3_field.setEnabled(false);
        file_verifier_data4_field.setEnabled(false);
        file_verifier_data5_field.setEnabled(false);
        apply_file_verifier_button.setEnabled(false);

        default_owner_command_text.setText(String.valueOf(SG("default_owner_command")));
        default_group_command_text.setText(String.valueOf(SG("default_group_command")));
        default_privs_command_text.setText(String.valueOf(SG("default_privs_command")));


        cert_path_field.setText(String.valueOf(SG("cert_path")));
        // Both stored values go through common_code.decode_pass before they reach the password
        // fields. They are read from the filter1 and filter2 keys, not cert-named keys.
        keystorepw_field.setText(String.valueOf(common_code.decode_pass(SG("filter1"))));
        keypw_field.setText(String.valueOf(common_code.decode_pass(SG("filter2"))));


        max_server_download_speed_field.setText(String.valueOf(SG("max_server_download_speed")));

        max_server_upload_speed_field.setText(SG("max_server_upload_speed"));


        stats_download_count_field.setText(SG("stats_download_count"));
        stats_upload_count_field.setText(SG("stats_upload_count"));
        stats_login_count_field.setText(SG("stats_login_count"));
        unique_ips_field.setText(SG("stats_unique_ips_count"));
        log_buffer_field.setText(SG("log_buffer"));

        // Shown in kilobytes by integer division, so 65536 shows "64" and 1500 shows "1".
        packet_size_field.setText(String.valueOf( IG("packet_size")/1024 ));

        search_timeout_seconds_field.setText(SG("search_timeout_seconds"));

        search_depth_field.setText(SG("search_depth"));

        max_users_field.setText(SG("max_users"));

        // pref_server_items and server_list_model are rebuilt together so index x in one matches
        // index x in the other.
        server_list_model.clear();
        pref_server_items.removeAllElements();
        // Any exception, such as a missing server_list or a non-Properties element, silently stops
        // the loop and keeps only the entries added so far.
        try{
            Vector the_server_list = (Vector) item.get("server_list");
            for(int x=0;x<the_server_list.size();x++){
                // Each entry is cloned, so editing an item in pref_server_items does not change
                // the Properties stored in server_list.
                Properties server_item = (Properties) ((Properties)the_server_list.elementAt(x)).clone();

                pref_server_items.addElement(server_item);


                String status = "";

                // Flag values are compared case-insensitively, so "true" and "TRUE" both count.
                // Implicit SSL replaces every other label.
                if(server_item.getProperty("implicit_ssl","false").toUpperCase().equals("TRUE")){
                    status = "(Implicit SSL)";
                }else{


                    // Worked labels: require_encryption false with explicit_tls true gives "( FTP
                    // TLS )". require_encryption true with explicit_ssl true gives "( SSL )".
                    status = "("+(server_item.getProperty("require_encryption","false").toUpperCase().equals("TRUE")?"":" FTP")+
                            (server_item.getProperty("explicit_ssl","false").toUpperCase().equals("TRUE")?" SSL":"")+
                            (server_item.getProperty("explicit_tls","false").toUpperCase().equals("TRUE")?" TLS":"")+
                            (server_item.getProperty("http","false").toUpperCase().equals("TRUE")?"_HTTP":"")+
                            " )";

                }
                server_list_model.addElement(server_item.getProperty("ip")+":"+server_item.getProperty("port")+" "+status);


                }
        }catch(Exception e){}
        irc_channel_list_model.clear();

        try{
            // This is the same Vector object held in item, not a copy. A null is replaced by a new
            // empty Vector that is not stored back into item.
            irc_channel_list_vec = (Vector) item.get("irc_channel_list");
            if(irc_channel_list_vec==null){
                irc_channel_list_vec = new Vector();
            }
            for(int x=0;x<irc_channel_list_vec.size();x++){
                Properties irc_item = (Properties)irc_channel_list_vec.elementAt(x);
                irc_channel_list_model.addElement(irc_item.getProperty("channel"));
            }
        }catch(Exception e){}
        irc_command_list_model.clear();

        try{
            irc_command_list_vec = (Vector) item.get("irc_command_list");
            if(irc_command_list_vec==null){
                irc_command_list_vec = new Vector();
            }
            for(int x=0;x<irc_command_list_vec.size();x++){
                Properties irc_item = (Properties)irc_command_list_vec.elementAt(x);
                irc_command_list_model.addElement(irc_item.getProperty("command"));
            }
        }catch(Exception e){}
        rendezvous_name.setText(SG("rendezvous_name"));
        web_wait_timeout_field.setText(SG("web_wait_timeout"));
        pasv_ports_field.setText(SG("pasv_ports"));

        auto_start_irc_c.setSelected(BG("auto_start_irc"));
        irc_lookup_ips_checkbox.setSelected(BG("irc_lookup_ips"));

        irc_real_name_field.setText(SG("irc_real_name"));
        irc_nick_field.setText(SG("irc_nick"));
        irc_password_field.setText(SG("irc_password"));
        irc_user_field.setText(SG("irc_user"));
        irc_port_field.setText(SG("irc_port"));
        irc_server_field.setText(SG("irc_server"));

        stats_min_field.setText(SG("stats_min"));

        hammer_attempts_field.setText(SG("hammer_attempts"));
        hammer_banning_field.setText(SG("hammer_banning"));
        ban_timeout_field.setText(SG("ban_timeout"));

        chammer_attempts_field.setText(SG("chammer_attempts"));
        chammer_banning_field.setText(SG("chammer_banning"));
        cban_timeout_field.setText(SG("cban_timeout"));

        ip_restrictions_model.clear();
        // Unlike the lists above, this block has no try, so a non-Vector value here throws out of
        // refresh_items.
        Vector the_vec = (Vector) item.get("ip_restrictions");
        if(the_vec==null){
            // no restrictions stored: show a single entry allowing every address
            the_vec = new Vector();

            Properties new_prop = new Properties();
            new_prop.put("type","A");
            new_prop.put("start_ip","0.0.0.0");
            new_prop.put("stop_ip","255.255.255.255");

            the_vec.addElement(new_prop);
        }
        for(int x=0;x<the_vec.size();x++){
            Properties ip_data = (Properties) the_vec.elementAt(x);
            String add_str = ip_data.getProperty("type","A")+ip_data.getProperty("start_ip","0.0.0.0")+","+ip_data.getProperty("stop_ip","255.255.255.255");
            if(add_str.startsWith("T")){
                add_str+=" "+ip_data.getProperty("timeout","0");
            }
            ip_restrictions_model.addElement(add_str);
        }

        filename_filters_field.setText(SG("filename_filters_str"));


        // day_of_week_allow is matched by digit presence, so digit order does not matter. For
        // example "135" checks days 1, 3 and 5 and clears the rest.
        if (SG("day_of_week_allow").indexOf("1") >= 0) {
            day_of_week1.setSelected(true);
        }else{
            day_of_week1.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("2") >= 0) {
            day_of_week2.setSelected(true);
        }else{
            day_of_week2.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("3") >= 0) {
            day_of_week3.setSelected(true);
        }else{
            day_of_week3.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("4") >= 0) {
            day_of_week4.setSelected(true);
        }else{
            day_of_week4.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("5") >= 0) {
            day_of_week5.setSelected(true);
        }else{
            day_of_week5.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("6") >= 0) {
            day_of_week6.setSelected(true);
        }else{
            day_of_week6.setSelected(false);
        }

        if (SG("day_of_week_allow").indexOf("7") >= 0) {
            day_of_week7.setSelected(true);
        }else{
            day_of_week7.setSelected(false);
        }


        log_file_checkbox.setSelected(BG("write_to_log"));
        speech_c.setSelected(BG("speech"));

        force_file_ext_checking_checkbox.setSelected(BG("force_file_ext_checking"));

        disallow_renaming_extension_checkbox.setSelected(BG("disallow_renaming_extension"));
        binary_mode_checkbox.setSelected(BG("binary_mode"));

        date_time_checkbox.setSelected(BG("show_date_time"));

        roll_log_checkbox.setSelected(BG("roll_log"));
        roll_log_delete_checkbox.setSelected(BG("roll_log_delete"));
        roll_log_hours_field.setText(SG("roll_log_hours"));
        roll_log_days_field.setText(SG("roll_log_days"));

        mdtm_years_field.setText(SG("mdtm_years"));

        splash_checkbox.setSelected(BG("hide_splash"));
        redundant_bandwidth_checkbox.setSelected(BG("redundant_bandwidth_switching"));
        beep_checkbox.setSelected(BG("beep_connect"));
        deny_fxp_checkbox.setSelected(BG("deny_fxp"));
        deny_localhost_admin_checkbox.setSelected(BG("deny_localhost_admin"));
        deny_reserved_ports_checkbox.setSelected(BG("deny_reserved_ports"));
        block_ip_lookup_checkbox.setSelected(BG("allow_ip_lookup"));
        server_ip_field.setText(SG("server_ip"));

        auto_ip_discovery_checkbox.setSelected(BG("auto_ip_discovery"));
        translate_internal_ips_checkbox.setSelected(BG("translate_internal_ips"));
        discover_ip_refresh_field.setText(SG("discover_ip_refresh"));

        download_queueing_checkbox.setSelected(BG("server_download_queueing"));
        upload_queueing_checkbox.setSelected(BG("server_upload_queueing"));

        download_queue_size_field.setText(SG("server_download_queue_size"));
        upload_queue_size_field.setText(SG("server_upload_queue_size"));

        download_queue_size_max_field.setText(SG("server_download_queue_size_max"));
        upload_queue_size_max_field.setText(SG("server_upload_queue_size_max"));

        refresh_checkboxes(SG("log_allow_str"),SG("window_log_allow_str"));
        vars_list_model.clear();
        dir_cache_list_model.clear();
        file_verifier_list_model.clear();
        // A single pass over all property names fills three lists. The Properties enumeration
        // order is unspecified, so each name is insertion-sorted with
        // common_code.string_less_than.
        Enumeration the_list = item.propertyNames();
        while(the_list.hasMoreElements()){
            String cur = the_list.nextElement().toString();
            if(cur.startsWith("%")){
                // insert in sorted position
                int parse_loc = 0;
                // If the comparison throws, the name is still inserted at the position reached so
                // far.
                try{
                    while(parse_loc<vars_list_model.getSize() && common_code.string_less_than((String)vars_list_model.getElementAt(parse_loc) , cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                vars_list_model.insertElementAt(cur,parse_loc);

            }else if(cur.startsWith("cache_")){
                 int parse_loc = 0;
                try{
                    while(parse_loc<dir_cache_list_model.getSize() && common_code.string_less_than((String)dir_cache_list_model.getElementAt(parse_loc) ,cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                dir_cache_list_model.insertElementAt(cur,parse_loc);

            }else if(cur.startsWith("file_verifier_")){
                // The prefix is stripped before sorting and display, so "file_verifier_abc"
                // appears as "abc".
                cur = cur.substring("file_verifier_".length());

                int parse_loc = 0;
                try{
                    while(parse_loc<file_verifier_list_model.getSize() && common_code.string_less_than((String)file_verifier_list_model.getElementAt(parse_loc),cur)){
                        parse_loc++;
                    }

                }catch(Exception e){}
                file_verifier_list_model.insertElementAt(cur,parse_loc);

            }

        }


        email_list_model.clear();
        log_list_model.clear();
        beep_list_model.clear();
        file_list_model.clear();

        // Event names keep the enumeration order unsorted, with their prefix removed. For example
        // "EVENT:EMAIL:upload" shows as "upload". The prefixes cannot overlap, so each key lands
        // in at most one list.
        Enumeration the_list_events = item.propertyNames();
        while(the_list_events.hasMoreElements()){
            Object cur = the_list_events.nextElement();
            if(cur.toString().startsWith("EVENT:EMAIL:")){
                email_list_model.addElement(cur.toString().substring("EVENT:EMAIL:".length()));
            }
            if(cur.toString().startsWith("EVENT:ADD_LOG:")){
                log_list_model.addElement(cur.toString().substring("EVENT:ADD_LOG:".length()));
            }
            if(cur.toString().startsWith("EVENT:BEEP:")){
                beep_list_model.addElement(cur.toString().substring("EVENT:BEEP:".length()));
            }
            if(cur.toString().startsWith("EVENT:FILE_IO:")){
                file_list_model.addElement(cur.toString().substring("EVENT:FILE_IO:".length()));
            }
        }

    }
}

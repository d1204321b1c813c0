package com.norsalor.ftp.server;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

/**
 * Abstract dialog holding two parallel sets of 46 checkboxes: the c boxes follow one allow string
 * and the ch boxes another. A subclass must create and assign every box before refresh_checkboxes
 * runs. A box left null makes that call throw NullPointerException partway, with the boxes before
 * it already updated.
 */
public abstract class ParentPreferences extends JDialog {
	/**
	 * The ch boxes are matched against window_log_allow_str. Apart from ch44 to ch46 they have
	 * package access, so only code in this package can assign them; a subclass in another package
	 * cannot.
	 */
	JCheckBox ch8;		JCheckBox ch7;		JCheckBox ch6;		JCheckBox ch5;
	JCheckBox ch4;		JCheckBox ch3;		JCheckBox ch2;		JCheckBox ch1;
	JCheckBox ch9;		JCheckBox ch10;		JCheckBox ch11;		JCheckBox ch12;
	JCheckBox ch13;		JCheckBox ch14;		JCheckBox ch15;		JCheckBox ch16;
	JCheckBox ch17;		JCheckBox ch18;		JCheckBox ch19;		JCheckBox ch20;
	JCheckBox ch21;		JCheckBox ch22;		JCheckBox ch23;		JCheckBox ch38;
	JCheckBox ch37;		JCheckBox ch36;		JCheckBox ch35;		JCheckBox ch34;
	JCheckBox ch33;		JCheckBox ch32;		JCheckBox ch31;		JCheckBox ch30;
	JCheckBox ch29;		JCheckBox ch28;		JCheckBox ch27;		JCheckBox ch26;
	JCheckBox ch25;		JCheckBox ch24;		JCheckBox ch39;		JCheckBox ch40;
	JCheckBox ch41;		JCheckBox ch42;		JCheckBox ch43;
	/**
	 * The c boxes are matched against log_allow_str and follow the same access rule as the ch
	 * boxes.
	 */
	JCheckBox c8;		JCheckBox c7;		JCheckBox c6;		JCheckBox c5;
	JCheckBox c4;		JCheckBox c3;		JCheckBox c2;		JCheckBox c1;
	JCheckBox c9;		JCheckBox c10;		JCheckBox c11;		JCheckBox c12;
	JCheckBox c13;		JCheckBox c14;		JCheckBox c15;		JCheckBox c16;
	JCheckBox c17;		JCheckBox c18;		JCheckBox c19;		JCheckBox c20;
	JCheckBox c21;		JCheckBox c22;		JCheckBox c23;		JCheckBox c38;
	JCheckBox c37;		JCheckBox c36;		JCheckBox c35;		JCheckBox c34;
	JCheckBox c33;		JCheckBox c32;		JCheckBox c31;		JCheckBox c30;
	JCheckBox c29;		JCheckBox c28;		JCheckBox c27;		JCheckBox c26;
	JCheckBox c25;		JCheckBox c24;		JCheckBox c39;		JCheckBox c40;
	JCheckBox c41;		JCheckBox c42;		JCheckBox c43;
	/**
	 * These six are protected, so a subclass outside this package can reach them but none of the
	 * other boxes.
	 */
	protected JCheckBox ch44;	protected JCheckBox ch45;
	protected JCheckBox ch46;	protected JCheckBox c44;
	protected JCheckBox c45;	protected JCheckBox c46;

	
	// Selects each checkbox whose action command appears as "*command*" in the matching string:
	// the c* boxes against log_allow_str, the ch* boxes against window_log_allow_str.
	public void refresh_checkboxes(String log_allow_str, String window_log_allow_str ){
		// Both strings must be non-null. The asterisks act as delimiters on both sides, so an
		// allow string must start and end with "*" and put a single "*" between entries. For
		// example, "*A*B*" selects the boxes whose commands are A and B, but "A*B" selects
		// neither, because neither "*A*" nor "*B*" occurs in it. An empty string clears every box.
		// A command that itself contains "*" can match across two neighbouring entries. Boxes that
		// share a command always end in the same state.
		if(log_allow_str.indexOf("*" + c1.getActionCommand() + "*") >= 0) 	c1.setSelected(true);
		else 																c1.setSelected(false);
		// Each box is set in both branches, so the result depends only on the given string and
		// never on an earlier selection. setSelected notifies a box's item listeners only when its
		// state actually changes, so those listeners may run during this refresh.
		if(log_allow_str.indexOf("*" + c2.getActionCommand() + "*") >= 0) 	c2.setSelected(true);
		else																c2.setSelected(false);
		if(log_allow_str.indexOf("*" + c3.getActionCommand() + "*") >= 0)	c3.setSelected(true);
		else 																c3.setSelected(false); 
		if(log_allow_str.indexOf("*" + c4.getActionCommand() + "*") >= 0)  	c4.setSelected(true);
		else 																c4.setSelected(false);
		if(log_allow_str.indexOf("*" + c5.getActionCommand() + "*") >= 0)  	c5.setSelected(true);
		else 																c5.setSelected(false);
		if(log_allow_str.indexOf("*" + c6.getActionCommand() + "*") >= 0)  	c6.setSelected(true);
		else																c6.setSelected(false);
		if(log_allow_str.indexOf("*" + c7.getActionCommand() + "*") >= 0)  	c7.setSelected(true);
		else																c7.setSelected(false);
		if(log_allow_str.indexOf("*" + c8.getActionCommand() + "*") >= 0)  	c8.setSelected(true);
		else																c8.setSelected(false);
		
		// When a box has no action command set, Swing returns its label text instead, so that
		// label is what gets matched.
		if(log_allow_str.indexOf("*" + c9.getActionCommand() + "*") >= 0)	c9.setSelected(true);
		else																c9.setSelected(false);
		if(log_allow_str.indexOf("*" + c10.getActionCommand() + "*") >= 0)	c10.setSelected(true);
		else																c10.setSelected(false);
		if(log_allow_str.indexOf("*" + c11.getActionCommand() + "*") >= 0)	c11.setSelected(true);
		else																c11.setSelected(false);
		if(log_allow_str.indexOf("*" + c12.getActionCommand() + "*") >= 0)	c12.setSelected(true);
		else																c12.setSelected(false);
		if(log_allow_str.indexOf("*" + c13.getActionCommand() + "*") >= 0)	c13.setSelected(true);
		else																c13.setSelected(false);
		if(log_allow_str.indexOf("*" + c14.getActionCommand() + "*") >= 0)	c14.setSelected(true);
		else																c14.setSelected(false);
		if(log_allow_str.indexOf("*" + c15.getActionCommand() + "*") >= 0)	c15.setSelected(true);
		else																c15.setSelected(false);
		if(log_allow_str.indexOf("*" + c16.getActionCommand() + "*") >= 0)	c16.setSelected(true);
		else																c16.setSelected(false);
		if(log_allow_str.indexOf("*" + c17.getActionCommand() + "*") >= 0)	c17.setSelected(true);
		else																c17.setSelected(false);
		if(log_allow_str.indexOf("*" + c18.getActionCommand() + "*") >= 0)	c18.setSelected(true);
		else																c18.setSelected(false);
		if(log_allow_str.indexOf("*" + c19.getActionCommand() + "*") >= 0)	c19.setSelected(true);
		else																c19.setSelected(false);
		if(log_allow_str.indexOf("*" + c20.getActionCommand() + "*") >= 0)	c20.setSelected(true);
		else																c20.setSelected(false);
		if(log_allow_str.indexOf("*" + c21.getActionCommand() + "*") >= 0)	c21.setSelected(true);
		else																c21.setSelected(false);
		if(log_allow_str.indexOf("*" + c22.getActionCommand() + "*") >= 0)	c22.setSelected(true);
		else																c22.setSelected(false);
		if(log_allow_str.indexOf("*" + c23.getActionCommand() + "*") >= 0)	c23.setSelected(true);
		else																c23.setSelected(false);
		if(log_allow_str.indexOf("*" + c24.getActionCommand() + "*") >= 0)	c24.setSelected(true);
		else																c24.setSelected(false);
		if(log_allow_str.indexOf("*" + c25.getActionCommand() + "*") >= 0)	c25.setSelected(true);
		else																c25.setSelected(false);
		if(log_allow_str.indexOf("*" + c26.getActionCommand() + "*") >= 0)	c26.setSelected(true);
		else																c26.setSelected(false);
		if(log_allow_str.indexOf("*" + c27.getActionCommand() + "*") >= 0)	c27.setSelected(true);
		else																c27.setSelected(false);
		if(log_allow_str.indexOf("*" + c28.getActionCommand() + "*") >= 0)	c28.setSelected(true);
		else																c28.setSelected(false);
		if(log_allow_str.indexOf("*" + c29.getActionCommand() + "*") >= 0)	c29.setSelected(true);
		else																c29.setSelected(false);
		if(log_allow_str.indexOf("*" + c30.getActionCommand() + "*") >= 0)	c30.setSelected(true);
		else																c30.setSelected(false);
		if(log_allow_str.indexOf("*" + c31.getActionCommand() + "*") >= 0)	c31.setSelected(true);
		else																c31.setSelected(false);
		if(log_allow_str.indexOf("*" + c32.getActionCommand() + "*") >= 0)	c32.setSelected(true);
		else																c32.setSelected(false);
		if(log_allow_str.indexOf("*" + c33.getActionCommand() + "*") >= 0)	c33.setSelected(true);
		else																c33.setSelected(false);
		if(log_allow_str.indexOf("*" + c34.getActionCommand() + "*") >= 0)	c34.setSelected(true);
		else																c34.setSelected(false);
		if(log_allow_str.indexOf("*" + c35.getActionCommand() + "*") >= 0)	c35.setSelected(true);
		else																c35.setSelected(false);
		if(log_allow_str.indexOf("*" + c36.getActionCommand() + "*") >= 0)	c36.setSelected(true);
		else																c36.setSelected(false);
		if(log_allow_str.indexOf("*" + c37.getActionCommand() + "*") >= 0)	c37.setSelected(true);
		else																c37.setSelected(false);
		if(log_allow_str.indexOf("*" + c38.getActionCommand() + "*") >= 0)	c38.setSelected(true);
		else																c38.setSelected(false);
		if(log_allow_str.indexOf("*" + c39.getActionCommand() + "*") >= 0)	c39.setSelected(true);
		else																c39.setSelected(false);
		if(log_allow_str.indexOf("*" + c40.getActionCommand() + "*") >= 0)	c40.setSelected(true);
		else																c40.setSelected(false);
		if(log_allow_str.indexOf("*" + c41.getActionCommand() + "*") >= 0)	c41.setSelected(true);
		else																c41.setSelected(false);
		if(log_allow_str.indexOf("*" + c42.getActionCommand() + "*") >= 0)	c42.setSelected(true);
		else																c42.setSelected(false);
		if(log_allow_str.indexOf("*" + c43.getActionCommand() + "*") >= 0)	c43.setSelected(true);
		else																c43.setSelected(false);
		if(log_allow_str.indexOf("*" + c44.getActionCommand() + "*") >= 0)	c44.setSelected(true);
		else																c44.setSelected(false);
		if(log_allow_str.indexOf("*" + c45.getActionCommand() + "*") >= 0)	c45.setSelected(true);
		else																c45.setSelected(false);
		if(log_allow_str.indexOf("*" + c46.getActionCommand() + "*") >= 0)	c46.setSelected(true);
		else																c46.setSelected(false);
		
		// This pass reads only window_log_allow_str and is independent of the c pass above, so the
		// same command can be allowed in one string and not in the other.
		if(window_log_allow_str.indexOf("*" + ch1.getActionCommand() + "*") >= 0) 	ch1.setSelected(true);
		else 																ch1.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch2.getActionCommand() + "*") >= 0) 	ch2.setSelected(true);
		else																ch2.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch3.getActionCommand() + "*") >= 0)	ch3.setSelected(true);
		else 																ch3.setSelected(false); 
		if(window_log_allow_str.indexOf("*" + ch4.getActionCommand() + "*") >= 0)  	ch4.setSelected(true);
		else 																ch4.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch5.getActionCommand() + "*") >= 0)  	ch5.setSelected(true);
		else 																ch5.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch6.getActionCommand() + "*") >= 0)  	ch6.setSelected(true);
		else																ch6.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch7.getActionCommand() + "*") >= 0)  	ch7.setSelected(true);
		else																ch7.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch8.getActionCommand() + "*") >= 0)  	ch8.setSelected(true);
		else																ch8.setSelected(false);
		
		if(window_log_allow_str.indexOf("*" + ch9.getActionCommand() + "*") >= 0)	ch9.setSelected(true);
		else																ch9.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch10.getActionCommand() + "*") >= 0)	ch10.setSelected(true);
		else																ch10.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch11.getActionCommand() + "*") >= 0)	ch11.setSelected(true);
		else																ch11.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch12.getActionCommand() + "*") >= 0)	ch12.setSelected(true);
		else																ch12.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch13.getActionCommand() + "*") >= 0)	ch13.setSelected(true);
		else																ch13.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch14.getActionCommand() + "*") >= 0)	ch14.setSelected(true);
		else																ch14.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch15.getActionCommand() + "*") >= 0)	ch15.setSelected(true);
		else																ch15.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch16.getActionCommand() + "*") >= 0)	ch16.setSelected(true);
		else																ch16.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch17.getActionCommand() + "*") >= 0)	ch17.setSelected(true);
		else																ch17.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch18.getActionCommand() + "*") >= 0)	ch18.setSelected(true);
		else																ch18.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch19.getActionCommand() + "*") >= 0)	ch19.setSelected(true);
		else																ch19.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch20.getActionCommand() + "*") >= 0)	ch20.setSelected(true);
		else																ch20.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch21.getActionCommand() + "*") >= 0)	ch21.setSelected(true);
		else																ch21.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch22.getActionCommand() + "*") >= 0)	ch22.setSelected(true);
		else																ch22.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch23.getActionCommand() + "*") >= 0)	ch23.setSelected(true);
		else																ch23.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch24.getActionCommand() + "*") >= 0)	ch24.setSelected(true);
		else																ch24.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch25.getActionCommand() + "*") >= 0)	ch25.setSelected(true);
		else																ch25.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch26.getActionCommand() + "*") >= 0)	ch26.setSelected(true);
		else																ch26.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch27.getActionCommand() + "*") >= 0)	ch27.setSelected(true);
		else																ch27.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch28.getActionCommand() + "*") >= 0)	ch28.setSelected(true);
		else																ch28.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch29.getActionCommand() + "*") >= 0)	ch29.setSelected(true);
		else																ch29.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch30.getActionCommand() + "*") >= 0)	ch30.setSelected(true);
		else																ch30.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch31.getActionCommand() + "*") >= 0)	ch31.setSelected(true);
		else																ch31.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch32.getActionCommand() + "*") >= 0)	ch32.setSelected(true);
		else																ch32.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch33.getActionCommand() + "*") >= 0)	ch33.setSelected(true);
		else																ch33.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch34.getActionCommand() + "*") >= 0)	ch34.setSelected(true);
		else																ch34.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch35.getActionCommand() + "*") >= 0)	ch35.setSelected(true);
		else																ch35.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch36.getActionCommand() + "*") >= 0)	ch36.setSelected(true);
		else																ch36.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch37.getActionCommand() + "*") >= 0)	ch37.setSelected(true);
		else																ch37.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch38.getActionCommand() + "*") >= 0)	ch38.setSelected(true);
		else																ch38.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch39.getActionCommand() + "*") >= 0)	ch39.setSelected(true);
		else																ch39.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch40.getActionCommand() + "*") >= 0)	ch40.setSelected(true);
		else																ch40.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch41.getActionCommand() + "*") >= 0)	ch41.setSelected(true);
		else																ch41.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch42.getActionCommand() + "*") >= 0)	ch42.setSelected(true);
		else																ch42.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch43.getActionCommand() + "*") >= 0)	ch43.setSelected(true);
		else																ch43.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch44.getActionCommand() + "*") >= 0)	ch44.setSelected(true);
		else																ch44.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch45.getActionCommand() + "*") >= 0)	ch45.setSelected(true);
		else																ch45.setSelected(false);
		if(window_log_allow_str.indexOf("*" + ch46.getActionCommand() + "*") >= 0)	ch46.setSelected(true);
		else																ch46.setSelected(false);

	}

}

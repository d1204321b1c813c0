package com.norsalor.bridgegate.gui.help;

public class TabViewForm extends org.eclipse.swt.custom.ViewForm {
}

package com.norsalor.bridgegate.gui.screen.testing;

import com.norsalor.bridgegate.gui.screen.testtemplate.TestTemplateController;

/**
 * The test-by-workflow toolbar's viewers; the data shown is that of the test template screen.
 */
public class TestingController {

	/**
	 * Both viewers act on whatever the test template screen has selected.
	 */
	public static void showDataDialogForSelectedItem() {
		TestTemplateController.showDataDialogForSelectedItem();
	}

	public static void showFileForSelectedItem() {
		TestTemplateController.showFileForSelectedItem();
	}
}

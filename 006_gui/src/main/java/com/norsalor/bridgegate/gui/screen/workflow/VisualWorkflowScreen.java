package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The graphical view of the selected workflow, drawn in a browser canvas: each item a box, in run
 * order, an item list's items indented below it. Held statically while shown so the toolbar can
 * reach it.
 */
public class VisualWorkflowScreen {
	public static VisualWorkflowScreen currentVisualWorkflowScreen;
	public static SashForm sashForm;
	public static Browser browser;

	public VisualWorkflowScreen(Composite parent, Workflow wf) {
		currentVisualWorkflowScreen = this;
		sashForm = new SashForm(parent, SWT.VERTICAL);
		browser = new Browser(sashForm, SWT.NONE);
		browser.addCloseWindowListener(new AdvancedCloseWindowListener());
		StringBuilder items = new StringBuilder();
		add(wf.getItemList(), 0, items);
		browser.setText("<html><body style='margin:0'><canvas id='c'></canvas><script>var n=[" + items + "];"
				+ "var c=document.getElementById('c');c.width=900;c.height=40+n.length*50;var g=c.getContext('2d');g.font='13px sans-serif';"
				+ "n.forEach(function(e,i){var x=20+e[0]*40,y=20+i*50;g.strokeRect(x,y,300,30);g.fillText(e[1],x+10,y+20);"
				+ "if(i>0){g.beginPath();g.moveTo(x+20,y-20);g.lineTo(x+20,y);g.stroke();}});</script></body></html>");
	}

	static void add(List list, int depth, StringBuilder items) {
		if (list != null) for (Object o : list) {
			String text = ((WorkflowItem) o).getNameAndType().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
			items.append(items.length() > 0 ? "," : "").append("[").append(depth).append(",'").append(text).append("']");
			add(((WorkflowItem) o).getItemList(), depth + 1, items);
		}
	}

	/** Checks that the browser can draw on an HTML5 canvas; warns in the view otherwise. */
	public void testCompatible() {
		if (browser != null && !browser.isDisposed()) {
			Object ok = browser.evaluate("return !!document.createElement('canvas').getContext;");
			if (!Boolean.TRUE.equals(ok)) browser.setText("<html><body>This view needs a browser that can draw on an HTML5 canvas.</body></html>");
		}
	}
}

/*
 * A placeholder source editor: it shows a label naming the unrecognized source item, never
 * publishes anything and always returns no mapping.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shown for a source item no editor knows: names it, and maps nothing.
 */
public class UnknownDataSource<T extends MappingData> extends SourceMappingComposite<T> {
	private final String name;
	private Label label;

	public UnknownDataSource(Composite parent, String name) {
		super(parent);
		this.name = name;
		// name must be set before init, because createWidgets puts it in the label text.
		init(None.<T>of());
	}

	public Option<MappingData> getMappingData() {
		return None.of();
	}

	protected void createWidgets(Option<T> initial) {
		label = new Label(this, SWT.NONE);
		label.setText("Unknown source item: " + name);
	}

	public void layoutWidgets() {
		label.setLayoutData(getPosition(0, 10));
		layout(true);
	}
}

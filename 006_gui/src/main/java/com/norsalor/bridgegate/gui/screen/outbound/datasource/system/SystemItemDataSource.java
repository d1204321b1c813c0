/*
 * Edits a system source mapping as a read-only combo of the map names for one source item key,
 * preceded by a "select" entry. Each selection publishes the result of getMappingData to the
 * update listeners, and that result is empty while the "select" entry is chosen.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Picks one value of a system source item (its map names).
 */
public class SystemItemDataSource extends SourceMappingComposite<SystemMappingData> {
	/**
	 * Chooses the combo's choices and becomes the source item of every mapping produced.
	 */
	protected final String key;
	private Label lblSourceName;
	private Combo cmbSourceName;

	public SystemItemDataSource(Composite parent, String key, Option<SystemMappingData> initial) {
		super(parent);
		this.key = key;
		// key is assigned before init, because createWidgets calls availableChoices, which reads
		// key.
		init(initial);
	}

	/** The choices offered; a new list each call, which subclasses may extend. */
	public List<String> availableChoices() {
		return new ArrayList<String>(Arrays.asList(OutboundController.getMapNameComboValues(key)));
	}

	public Option<MappingData> getMappingData() {
		// Index 0 is the "select" entry and -1 means no selection; both give no mapping.
		if (cmbSourceName.getSelectionIndex() <= 0) return None.of();
		// The combo text is passed through Utils.getCoreMapName before it is stored as the source
		// name.
		MappingData data = new SystemMappingData(key, Utils.getCoreMapName(cmbSourceName.getText()));
		return Some.of(data);
	}

	protected void createWidgets(Option<SystemMappingData> initial) {
		lblSourceName = createLabel("LBL_SOURCE_NAME");
		// Preselects the initial mapping's source name; when there is none, or it is not among the
		// choices, index 0 ("select") is chosen.
		cmbSourceName = createCombo(availableChoices(), initial.flatMap(SystemMappingData.sourceName()));
		cmbSourceName.addListener(org.eclipse.swt.SWT.Selection, e -> publish(getMappingData()));
	}

	public void layoutWidgets() {
		lblSourceName.setLayoutData(getPosition(0, 10));
		// The combo starts 145 px from the left and stretches to 10 px before the right edge, at
		// the same 8 px top offset as the label.
		cmbSourceName.setLayoutData(getPosition(0, 145, -10));
		pack();
		// The parent is laid out again so the packed editor's new size is taken into account.
		getParent().layout();
	}
}

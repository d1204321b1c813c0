package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;

/**
 * Passes a system source editor's updates on through its parent editor.
 */
public class ChildUpdated extends SourceMappingComposite.ChildUpdated {

	/**
	 * Behaves exactly like SourceMappingComposite.ChildUpdated under this package's name.
	 */
	public ChildUpdated(SourceMappingComposite<?> parent) {
		super(parent);
	}
}

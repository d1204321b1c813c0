package com.norsalor.bridgegate.gui.screen.outbound.datasource;

public class SourceMappingComposite<T extends com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData> extends org.eclipse.swt.widgets.Composite {
}

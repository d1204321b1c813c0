package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

public class SystemItemDataSource extends com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite<com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData> {
}

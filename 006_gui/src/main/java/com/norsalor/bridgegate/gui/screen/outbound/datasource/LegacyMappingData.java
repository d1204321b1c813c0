package com.norsalor.bridgegate.gui.screen.outbound.datasource;

public abstract class LegacyMappingData extends com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData {
}

package com.norsalor.bridgegate.gui.screen.testing;

import com.norsalor.bridgegate.gui.comp.HexViewer;

/**
 * Hex dumps of one or more pieces of data, each from its start offset.
 */
public class HexViewerDialog extends TextViewerDialog {

	public HexViewerDialog(String title, String[] data, String encoding, int[] widths, int[] offsets) {
		super(title, "");
		StringBuilder sb = new StringBuilder();
		// offsets needs at least as many entries as data; each dump is followed by a newline.
		for (int i = 0; i < data.length; i++) sb.append(HexViewer.dump(data[i], encoding, offsets[i])).append('\n');
		text.setText(sb.toString());
	}
}

/*
 * Wizard page that picks an EDI release and one of its transaction sets. For inbound templates it
 * also offers to generate a 997 acknowledgement template. mark runs as an argument to super, so
 * EDI_OUTBOUND is in props before the WizardPage constructor runs, and outbound() reads the
 * direction from there. next validates both choices and writes TYPE, EDI_RELEASE, EDI_TRX and
 * GENERATE_997 into props. It then returns the step that opens the inbound or outbound fourth
 * page; back returns to the matching first page.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

/**
 * The EDI release and transaction set a template is made from, and whether an inbound template
 * also gets its 997 acknowledgement template.
 */
public class CreateFromEDIStd3 extends WizardPage {
	Combo cmbRelease, cmbTrx;
	Button chk997;
	List<EDIRelease> releases;

	public CreateFromEDIStd3(Tree tree, HashMap props, boolean isOutbound) {
		super(tree, mark(props, isOutbound), "Template from an EDI standard", "Choose the EDI release and transaction set.");
	}

	static HashMap mark(HashMap props, boolean outbound) {
		props.put("EDI_OUTBOUND", outbound ? "TRUE" : "FALSE");
		return props;
	}

	boolean outbound() {
		return "TRUE".equals(props.get("EDI_OUTBOUND"));
	}

	void createContent(Composite c) {
		releases = new ArrayList<EDIRelease>();
		// The list keeps the combo's order, so a combo index maps directly to a release through
		// releases.get.
		for (AbstractRelease r : EDIDocRepFactory.getInstance().getReleases()) releases.add((EDIRelease) r);
		new Label(c, SWT.NONE).setText("Release");
		cmbRelease = new Combo(c, SWT.READ_ONLY);
		cmbRelease.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (EDIRelease r : releases) cmbRelease.add(r.getStandardID() + " " + r.getReleaseVersion());
		new Label(c, SWT.NONE).setText("Transaction set");
		cmbTrx = new Combo(c, SWT.READ_ONLY);
		cmbTrx.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Choosing a release replaces the transaction-set items with that release's sets, which
		// also drops any earlier transaction selection.
		cmbRelease.addListener(SWT.Selection, e -> cmbTrx.setItems(Utils.getEDITransSets(releases.get(cmbRelease.getSelectionIndex()).getReleaseUID())));
		// Only inbound pages get the checkbox; on outbound pages chk997 stays null, and next then
		// stores GENERATE_997 as FALSE.
		if (!outbound()) {
			chk997 = new Button(c, SWT.CHECK);
			chk997.setText("Also create the 997 acknowledgement template");
			chk997.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
	}

	Runnable next() {
		// Both combos must have a selection; an unselected transaction combo reports -1 even after
		// a release is picked.
		if (cmbRelease.getSelectionIndex() < 0 || cmbTrx.getSelectionIndex() < 0) {
			error("Choose a release and a transaction set.");
			return null;
		}
		props.put("TYPE", "EDI_STD");
		// The release's UID is stored, not the displayed "standard version" text.
		props.put("EDI_RELEASE", releases.get(cmbRelease.getSelectionIndex()).getReleaseUID());
		props.put("EDI_TRX", cmbTrx.getText());
		props.put("GENERATE_997", chk997 != null && chk997.getSelection() ? "TRUE" : "FALSE");
		return () -> {
			if (outbound()) new CreateNewOutboundWizard4(tree, (HashMap) props);
			else new CreateNewInboundWizard4(tree, (HashMap) props);
		};
	}

	Runnable back() {
		return () -> {
			if ("TRUE".equals(props.get("EDI_OUTBOUND"))) new CreateNewOutboundWizard1(tree, (HashMap) props);
			else new CreateNewInboundWizard1(tree, (HashMap) props);
		};
	}
}

/*
 * Wraps a Workflow so it can be queued as an IArchiveable; archiveData asks a non-null workflow to
 * archive itself and prints any exception instead of propagating it.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.workflow.Workflow;

import java.io.Serializable;

public class ArchiveableData implements Serializable, IArchiveable{

	public ArchiveableData(Workflow _wf) {
		wf = _wf;
	}
	Workflow wf;
	public Workflow getWorkflow() {
		return wf;
	}

	public void setWorkflow(Workflow _wf) {
		wf = _wf;
	}
	
	public void archiveData() {
		if (wf != null) {
			try {
				wf.doArchiveData();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
	}
}

/*
 * Abstract base for template items. It holds a name (empty by default), the owning Template, an
 * optional enclosing Loop, a map repetition index and an auto-corrected-mapping flag. Every member
 * is a plain accessor except getParentLoop, which never returns null.
 */
package com.norsalor.bridgegate;

public abstract class TemplateItem
{
	private String name = "";
	private Template parentTemplate;
	private Loop parentLoop = null;
	private String mapRepetitionIndex;
	private boolean autoCorrectedMapping;

	public boolean isAutoCorrectedMapping() {
		return autoCorrectedMapping;
	}

	public void setAutoCorrectedMapping(boolean autoCorrectedMapping) {
		this.autoCorrectedMapping = autoCorrectedMapping;
	}

	public String getMapRepetitionIndex()
	{
		return mapRepetitionIndex;
	}

	public void setMapRepetitionIndex(String mapRepetitionIndex)
	{
		this.mapRepetitionIndex = mapRepetitionIndex;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Template getParentTemplate()
	{
		return parentTemplate;
	}

	public void setParentTemplate(Template parentTemplate)
	{
		this.parentTemplate = parentTemplate;
	}

	/**
	 * Returns the parent loop, creating a placeholder "null loop" when none is set.
	 */
	public Loop getParentLoop()
	{
		// With no loop set, a Loop flagged as a null loop is created once and kept, so repeated
		// calls return the same placeholder. Calling setParentLoop(null) makes the next call build
		// a new one.
		if (parentLoop == null)
		{
			parentLoop = new Loop();
			parentLoop.setNullLoop(true);
		}
		return parentLoop;
	}

	public void setParentLoop(Loop parentLoop)
	{
		this.parentLoop = parentLoop;
	}
}

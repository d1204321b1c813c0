package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * An editor of where a mapped value comes from. Subclasses create and lay out their widgets and
 * say which mapping they show; each change is published to the update listeners.
 */
public abstract class SourceMappingComposite<T extends MappingData> extends Composite {

	/** Told of each mapping a source editor publishes (none when the choice is incomplete). */
	public interface UpdateListener {
		void updated(Option<MappingData> mapping);
	}

	/** Passes a child editor's updates on through its parent editor. */
	public static class ChildUpdated implements UpdateListener {
		private final SourceMappingComposite<?> parent;

		public ChildUpdated(SourceMappingComposite<?> parent) {
			this.parent = parent;
		}

		public void updated(Option<MappingData> mapping) {
			// The child's mapping is republished unchanged to the parent's own listeners.
			parent.publish(mapping);
		}
	}

	private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();

	protected SourceMappingComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
	}

	/**
	 * Subclasses call this from their constructors after setting their own fields, because
	 * createWidgets may read them. Widgets must exist before layoutWidgets sets their layout data.
	 */
	protected void init(Option<T> initial) {
		createWidgets(initial);
		layoutWidgets();
	}

	public abstract Option<MappingData> getMappingData();

	protected abstract void createWidgets(Option<T> initial);

	public abstract void layoutWidgets();

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	public void publish(Option<MappingData> mapping) {
		// Listeners run in the order they were added. Adding a listener from inside a listener
		// would fail on the ArrayList iteration.
		for (UpdateListener l : listeners) l.updated(mapping);
	}

	protected Label createLabel(String key) {
		return createLabel(this, key);
	}

	protected Label createLabel(Composite parent, String key) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(LocalizedText.getLocalizedString(key));
		return l;
	}

	protected Text createText(String initial) {
		Text t = new Text(this, SWT.BORDER);
		t.setText(initial == null ? "" : initial);
		return t;
	}

	/** A read-only combo of the choices after a "select" entry (index 0). */
	protected Combo createCombo(List<String> choices, Option<String> initial) {
		Combo c = new Combo(this, SWT.READ_ONLY);
		c.add(LocalizedText.getLocalizedString("SELECT"));
		for (String s : choices) c.add(s);
		// With no initial value, or one that is not among the choices, the "select" entry stays
		// selected. Choice i of the list therefore sits at index i + 1.
		select(c, initial.getOrElse((String) null));
		return c;
	}

	protected Combo createEditableCombo(List<String> choices, Option<String> initial) {
		Combo c = new Combo(this, SWT.BORDER);
		for (String s : choices) c.add(s);
		// An editable combo has no "select" entry, and its initial text need not be one of the
		// choices.
		c.setText(initial.getOrElse(""));
		return c;
	}

	/** A read-only combo of the keys' localized texts; index i is key i. */
	protected Combo createLocalizedCombo(Iterable<String> keys, Option<String> initialKey) {
		Combo c = new Combo(this, SWT.READ_ONLY);
		fillLocalized(c, keys, initialKey);
		return c;
	}

	protected Combo createEditableLocalizedCombo(Iterable<String> keys, Option<String> initialKey) {
		Combo c = new Combo(this, SWT.BORDER);
		fillLocalized(c, keys, initialKey);
		return c;
	}

	static void fillLocalized(Combo c, Iterable<String> keys, Option<String> initialKey) {
		List<String> list = new ArrayList<String>();
		for (String k : keys) {
			list.add(k);
			c.add(LocalizedText.getLocalizedString(k, Locale.getDefault(), false));
		}
		// A missing or unknown initial key gives indexOf -1, which is raised to 0. This selects
		// the first key, since there is no "select" entry here.
		c.select(Math.max(list.indexOf(initialKey.getOrElse((String) null)), 0));
	}

	static void select(Combo c, String value) {
		int i = value == null ? -1 : c.indexOf(value);
		c.select(i < 0 ? 0 : i);
	}

	/** Form data at the given offset from the top, from left to the right edge offset. */
	protected FormData getPosition(int top, int left) {
		FormData d = new FormData();
		// An 8-pixel margin is added to every top offset: top 0 is placed 8 pixels down.
		d.top = new FormAttachment(0, top + 8);
		d.left = new FormAttachment(0, left);
		return d;
	}

	protected FormData getPosition(int top, int left, int right) {
		FormData d = getPosition(top, left);
		// The right edge is attached to 100% plus the offset, so right = -10 ends 10 pixels short
		// of the parent's right edge.
		d.right = new FormAttachment(100, right);
		return d;
	}

	/** Form data below the given control. */
	protected FormData getPosition(Control above, int left) {
		FormData d = new FormData();
		d.top = new FormAttachment(above, 8);
		d.left = new FormAttachment(0, left);
		return d;
	}

	protected FormData getPosition(Control above, int left, int right) {
		FormData d = getPosition(above, left);
		d.right = new FormAttachment(100, right);
		return d;
	}

	/** Form data of a hidden child: no size. */
	protected FormData invisible() {
		// Zero width and height, pinned to the top-left corner, so the hidden child takes no room
		// in the form.
		FormData d = new FormData(0, 0);
		d.top = new FormAttachment(0, 0);
		d.left = new FormAttachment(0, 0);
		return d;
	}
}

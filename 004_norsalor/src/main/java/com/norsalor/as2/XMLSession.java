/*
 * Builds the AS2 server's components from config.xml while it is being constructed. The
 * constructor parses the file and passes each element child of the root to load, which recurses
 * through grouping elements and "module" children. Components are stored by element name in
 * document order; a second element with the same name replaces the first. A ProcessorModule is
 * added to whichever processor is current when the module loads: the built-in DefaultProcessor, or
 * the last processor element loaded so far.
 */
package com.norsalor.as2;

import com.norsalor.as2.app.CommandRegistry;
import com.norsalor.as2.partner.BasePartnershipFactory;
import com.norsalor.as2.processor.DefaultProcessor;
import com.norsalor.as2.processor.ProcessorModule;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AS2 server's session made from its config.xml: each element with a classname (certificates,
 * partnerships, commands, processor and its modules) becomes that component, initialized with the
 * element's attributes (%home% is the config's folder). A class that cannot be loaded fails the
 * session with CLASSLOAD_FAILURE.
 */
public class XMLSession implements Session
{
	private final String baseDirectory;
	private final Map<String, Component> components = new LinkedHashMap<String, Component>();
	private DefaultProcessor processor = new DefaultProcessor();
	private CommandRegistry commandRegistry;

	public XMLSession(String configPath) throws BridgeGateAS2Exception
	{
		File cfg = new File(configPath);
		// The config file's absolute parent folder becomes the value of %home%. For example,
		// /opt/as2/config.xml gives /opt/as2.
		baseDirectory = cfg.getAbsoluteFile().getParent();
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfg).getDocumentElement();
		}
		catch (Exception e)
		{
			// A missing file or bad XML fails the whole session as a WrappedException that carries
			// the parser's message.
			throw new WrappedException(e);
		}
		NodeList nodes = root.getChildNodes();
		// Only element children are loaded; text and comment nodes between elements are skipped.
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				load((Element) nodes.item(i));
	}

	private Map<String, String> params(Element e)
	{
		Map<String, String> m = new HashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.item(i).getNodeName(), a.item(i).getNodeValue().replace("%home%", baseDirectory));
		return m;
	}

	private Object create(Element e) throws BridgeGateAS2Exception
	{
		try
		{
			// The class needs an accessible no-argument constructor. A missing or inaccessible
			// constructor throws a ReflectiveOperationException, which also ends as
			// CLASSLOAD_FAILURE.
			return Class.forName(e.getAttribute("classname")).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | LinkageError ex)
		{
			// Catching LinkageError also covers NoClassDefFoundError and failures in a class's
			// static initializer.
			throw new BridgeGateAS2Exception("CLASSLOAD_FAILURE", ex);
		}
	}

	private void load(Element e) throws BridgeGateAS2Exception
	{
		// getAttribute returns an empty string when the attribute is absent. Such an element only
		// groups others: all of its element children are loaded, whatever their names.
		if (e.getAttribute("classname").isEmpty())
		{
			NodeList nodes = e.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
				if (nodes.item(i) instanceof Element)
					load((Element) nodes.item(i));
			return;
		}
		Object o = create(e);
		// These are separate ifs, not else-ifs, because one object can fill several roles;
		// XMLCommandRegistry, for example, is both a CommandRegistry and a Component.
		if (o instanceof DefaultProcessor)
			processor = (DefaultProcessor) o;
		if (o instanceof CommandRegistry)
			commandRegistry = (CommandRegistry) o;
		if (o instanceof Component)
		{
			((Component) o).init(this, params(e));
			// The key is the element's tag, so <partnerships classname="..."> is what
			// getPartnershipFactory finds.
			components.put(e.getNodeName(), (Component) o);
		}
		if (o instanceof ProcessorModule)
			processor.addModule((ProcessorModule) o);
		// Only children named "module" are loaded; any other child of an element with a classname
		// is ignored.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "module".equals(n.getNodeName()))
				load((Element) n);
	}

	public String getBaseDirectory() { return baseDirectory; }

	public Component getComponent(String id) throws BridgeGateAS2Exception
	{
		Component c = components.get(id);
		if (c == null)
			throw new BridgeGateAS2Exception("Component not found: " + id);
		return c;
	}

	public BasePartnershipFactory getPartnershipFactory() throws BridgeGateAS2Exception
	{
		// The component stored as "partnerships" must be a BasePartnershipFactory; any other type
		// fails here with a ClassCastException.
		return (BasePartnershipFactory) getComponent("partnerships");
	}

	public Processor getProcessor() { return processor; }

	public CommandRegistry getCommandRegistry() throws BridgeGateAS2Exception
	{
		// The registry is set by load whether or not it is also a Component, so its presence is
		// checked here rather than through getComponent.
		if (commandRegistry == null)
			throw new BridgeGateAS2Exception("Component not found: commands");
		return commandRegistry;
	}
}

package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads adapter classes added to the installation: from the class path first, else from the jars
 * in the adapters folder of the root directory.
 */
public class AdapterClassLoader extends ClassLoader
{
	public AdapterClassLoader()
	{
		super(AdapterClassLoader.class.getClassLoader());
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException
	{
		try
		{
			// Classes on the engine's own path win over a class of the same name in an adapter
			// jar.
			return Class.forName(name, true, getParent());
		}
		catch (ClassNotFoundException e)
		{
			List<URL> urls = new ArrayList<URL>();
			// The folder is listed again on each lookup, so a jar added there is found on the next
			// call.
			File[] jars = new File(BridgeGateController.getRootDir(), "adapters").listFiles((d, n) -> n.endsWith(".jar"));
			if (jars != null)
				for (File j : jars)
				{
					try
					{
						urls.add(j.toURI().toURL());
					}
					catch (java.net.MalformedURLException ignore)
					{
					}
				}
			if (urls.isEmpty())
				throw e;
			// The jar loader delegates to the same parent, so an adapter class in a jar resolves
			// the engine's classes from that parent.
			return Class.forName(name, true, new URLClassLoader(urls.toArray(new URL[0]), getParent()));
		}
	}
}

package com.norsalor.bridgegate.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Adds a jar (plug-ins) to the class path of the class loader that loaded the engine, so that classes the
 * jar holds can be loaded by name afterwards. Works with URL-based class loaders (the web container's).
 */
public class ClassPathAppender {

    public static void addFile(String path) throws IOException {
        addURL(new File(path).toURI().toURL());
    }

    public static void addURL(URL url) throws IOException {
        ClassLoader loader = ClassPathAppender.class.getClassLoader();
        // Walks up the loader's class hierarchy, since addURL(URL) may be declared on a superclass
        // rather than on the loader's own class.
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("addURL", URL.class);
                // Needed because addURL may not be public. A refusal surfaces as an exception and
                // is rethrown as IOException.
                m.setAccessible(true);
                m.invoke(loader, url);
                return;
            } catch (NoSuchMethodException e) {
                // look in the super class
            } catch (Exception | LinkageError e) {
                throw new IOException("Unable to add " + url + " to the class path: " + e, e);
            }
        }
        // Reached only when no class in the hierarchy declares addURL(URL).
        throw new IOException("The class loader " + loader + " cannot take more class path entries");
    }
}

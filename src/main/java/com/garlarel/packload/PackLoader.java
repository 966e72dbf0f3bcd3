/*
 * Unpacks the gzipped Pack200 payload from its own jar into a temporary jar, reads that jar's
 * Main-Class, and calls that class's main with the same arguments through a new class loader over
 * the temporary jar.
 */
package com.garlarel.packload;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.glavo.pack200.Pack200;

// Main class of the jars PackBuild writes, which copies this one class file: no inner classes.
public class PackLoader {
	static final String PACK = "packload.pack.gz";

	public static void main(String[] args) throws Exception {
		File jar = File.createTempFile("packload", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		Pack200.newUnpacker().unpack(
				new GZIPInputStream(PackLoader.class.getResourceAsStream("/" + PACK)), out);
		out.close();
		String mainClass = new JarFile(jar).getManifest().getMainAttributes()
				.getValue(Attributes.Name.MAIN_CLASS);
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() });
		// The cast passes args as the single argument instead of spreading it as varargs.
		loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
	}
}

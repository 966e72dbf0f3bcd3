/*
 * Merges a list of jars into one, packs the result with Pack200 and gzip, and writes a runnable
 * jar that holds the packed payload beside PackLoader and the Pack200 library classes. Callers set
 * the four fields through the setters and then call build; no field is checked first. The merged
 * jar's manifest carries the chosen main class through packing, and PackLoader reads it back after
 * unpacking at run time.
 */
package com.garlarel.packload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.glavo.pack200.Pack200;
import org.glavo.pack200.Pack200.Packer;

public class PackBuild {
	private String mainClass;
	private String destFilename;
	private boolean keepUnknown;
	private String[] sourceJars;

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public void setDestFilename(String destFilename) {
		this.destFilename = destFilename;
	}

	public void setKeepUnknown(boolean keepUnknown) {
		this.keepUnknown = keepUnknown;
	}

	public void setSourceJars(String[] sourceJars) {
		this.sourceJars = sourceJars;
	}

	/**
	 * All merging and packing happen in memory before the destination is opened, so a source that
	 * cannot be read throws without creating the destination file.
	 */
	public void build() throws IOException {
		// The sources are merged in list order; a name an earlier jar gave, and the sources' own
		// manifests, are skipped.
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(merged, manifest(mainClass));
		Set<String> names = new HashSet<String>();
		// JarInputStream usually takes a leading manifest for itself; seeding the set also drops
		// one that it hands back as a plain entry.
		names.add(JarFile.MANIFEST_NAME);
		for (String source : sourceJars) {
			JarInputStream in = new JarInputStream(new FileInputStream(source));
			for (JarEntry e; (e = in.getNextJarEntry()) != null;)
				if (names.add(e.getName()))
					copy(in, out, e.getName());
			in.close();
		}
		out.close();

		Packer packer = Pack200.newPacker();
		// With PASS a class holding an attribute Pack200 does not know is kept as it was; STRIP
		// removes such attributes.
		packer.properties().put(Packer.UNKNOWN_ATTRIBUTE, keepUnknown ? Packer.PASS : Packer.STRIP);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(packed);
		packer.pack(new JarInputStream(new ByteArrayInputStream(merged.toByteArray())), gzip);
		gzip.close();

		// The destination starts the loader, which finds Pack200 in the same jar.
		JarOutputStream dest = new JarOutputStream(new FileOutputStream(destFilename),
				manifest(PackLoader.class.getName()));
		try {
			// The loader's resource path, e.g. com.garlarel.packload.PackLoader becomes
			// com/garlarel/packload/PackLoader.class.
			String loader = PackLoader.class.getName().replace('.', '/') + ".class";
			copy(PackLoader.class.getResourceAsStream("/" + loader), dest, loader);
			// Reads the jar that Pack200 was loaded from and keeps only the entries under its
			// package, so the loader has the unpacker inside the destination jar.
			JarInputStream lib = new JarInputStream(Pack200.class.getProtectionDomain()
					.getCodeSource().getLocation().openStream());
			for (JarEntry e; (e = lib.getNextJarEntry()) != null;)
				if (e.getName().startsWith("org/glavo/pack200/"))
					copy(lib, dest, e.getName());
			lib.close();
			copy(new ByteArrayInputStream(packed.toByteArray()), dest, PackLoader.PACK);
		} finally {
			dest.close();
		}
	}

	private static Manifest manifest(String mainClass) {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		return manifest;
	}

	/**
	 * Starting an entry closes the one before it; in is read to its end, which for a
	 * JarInputStream is the end of the current entry, and is left open for the caller.
	 */
	private static void copy(InputStream in, JarOutputStream out, String name) throws IOException {
		out.putNextEntry(new JarEntry(name));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
	}
}

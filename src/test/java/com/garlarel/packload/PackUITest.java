/*
 * Tests PackUI and PackBuild by building jars from this module's own compiled test classes. bytes
 * and jar wrap one class file in a one-entry jar, build drives PackBuild directly, and packed
 * opens the result as a zip file system, unpacks its payload and returns one class file from it.
 * choose drives a modal file chooser from the test thread while the UI waits on the event thread.
 */
package com.garlarel.packload;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.glavo.pack200.Pack200;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	PackUI ui = new PackUI();
	/**
	 * The model is cast so tests can add sources straight to the list.
	 */
	DefaultListModel<File> list = (DefaultListModel<File>) ui.sourceList.getModel();

	static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(Paths.get(PackUITest.class.getResource(name + ".class").toURI()));
	}

	File jar(String name, byte[] bytes) throws Exception {
		File jar = tmp.newFile(name + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("com/garlarel/packload/" + name + ".class"));
		out.write(bytes);
		out.close();
		return jar;
	}

	static FileSystem zip(File file) throws Exception {
		return FileSystems.newFileSystem(file.toPath(), (ClassLoader) null);
	}

	// A failure here opens the modal "Cannot Pack!" dialog, which the timeout ends.
	@Test(timeout = 30000)
	public void packWritesJarThatRuns() throws Exception {
		File dest = new File(tmp.getRoot(), "dest.jar");
		ui.mainField.setText(Hello.class.getName());
		ui.destField.setText(dest.getPath());
		File hello = jar("Hello", bytes("Hello"));
		list.addElement(hello);
		list.addElement(jar("Word", bytes("Word")));
		// The same jar twice: the merge keeps only the first copy of each entry name, so the build
		// still ends with Done.
		list.addElement(hello);
		ui.makePack();
		assertEquals("Done", ui.getTitle());
		// Runs the written jar in a new JVM; the \Z delimiter reads all of its output as one
		// token.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				dest.getPath(), "a", "b").redirectErrorStream(true).start();
		assertEquals("a and b", new Scanner(java.getInputStream()).useDelimiter("\\Z").next().trim());
	}

	@Test
	public void keepUnknownPassesClassWhole() throws Exception {
		byte[] word = bytes("Word");
		// The last 8 bytes are SourceFile's name, length and value: name it by its value.
		System.arraycopy(word, word.length - 2, word, word.length - 8, 2);
		File source = jar("Word", word);
		// With keepUnknown the class comes back byte for byte; without it no trace of Hello.java
		// stays, checked on ISO-8859-1 text so each byte is one char.
		assertArrayEquals(word, packed(source, true));
		assertFalse(new String(packed(source, false), "ISO-8859-1").contains("Hello.java"));
	}

	byte[] packed(File source, boolean keepUnknown) throws Exception {
		File dest = tmp.newFile();
		File unpacked = tmp.newFile();
		build(dest, keepUnknown, source.getPath());
		JarOutputStream out = new JarOutputStream(new FileOutputStream(unpacked));
		Pack200.newUnpacker().unpack(new GZIPInputStream(
				Files.newInputStream(zip(dest).getPath(PackLoader.PACK))), out);
		out.close();
		return Files.readAllBytes(zip(unpacked).getPath("com/garlarel/packload/Word.class"));
	}

	static void build(File dest, boolean keepUnknown, String source) throws Exception {
		PackBuild pb = new PackBuild();
		pb.setMainClass("Word");
		pb.setDestFilename(dest.getPath());
		pb.setKeepUnknown(keepUnknown);
		pb.setSourceJars(new String[] { source });
		pb.build();
	}

	@Test
	public void missingSourceThrowsAndWritesNothing() {
		File dest = new File(tmp.getRoot(), "dest.jar");
		try {
			// gone.jar does not exist, so build fails while still merging, before the destination
			// file is opened.
			build(dest, false, "gone.jar");
			fail();
		} catch (Exception expected) {
			assertFalse(dest.exists());
		}
	}

	@Test(timeout = 30000)
	public void choosersFillDestinationAndList() throws Exception {
		File a = tmp.newFile("a.jar"), b = tmp.newFile("b.jar");
		choose(ui::chooseDest, a);
		assertEquals(a.getPath(), ui.destField.getText());
		choose(ui::addSource, a, b);
		assertEquals("[" + a + ", " + b + "]", list.toString());
	}

	void choose(Runnable job, File... files) throws Exception {
		// The job runs on the event thread, where the modal chooser blocks until closed, so the
		// test thread looks for the dialog every 100 ms and answers it.
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		SwingUtilities.invokeLater(task);
		JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
		}
		JFileChooser open = chooser;
		SwingUtilities.invokeLater(() -> {
			open.setSelectedFiles(files);
			open.approveSelection();
		});
		// Waits for the job to finish after approval and rethrows any failure it hit.
		task.get();
	}

	@Test
	public void removeTakesOnlyTheSelectedEntry() {
		list.addElement(new File("a.jar"));
		list.addElement(new File("b.jar"));
		// Nothing is selected yet, so removing must leave both entries.
		ui.removeSource();
		assertEquals(2, list.size());
		ui.sourceList.setSelectedIndex(1);
		ui.removeSource();
		assertEquals("[a.jar]", list.toString());
	}
}

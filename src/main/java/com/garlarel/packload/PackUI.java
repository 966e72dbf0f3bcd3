/*
 * Collects a main class name, a destination JAR path, an ordered list of source JAR files and a
 * keep-unknown-attributes flag in a Swing window, then hands them to PackBuild and runs its build.
 * The constructor lays out a two-column grid, attaches one handler to each button, and queues the
 * frame to be shown on the event thread. The two file dialogs share the last field, which sets
 * where the add dialog opens. The list model holds File objects, and their order becomes the order
 * of the source paths given to the builder.
 */
package com.garlarel.packload;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class PackUI extends JFrame {
	JTextField mainField = new JTextField(80);
	JButton destButton = new JButton("Destination:");
	JTextField destField = new JTextField(80);
	JButton sourceButton = new JButton("Source Jars:");
	JList sourceList = new JList();
	JButton removeButton = new JButton("Remove");
	JButton packButton = new JButton("Pack!");
	JCheckBox keepUnknown = new JCheckBox("Keep Unknown Attributes");
	/**
	 * Directories are accepted so the chooser can still browse into folders. The suffix test is
	 * case-sensitive, so a name ending in ".JAR" is not listed.
	 */
	private FileFilter jarFilter = new FileFilter() {
		public boolean accept(File f) {
			if (f.isDirectory() || f.getName().endsWith(".jar"))
				return true;
			return false;
		}

		public String getDescription() {
			return "Jar (*.jar)";
		}
	};

	private DefaultListModel sources = new DefaultListModel();
	/**
	 * Null until a dialog is approved. chooseDest stores a parent directory here, while addSource
	 * stores the last file added.
	 */
	private File last;

	public PackUI() {
		super("Executable Pack200 JAR Builder 0.1");

		JFrame.setDefaultLookAndFeelDecorated(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationByPlatform(true);
		setSize(800, 600);
		sourceList.setModel(sources);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// Labels and buttons go in column 0 and fields in column 1. Each add raises that side's
		// gridy, so items stack one per row.
		GridBagConstraints left = new GridBagConstraints();
		left.gridx=0;
		left.gridy=0;
		left.weighty=0;
		left.insets=new Insets(2,2,2,2);
		GridBagConstraints right = new GridBagConstraints();
		right.gridx=1;
		right.gridy=0;
		// Both constraint objects share one Insets instance.
		right.insets=left.insets;
		right.fill = GridBagConstraints.HORIZONTAL;
		right.weightx=1;
		
		contentPane.add(new JLabel("Main class:"), left);
		left.gridy++;
		contentPane.add(mainField, right);
		right.gridy++;
		contentPane.add(destButton, left);
		left.gridy++;
		contentPane.add(destField, right);
		right.gridy++;
		contentPane.add(sourceButton, left);
		left.gridy++;
		right.fill = GridBagConstraints.BOTH;
		// The scroll pane spans down to the last row; with weighty 1 it takes all spare vertical
		// space.
		right.gridheight = GridBagConstraints.REMAINDER;
		right.weighty = 1;
		contentPane.add(new JScrollPane(sourceList), right);
		right.gridy++;
		contentPane.add(removeButton, left);
		left.gridy++;
		contentPane.add(keepUnknown, left);
		left.gridy++;
		// Only the Pack button stretches vertically within its cell.
		left.fill = GridBagConstraints.VERTICAL;
		contentPane.add(packButton, left);
		left.gridy++;
		addListeners();

		// Showing the frame is queued until the constructor has finished and the listeners are
		// attached.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PackUI.this.setVisible(true);
			}
		});
	}

	private void addListeners() {
		destButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				chooseDest();
			}
		});

		sourceButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addSource();
			}
		});

		removeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				removeSource();
			}
		});

		packButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				makePack();
			}
		});
	}

	void chooseDest() {
		// An empty field gives no preselected file, so the dialog opens at its default location.
		File dest = destField.getText().length() > 0 ? new File(
				destField.getText()) : null;
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Choose destination JAR");
		if (dest != null)
			fileChooser.setSelectedFile(dest);
		fileChooser.addChoosableFileFilter(jarFilter);
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			destField.setText(fileChooser.getSelectedFile().toString());
			last = fileChooser.getSelectedFile().getParentFile();
		}
	}

	void addSource() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select JAR to add");
		if (last != null)
			fileChooser.setSelectedFile(last);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.addChoosableFileFilter(jarFilter);
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Files are appended in the order the chooser returns them, so last ends up as the
			// final file in that array.
			for (File f : fileChooser.getSelectedFiles()) {
				sources.addElement(f);
				last = f;
			}
		}
	}

	void removeSource() {
		// Only one row is removed, the one getSelectedIndex returns. It returns -1 when nothing is
		// selected, and then nothing is removed.
		int selectedIndex = sourceList.getSelectedIndex();
		if (selectedIndex >= 0) {
			sources.remove(selectedIndex);
		}
	}

	void makePack() {
		PackBuild pb = new PackBuild();
		pb.setMainClass(mainField.getText());
		pb.setDestFilename(destField.getText());
		pb.setKeepUnknown(keepUnknown.isSelected());
		// Each File becomes its path string through toString, and the list order is kept.
		String[] sourceFiles = new String[sources.size()];
		for (int i = 0; i < sourceFiles.length; i++)
			sourceFiles[i] = sources.get(i).toString();
		pb.setSourceJars(sourceFiles);
		// If build throws, the error dialog shows the exception and the title stays "Packing...".
		try {
			setTitle("Packing...");
			pb.build();
			setTitle("Done");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e, "Cannot Pack!",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The constructor both builds the window and schedules its display, so nothing more is needed
	 * here.
	 */
	public static void main(String[] args) {
		new PackUI();
	}
}

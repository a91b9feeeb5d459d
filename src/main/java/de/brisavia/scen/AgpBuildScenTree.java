package de.brisavia.scen;

import java.io.File;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reads a scenario folder: the base scenarios and, per category subfolder, the GAMS files that
 * make up the scenario elements.
 */
public class AgpBuildScenTree {

	/** the .gms files of dir, sorted by name; empty if there are none */
	public File[] getGamsFiles(File dir) {
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".gms") && new File(d, name).isFile());
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/**
	 * Adds one node per subfolder of dir (base_scenarios aside, it feeds the list of base
	 * scenarios) with a leaf per GAMS file, and the subfolders below it the same way.
	 */
	public void addSubDirectoriesToNode(File dir, DefaultMutableTreeNode node) {
		File[] subDirs = dir.listFiles(File::isDirectory);
		if (subDirs == null)
			return;
		Arrays.sort(subDirs);
		for (File subDir : subDirs) {
			if (subDir.getName().equalsIgnoreCase("base_scenarios"))
				continue;
			DefaultMutableTreeNode category = new DefaultMutableTreeNode(subDir.getName());
			addSubDirectoriesToNode(subDir, category);
			for (File file : getGamsFiles(subDir))
				category.add(new DefaultMutableTreeNode(new AgpCodeSnippet(subDir.getName(), file), false));
			node.add(category);
		}
	}
}

package weka.gui.explorer;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Hands the rows of a data view to the Weka Explorer: one attribute per column, the last one
 * being the class (numeric, or nominal over the given class names), one instance per row.
 */
public class AgpMachLearn {

	private ArrayList<Attribute> attributes;
	private Instances instances;
	private Explorer explorer;
	private JFrame frame;

	/**
	 * names holds the attribute names, the class attribute last. With classNames null the class
	 * is numeric, otherwise nominal with these values.
	 */
	public void setAttributes(Vector<String> names, Vector<String> classNames) {
		attributes = new ArrayList<Attribute>();
		for (int i = 0; i < names.size() - 1; i++)
			attributes.add(new Attribute(names.get(i)));
		String className = names.get(names.size() - 1);
		if (classNames == null)
			attributes.add(new Attribute(className));
		else
			attributes.add(new Attribute(className, new ArrayList<String>(classNames)));
	}

	public void iniInstances(int nInstances, String relationName) {
		instances = new Instances(relationName == null ? "classification" : relationName, attributes, nInstances);
		instances.setClassIndex(attributes.size() - 1);
	}

	/**
	 * atts holds one value per attribute, NaN for a missing one. For a nominal class its value is
	 * classValue; one outside the class names, or null, is missing. The row name
	 * is not part of the instance.
	 */
	public void addInstance(double[] atts, String classValue, String rowName) {
		Instance instance = new DenseInstance(atts.length);
		instance.setDataset(instances);
		for (int i = 0; i < atts.length - 1; i++)
			instance.setValue(i, Double.isNaN(atts[i]) ? Utils.missingValue() : atts[i]);
		Attribute classAttribute = instances.classAttribute();
		int last = atts.length - 1;
		if (classAttribute.isNominal()) {
			if (classValue != null && classAttribute.indexOfValue(classValue) >= 0)
				instance.setValue(last, classValue);
			else
				instance.setMissing(last);
		} else
			instance.setValue(last, Double.isNaN(atts[last]) ? Utils.missingValue() : atts[last]);
		instances.add(instance);
	}

	/** Shows the instances in the preprocess panel of a Weka Explorer window, opened once. */
	public void visualizeCluster() {
		if (frame == null) {
			explorer = new Explorer();
			frame = new JFrame("Weka Explorer");
			frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			frame.getContentPane().add(explorer);
			frame.setSize(900, 700);
		}
		explorer.getPreprocessPanel().setInstances(instances);
		frame.setVisible(true);
	}
}

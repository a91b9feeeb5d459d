package weka.gui.explorer;

/**
 * The roles a data view can take in a machine-learning classification of the rows of the views
 * of one spread.
 */
public class AgpClassificationClasses {

	/**
	 * Not: the view takes no part; Target: its classes are the class attribute; Numeric,
	 * NumericWithTransformation (adds squares, roots, inverses and logs), Nominal: its columns are
	 * the explanatory attributes, with a numeric or nominal class.
	 */
	public enum classifyOptions {
		Not, Target, Numeric, NumericWithTransformation, Nominal
	}
}

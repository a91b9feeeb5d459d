package de.brisavia.ggig;

/**
 * Runs a batch file of tasks and reports each run through TaskHTMLReporter.
 */
public class BatchTaskHandler {
}

/*
 * A Swing panel that brings local directories up to date from Subversion repositories through
 * SVNKit, with one button per directory or one button for all of them, depending on the configured
 * user type. Each button queues a pair of directory and settings key in the shared dirs and urls
 * lists by constructing an updateEvent. Once start is true, a worker thread runs doUpdate for
 * every queued pair in order. doUpdate checks that the working copy's repository URL matches the
 * settings, checks out when the directory is not a working copy, and otherwise cleans up and then
 * updates. Progress and per-directory totals are written to the text area by UpdateEventHandler.
 */
package de.brisavia.snvkit;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNExternalsHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class SvnUpdate extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Settings source for the user type, the target directories and the repository URLs, looked up
	 * by key.
	 */
	private AgpCapriIniFile myIni;
	private JFrame myFrame;

	private JButton updateButton;
	private JButton updateGamsButton;
	private JButton updateResultsButton;
	private JButton updateRestartButton;
	private JButton updateDatButton;
	private JButton updateDocsButton;
	private JButton updateGUIButton;

	/**
	 * Log shown to the user; the event handler and the worker thread both write to it.
	 */
	private JTextArea textArea;

	/**
	 * Holds only the update buttons, so enableButtons can switch every one of them at once.
	 */
	private JPanel buttonPanel;

	public SvnUpdate(JFrame frame, AgpCapriIniFile ini) {
		myIni = ini;
		myFrame = frame;
		updateLayout();
	}

	/**
	 * Builds the buttons for the configured user type, then the log, and finally adds the panel to
	 * the frame.
	 */
	private void updateLayout() {
		setLayout(new BorderLayout());
		setBorder(new AgpGrayTitledBorder("SVN settings"));
		setBackground(AgpGUIColors.creme);
		setPreferredSize(new Dimension(800, 300));

		buttonPanel = new JPanel();

		// Administrators get one button per directory, and start is true, so each click queues one
		// directory and starts its worker at once.
		if (myIni.getProperty("userType").equals("administrator")) {
			start = true;

			updateGamsButton = new JButton();
			updateGamsButton.setText("Update GAMS");
			updateGamsButton.setMnemonic('G');
			updateGamsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateGamsSVN();
				}
			});
			buttonPanel.add(updateGamsButton);

			updateResultsButton = new JButton();
			updateResultsButton.setText("Update results");
			updateResultsButton.setMnemonic('R');
			updateResultsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateResultsSVN();
				}
			});
			buttonPanel.add(updateResultsButton);


			updateRestartButton = new JButton();
			updateRestartButton.setText("Update restart");
			updateRestartButton.setMnemonic('R');
			updateRestartButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateRestartSVN();
				}
			});
			buttonPanel.add(updateRestartButton);

			updateDatButton = new JButton();
			updateDatButton.setText("Update data");
			updateDatButton.setMnemonic('R');
			updateDatButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateDatSVN();
				}
			});
			buttonPanel.add(updateDatButton);
			
			updateGUIButton = new JButton();
			updateGUIButton.setText("Update GUI");
			updateGUIButton.setMnemonic('R');
			updateGUIButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateGUISVN();
				}
			});
			buttonPanel.add(updateGUIButton);

			updateDocsButton = new JButton();
			updateDocsButton.setText("Update Docs");
			updateDocsButton.setMnemonic('D');
			updateDocsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateDocsSVN();
				}
			});
			buttonPanel.add(updateDocsButton);
			
		} else if (myIni.getProperty("userType").equals("exploiter")) {
			start = false;

			updateButton = new JButton();
			updateButton.setText("Update");
			updateButton.setMnemonic('U');
			updateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateResultsSVN();
					updateDocsSVN();
					updateGUISVN();
					start = true;
					new updateEvent("", "");
					// Back to queueing, so that the next click again runs one worker.
					start = false;
				}
			});
			buttonPanel.add(updateButton);
			
		} else {
			
				
			// Any other user type queues all six directories in this order and runs them in one
			// worker, the same way as the exploiter branch.
			updateButton = new JButton();
			updateButton.setText("Update");
			updateButton.setMnemonic('U');
			updateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					updateGamsSVN();
					updateDatSVN();
					updateRestartSVN();
					updateResultsSVN();
					updateDocsSVN();
					updateGUISVN();
					start = true;
					new updateEvent("", "");
					// Back to queueing, so that the next click again runs one worker.
					start = false;
				}
			});
			buttonPanel.add(updateButton);
		}
		// The string constraint "South" places the buttons under the log in the BorderLayout.
		add("South", buttonPanel);

		this.textArea = new JTextArea("", 20, 80);
		JScrollPane scrollPane = new JScrollPane(this.textArea);
		this.textArea.setLineWrap(true);
		this.textArea.setWrapStyleWord(true);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(scrollPane, BorderLayout.CENTER);

		myFrame.add(this);
	}

	/**
	 * Moving the caret to the document end makes the scroll pane follow the newest line.
	 */
	private void appendText(String text) {
		this.textArea.append(text);
		this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
	}

	/**
	 * Counts what one update or checkout changes and prints a summary when SVNKit reports
	 * completion; doUpdate creates a new handler for each directory, so the totals are per
	 * directory.
	 */
	private class UpdateEventHandler implements ISVNEventHandler {
		private int nConflicts;
		private int nMerged;
		private int nAdded;
		private int nUpdated;
		private int nDeleted;
		private int nSkipped;

		/**
		 * Used only in the completion line.
		 */
		String dir;

		public UpdateEventHandler(String dir) {
			this.dir = dir;
			this.nConflicts = 0;
			this.nMerged = 0;
			this.nAdded = 0;
			this.nUpdated = 0;
			this.nDeleted = 0;
			this.nSkipped = 0;
		}

		/**
		 * Events that return early print their own line, and all other events fall through to a
		 * common line that also shows property and lock status.
		 */
		public void handleEvent(SVNEvent event, double progress) {
			SVNEventAction action = event.getAction();
			String pathChangeType = " ";

			if (action == SVNEventAction.UPDATE_ADD) {
				pathChangeType = "Update, add";
				this.nAdded++;
			} else if (action == SVNEventAction.UPDATE_DELETE) {
				pathChangeType = "Update, delete";
				this.nDeleted++;
			} else if (action == SVNEventAction.UPDATE_UPDATE) {
				SVNStatusType contentsStatus = event.getContentsStatus();
				if (contentsStatus == SVNStatusType.CHANGED) {
					pathChangeType = "Update";
					this.nUpdated++;
				} else if (contentsStatus == SVNStatusType.CONFLICTED) {
					pathChangeType = "Conflicted";
					this.nConflicts++;
				} else if (contentsStatus == SVNStatusType.MERGED) {
					pathChangeType = "Merged";
					this.nMerged++;
				}
			} else if (action == SVNEventAction.UPDATE_EXTERNAL) {
				System.out.println("Fetching external item into '" + event.getFile().getAbsolutePath() + "'");
				System.out.println("External at revision " + event.getRevision());
				return;
			} else if (action == SVNEventAction.UPDATE_COMPLETED) {
				if (this.nAdded != 0) {
					appendText("\n " + this.nAdded + " files added \n");
				}
				if (this.nDeleted != 0) {
					appendText("\n " + this.nDeleted + " files deleted \n");
				}
				if (this.nMerged != 0) {
					appendText("\n " + this.nMerged + " files merged \n");
				}
				if (this.nConflicts != 0) {
					appendText("\n " + this.nConflicts + " files with conflicts \n");
				}
				if (this.nSkipped != 0) {
					appendText("\n " + this.nSkipped + " files were skipped (probable conflicts) \n");
				}
				if (this.nUpdated != 0) {
					appendText("\n " + this.nUpdated + " files updated without local modifications \n");
				}

				appendText("\n Update for " + this.dir + " completed at revision " + event.getRevision() + "\n");
				return;
			}

			else if (action == SVNEventAction.SKIP) {
				appendText("   Skipped     " + event.getFile() + "\n");
				this.nSkipped++;
				return;
			} else if (action == SVNEventAction.ADD) {
				appendText("   Added     " + event.getFile() + "\n");
				this.nAdded++;
				return;
			} else if (action == SVNEventAction.DELETE) {
				appendText("   Deleted     " + event.getFile() + "\n");
				this.nDeleted++;
				return;
			} else if (action == SVNEventAction.LOCKED) {
				appendText("   Locked     " + event.getFile() + "\n");
				return;
			} else if (action == SVNEventAction.LOCK_FAILED) {
				appendText("   Failed to lock     " + event.getFile() + "\n");
				return;
			} else if (action == SVNEventAction.UPDATE_NONE) {
				appendText("\n  Files/sub-directories updated : " + event.getFile() + "\n\n");
				return;
			}

			else {
				pathChangeType = action.toString();
			}

			SVNStatusType propertiesStatus = event.getPropertiesStatus();
			String propertiesChangeType = " ";
			if (propertiesStatus == SVNStatusType.CHANGED) {
				propertiesChangeType = "update";
			} else if (propertiesStatus == SVNStatusType.CONFLICTED) {
				propertiesChangeType = "conflicted";
			} else if (propertiesStatus == SVNStatusType.MERGED) {
				propertiesChangeType = "merged";
			} else if (propertiesStatus == SVNStatusType.UNCHANGED) {
				propertiesChangeType = "no local modifications";
			} else {
				propertiesChangeType = propertiesStatus.toString();
			}

			String lockLabel = " ";
			SVNStatusType lockType = event.getLockStatus();

			if (lockType == SVNStatusType.LOCK_UNLOCKED) {
				lockLabel = "Unlocked";
			}

			appendText("   " + pathChangeType + " : " + event.getFile() + ", " + propertiesChangeType + " " + lockLabel + "\n");
		}

		/**
		 * Never throws, so a running update or checkout cannot be cancelled from here.
		 */
		public void checkCancelled() throws SVNCancelException {
			return;
		}
	}

	/**
	 * Each call creates a new client and a new handler, so the counters start at zero for every
	 * directory.
	 */
	private SVNUpdateClient generateUpdateClient(String url, String fileDir) {
		SVNUpdateClient svnUpdateClient = (new AgpSvnClient()).getUpdateClient(myIni);
		svnUpdateClient.setEventHandler(new UpdateEventHandler(fileDir));
		return svnUpdateClient;
	}

	private void enableButtons(boolean state) {
		Component[] c = this.buttonPanel.getComponents();
		for (Component component : c) {
			component.setEnabled(state);
		}
	}

	/**
	 * Parallel queues: entry i of dirs belongs with entry i of urls, which holds the settings key,
	 * not the URL. They are filled by click handlers and drained by the worker thread.
	 */
	private Vector<String> dirs = null;
	private Vector<String> urls = null;
	/**
	 * When false, an updateEvent only queues; when true, it also starts a worker over everything
	 * queued so far.
	 */
	private boolean start = false;

	/**
	 * Constructing an instance is the action itself; the object is not kept.
	 */
	private class updateEvent {

		public updateEvent(String newFileDir, String newUrlProperty) {
			ini(newFileDir, newUrlProperty);

			if (start) {
				startIt();
			}
		}

		/**
		 * Creates the queues on first use so that both lists always exist before anything is
		 * added.
		 */
		private void ini(String newFileDir, String newUrlProperty) {
			if (dirs == null) {
				dirs = new Vector<String>();
			}

			if (urls == null) {
				urls = new Vector<String>();
			}

			// An empty directory is never queued, so updateEvent("", "") only triggers a run of
			// what is already queued. A missing one (null) is queued, and doUpdate skips it.
			if (newFileDir == null || !newFileDir.isEmpty()) {
				dirs.add(newFileDir);
				urls.add(newUrlProperty);
			}
		}

		/**
		 * Buttons stay disabled until the worker has processed and cleared the whole queue, so no
		 * new clicks can add to it while it is being read.
		 */
		private void startIt() {
			enableButtons(false);

			Thread t = new Thread() {
				public void run() {
					for (int i = 0; i < dirs.size(); i++) {
						doUpdate(dirs.get(i), urls.get(i));
					}

					dirs.clear();
					urls.clear();
					textArea.append("\nRequested Updates finalized\n");
					enableButtons(true);
				}
			};
			t.start();
		}
	}

	/**
	 * Brings one directory up to date. Errors are shown in a dialog for authentication failures
	 * and printed to the console otherwise, and none of them are rethrown.
	 */
	private void doUpdate(String fileDir, String urlProperty) {

		if (fileDir == null) {
			return;
		}

		File newDir = null;
		try {
			// Turns Windows separators into the platform separator before canonicalising, so a
			// path written with backslashes also resolves on systems that use forward slashes.
			String fileDirForSVN = fileDir.replace("\\", File.separator);
			newDir = new File(fileDirForSVN).getCanonicalFile();
		} catch (IOException fileException) {
			fileException.printStackTrace();
		}

		SVNUpdateClient svnUpdateClient = null;

		try {
			appendText("\nUpdate for '" + newDir.getAbsolutePath() + "'\n\n");

			// urlProperty is a settings key, and the actual URL is read here.
			String url = myIni.getProperty(urlProperty);

			try {
				svnUpdateClient = generateUpdateClient(url, newDir.getCanonicalPath());
				// Externals are fetched as well; the handler prints them to standard output.
				svnUpdateClient.setIgnoreExternals(false);
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}

			SVNStatusClient mySVNStatusClient = null;

			// The URL check, and the checkout branch inside it, run only when the settings hold a
			// URL for this directory.
			if (url != null) {
				mySVNStatusClient = (new AgpSvnClient()).getStatusClient(myIni);
			}

			if (mySVNStatusClient != null) {
				try {
					SVNStatus mySVNStatus = mySVNStatusClient.doStatus(newDir, true, false);

					String remoteUrlString = mySVNStatus.getURL().toString();
					// Compared as exact strings, so any textual difference between the configured
					// URL and the working copy's URL stops the update with a dialog.
					if (!remoteUrlString.equals(url)) {
						JOptionPane.showMessageDialog(null, "SVN URL under options/SVN Settings '" + url + "' differs from your" + "current installation '"
								+ remoteUrlString + "' - either correct the settings or use a different directory");
						return;
					}
				} catch (SVNException statusException) {

					// The failure is recognised by its message text; such a directory gets a fresh
					// checkout instead of an update.
					if (statusException.getErrorMessage().getFullMessage().contains("is not a working copy")) {
						appendText("\n Not a local working copy - switch to checkout \n\n");

						if (url == null) {
							JOptionPane.showMessageDialog(null, "Directory " + fileDir
									+ " does not exists, and SVN URL for checkout '" + urlProperty
									+ "' is empty - please edit SVN settings under Options/Edit Settings/SVN");
							return;
						}

						appendText("\nCheckout for " + newDir.getAbsolutePath() + " from " + url + "\n\n");
						try {
							svnUpdateClient.setExternalsHandler(ISVNExternalsHandler.DEFAULT);
							// Checks out HEAD at full depth and allows unversioned files already
							// in the target directory.
							svnUpdateClient.doCheckout(SVNURL.parseURIDecoded(url), new File(newDir.getAbsolutePath()), SVNRevision.UNDEFINED, SVNRevision.HEAD,
									SVNDepth.INFINITY, true);

							// A successful checkout is already current, so the cleanup and update
							// below are skipped.
							return;
						} catch (SVNException checkoutException) {

							if (checkoutException.getErrorMessage().getFullMessage().contains("Authentication")) {
								JOptionPane.showMessageDialog(null, "SVN operation failed due to authentication error, please "
										+ "check your  SVN userId and password under Options/Edit Setttings/SVN");
								return;
							} else {
								checkoutException.printStackTrace();
								return;
							}
						}
					} else if (statusException.getErrorMessage().getFullMessage().contains("Authentication")) {
						JOptionPane.showMessageDialog(null, "SVN operation failed due to authentication error, please "
								+ "check your  SVN userId and password under Options/Edit Setttings/SVN");
						return;
					}

					// Other status errors are only printed, and the method goes on to the cleanup
					// and update.
					statusException.printStackTrace();
					System.out.println("\n\nError: unknown error on doStatus\n");
				}
			}


			// A cleanup runs before every update, and a failed cleanup is printed without stopping
			// the update.
			try {
				appendText("  Performing a clean up for " + newDir.getAbsolutePath() + "...\n");
				(new AgpSvnClient()).getSVNWCClient(myIni).doCleanup(new File(newDir.getAbsolutePath()));
			} catch (SVNException cleanupException) {
				cleanupException.printStackTrace();
				System.out.println("\n\nError: SVNKit failed with clean up\n");
			}

			appendText("  Do update for " + newDir.getAbsolutePath() + "...\n");
			// Updates to HEAD at full depth, allows unversioned obstructions and makes the depth
			// sticky.
			svnUpdateClient.doUpdate(newDir, SVNRevision.HEAD, SVNDepth.INFINITY, true, true);
			appendText("  Update done for " + newDir.getAbsolutePath() + "...\n");
		} catch (SVNException updateException) {
			// A failed update is followed by one more cleanup before the error is reported.
			try {
				(new AgpSvnClient()).getSVNWCClient(myIni).doCleanup(new File(newDir.getAbsolutePath()));
			} catch (SVNException cleanupException) {
				cleanupException.printStackTrace();
			}

			if (updateException.getErrorMessage().getFullMessage().contains("Authentication")) {
				JOptionPane.showMessageDialog(null, "SVN operation failed due to authentication error, please "
						+ "check your  SVN userId and password under Options/Edit Setttings/SVN");
				return;
			}
			updateException.printStackTrace();
			System.out.println("\n\nError: SVNKit failed with update\n");

			return;
		}
	}

	/**
	 * Queues the model directory only when its URL setting exists and is not empty.
	 */
	private void updateGamsSVN() {

		if (myIni.getProperty("SvnURLforGams") != null && !myIni.getProperty("SvnURLforGams").isEmpty()) {
			new updateEvent(myIni.getProperty("modelDir"), "SvnURLforGams");
		}
	}

	/**
	 * Queues the results directory under the same rule.
	 */
	private void updateResultsSVN() {

		if (myIni.getProperty("SvnURLforResult") != null && !myIni.getProperty("SvnURLforResult").isEmpty()) {
			new updateEvent(myIni.getProperty("resDir"), "SvnURLforResult");
		}
	}
	
	/**
	 * Checks only for a missing URL setting, unlike the other methods, which also reject an empty
	 * one.
	 */
	private void updateGUISVN() {

		if (myIni.getProperty("SvnURLforGUI") != null) {
			// The GUI runs from its installation directory.
			new updateEvent(System.getProperty("user.dir"), "SvnURLforGUI");
		}
	}
	/**
	 * Queues the docs directory whenever its URL setting exists.
	 */
	private void updateDocsSVN() {

		if (myIni.getProperty("SvnURLforDocs") != null) {
			new updateEvent(myIni.getProperty("docsDir"), "SvnURLforDocs");
		}
	}

	/**
	 * Queues the restart directory only when its URL setting is present and not empty.
	 */
	private void updateRestartSVN() {

		if (myIni.getProperty("SvnURLforRestart") != null && !myIni.getProperty("SvnURLforRestart").isEmpty()) {
			new updateEvent(myIni.getProperty("restartDir"), "SvnURLforRestart");
		}
	}

	/**
	 * Queues the data directory only when its URL setting is present and not empty.
	 */
	private void updateDatSVN() {

		if (myIni.getProperty("SvnURLforDat") != null && !myIni.getProperty("SvnURLforDat").isEmpty()) {
			new updateEvent(myIni.getProperty("datDir"), "SvnURLforDat");
		}
	}
}

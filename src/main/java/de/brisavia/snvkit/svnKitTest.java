/*
 * A command-line program that prints working-copy information for one fixed directory through
 * SVNKit and exits with status 1 when the lookup fails.
 */
package de.brisavia.snvkit;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;


public class svnKitTest {

	private static SVNClientManager ourClientManager;

	public static void main(String[] args) throws SVNException {

		// Registers file-based repository access with SVNKit before any client is created.
		FSRepositoryFactory.setup();

		String myWorkingCopyPath = "c:/capri/gams/";

		// The true argument makes the default options read-only.
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager();
		ourClientManager = SVNClientManager.newInstance(options, authManager);

		File wcDir = new File(myWorkingCopyPath);
		try {
			showInfo(wcDir, SVNRevision.WORKING, false);
		} catch (SVNException svne) {
			svne.printStackTrace();
			error("error while recursively getting info for the working copy at'" + wcDir.getAbsolutePath()
					+ "'", svne);
		}
	}


	/**
	 * Non-recursive when called from main, so only the given path is reported to InfoHandler.
	 */
	private static void showInfo(File wcPath, SVNRevision revision, boolean isRecursive) throws SVNException {
			
		ourClientManager.getWCClient().doInfo(wcPath, revision, isRecursive, new InfoHandler());

	}


	/**
	 * Terminates the JVM with status 1 after printing the message, and adds the exception text
	 * when there is one.
	 */
	private static void error(String message, Exception e) {
		System.err.println(message + (e != null ? ": " + e.getMessage() : ""));
		System.exit(1);
	}
}

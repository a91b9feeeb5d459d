/*
 * Prints a block of svn info for each item it is handed to standard output, one labelled line per
 * field.
 */
package de.brisavia.snvkit;

import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * Prints the svn info of each item: path, URL, repository root and revision, node kind and the
 * last change.
 */
public class InfoHandler implements ISVNInfoHandler {

	public void handleInfo(SVNInfo info) {
		System.out.println("-----------------INFO-----------------");
		System.out.println("Local Path: " + info.getFile().getPath());
		System.out.println("URL: " + info.getURL());
		System.out.println("Repository Root URL: " + info.getRepositoryRootURL());
		System.out.println("Repository UUID: " + info.getRepositoryUUID());
		System.out.println("Revision: " + info.getRevision().getNumber());
		System.out.println("Node Kind: " + info.getKind());
		// A null schedule is printed as "normal".
		System.out.println("Schedule: " + (info.getSchedule() != null ? info.getSchedule() : "normal"));
		System.out.println("Last Changed Author: " + info.getAuthor());
		System.out.println("Last Changed Revision: " + info.getCommittedRevision().getNumber());
		System.out.println("Last Changed Date: " + info.getCommittedDate());
	}
}

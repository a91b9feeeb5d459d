package de.brisavia.snvkit;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * The SVN clients of the program, for http(s)://, svn:// and file:// repositories, authenticated
 * with the user id and password stored encrypted in the ini file (SVNUserID, SVNPwd).
 */
public class AgpSvnClient {

	static {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	private static SVNClientManager getClientManager(AgpCapriIniFile ini) {
		if (ini == null)
			return SVNClientManager.newInstance();
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				SVNWCUtil.createDefaultAuthenticationManager(ini.getPropertyDecrypte("SVNUserID"),
						ini.getPropertyDecrypte("SVNPwd")));
	}

	public SVNUpdateClient getUpdateClient(AgpCapriIniFile ini) {
		return getClientManager(ini).getUpdateClient();
	}

	public SVNStatusClient getStatusClient(AgpCapriIniFile ini) {
		return getClientManager(ini).getStatusClient();
	}

	public SVNWCClient getSVNWCClient(AgpCapriIniFile ini) {
		return getClientManager(ini).getWCClient();
	}

	/** the working revision of a working copy */
	public static long getSVNRev(File path) throws SVNException {
		return getClientManager(null).getWCClient().doInfo(path, SVNRevision.WORKING).getRevision().getNumber();
	}

	/** the repository URL of a working copy */
	public static String getSVNURL(File path) throws SVNException {
		return getClientManager(null).getWCClient().doInfo(path, SVNRevision.WORKING).getURL().toString();
	}

	/**
	 * The files below path whose content or properties differ from the revision (added, deleted,
	 * modified, replaced or conflicted); empty when there are none.
	 */
	public static List<File> listModifiedFiles(AgpGUIInterface gui, File path, SVNRevision revision) throws SVNException {
		final List<File> files = new ArrayList<File>();
		if (gui != null)
			gui.notify("Looking for local modifications in " + path);
		getClientManager(null).getStatusClient().doStatus(path, revision, SVNDepth.INFINITY, false, false, false, false,
				status -> {
					SVNStatusType type = status.getContentsStatus();
					if (type == SVNStatusType.STATUS_MODIFIED || type == SVNStatusType.STATUS_ADDED
							|| type == SVNStatusType.STATUS_DELETED || type == SVNStatusType.STATUS_REPLACED
							|| type == SVNStatusType.STATUS_CONFLICTED
							|| status.getPropertiesStatus() == SVNStatusType.STATUS_MODIFIED)
						files.add(status.getFile());
				}, null);
		return files;
	}
}

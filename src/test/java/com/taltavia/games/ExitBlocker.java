/*
 * run() installs an instance for one job only and clears it in finally, so the exception from a
 * blocked exit never leaves the blocker installed.
 */
package com.taltavia.games;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException while a job runs. It lies outside the package that
 * Robolectric instruments, so its own calls stay plain.
 */
public class ExitBlocker extends SecurityManager {
	public static void run(Runnable job) {
		System.setSecurityManager(new ExitBlocker());
		try {
			job.run();
		} finally {
			System.setSecurityManager(null);
		}
	}

	/**
	 * Lets every other check pass.
	 */
	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}
}

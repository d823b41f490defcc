/*
 * Defines what the app needs from any package: id, name, data links, published and installed
 * metadata and an install state. It also carries a download progress value and static helpers that
 * derive status from those getters.
 */
package nl.solleria.jimbo.objects;

import java.util.List;

public interface Package {
	public static class Progress {
		public int progress;
		public int totalSize;

		public Progress(int progress, int totalSize) {
			this.progress = progress;
			this.totalSize = totalSize;
		}

		/**
		 * E.g. 25 of 200 gives 12.5; a totalSize of 0 gives Infinity or NaN rather than an
		 * exception, because the division is done in double.
		 */
		public double getPercentage() {
			return 100 * (double)this.progress / this.totalSize;
		}

		@Override
		public String toString() {
			return "" + getPercentage();
		}
	}

	static class PackageUtils {
		public static boolean isNew(Package pkg) {
			return pkg != null && pkg.getMeta() != null && pkg.getMeta().isNew();
		}

		public static boolean hasUpdate(Package pkg) {
			return pkg != null && pkg.getInstalledMeta() != null && pkg.getMeta() != null && pkg.getInstalledMeta().isOlderThan(pkg.getMeta());
		}

		/**
		 * Based on installedMeta, not on state, so a package in the INSTALLED state without
		 * installedMeta reports false.
		 */
		public static boolean isInstalled(Package pkg) {
			return pkg != null && pkg.getInstalledMeta() != null;
		}

		public static boolean isInstalling(Package pkg) {
			return pkg != null && (pkg.getState() == State.DOWNLOADING || pkg.getState() == State.INSTALLING);
		}

		public static String toString(Package pkg) {
			// getName() must not return null.
			return pkg.getClass().getName() + " [id: '" + pkg.getId() + "', name: '" + pkg.getName().getLocalizedValue() + "', installed: " + isInstalled(pkg)
					+ ", state: " + pkg.getState() + "]";
		}
	}

	enum State {
		NOT_INSTALLED, DOWNLOADING, INSTALLING, INSTALLED, UNINSTALLING
	}

	List<DataLink> getDataLinks();

	Meta getMeta();

	String getId();

	LocalizedString getName();

	void setInstalledMeta(Meta installedMeta);

	Meta getInstalledMeta();

	Package.State getState();

	void setState(Package.State state);

}

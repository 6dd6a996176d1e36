/*
 * Serializable record of one package as shown in the list; sorters and views read its fields
 * directly.
 */
package ru.quavilio.system_app_manager.model;

import java.io.Serializable;

public class AppInfo implements Serializable {
	public String label;
	public String packageName;
	public String sourceDir;
	public String versionName;
	public int versionCode;
	public boolean isSystem;
	public String formattedSize;
	public long updateTime;
	public long size;

	public AppInfo(String label, String packageName, String privateSourceDir, String sourceDir, String versionName, int versionCode, boolean isSystem, String formattedSize, long updateTime, String dataDir, String nativeLibraryDir, long size) {
		this.label = label;
		this.packageName = packageName;
		this.sourceDir = sourceDir;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.isSystem = isSystem;
		this.formattedSize = formattedSize;
		this.updateTime = updateTime;
		this.size = size;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AppInfo) {
			AppInfo other = (AppInfo) obj;
			return label.equals(other.label) && packageName.equals(other.packageName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return label.hashCode() + packageName.hashCode();
	}
}

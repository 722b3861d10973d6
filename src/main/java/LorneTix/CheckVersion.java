/*
 * Asks a server whether a newer build exists: check() fetches version.html under the base URL,
 * compares the number on its last line with the build number given to the constructor, and when
 * the remote number is larger it stores the update URL for updateFileUrl() to return. Call check()
 * before updateFileUrl().
 */
package LorneTix;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class CheckVersion {
	private String updateFileURL = null;
	private String updateFileVersion = null;
	private int version = 0;
	private String systemUrl = null;

	public CheckVersion(String url, int madeDate) {
		version = madeDate;
		systemUrl = url;
	}

	public Boolean check() {
		BufferedReader rd = null;
		Boolean doUpdate = false;
		try {
			URL url = new URL(systemUrl + "version.html");
			URLConnection conn = url.openConnection();
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String result = null;
			String line = null;
			// the last line of the file holds "version:updateUrl"
			while ((line = rd.readLine()) != null) {
				result = line;
			}
			// An empty file leaves result null, so this throws; the catch below logs it and
			// check() returns false.
			String[] newVersion = result.split(":");
			// A remote 5 against a local 5 or higher gives false; a remote 6 against a local 5
			// stores part 1 and gives true.
			if (version >= Integer.parseInt(newVersion[0]))
				doUpdate = false;
			else {
				updateFileURL = newVersion[1];
				doUpdate = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rd != null) {
					rd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return doUpdate;
	}

	public String updateFileUrl() {
		return updateFileURL;
	}

	public String updateVersion() {
		return updateFileVersion;
	}

}

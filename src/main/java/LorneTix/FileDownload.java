/*
 * Downloads one URL into a downloads folder under the working directory as a JavaFX Service,
 * reporting byte progress. Each start builds a new Task, which first deletes the files already in
 * that folder, then streams the body in 1024-byte blocks into targetFilename. Errors are logged
 * and rethrown, so the Service ends in its failed state.
 */
package LorneTix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class FileDownload extends Service<Void> {
	private int completeByte = 0;
	private int length = 0;
	private String targetFilename = null;
	private String sourceUrl = null;

	public FileDownload(String sourceUrl, String targetFilename) {
		this.sourceUrl = sourceUrl;
		this.targetFilename = targetFilename;
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			protected Void call() throws Exception {
				FileOutputStream fos = null;
				InputStream is = null;
				String downloadFilePath = System.getProperty("user.dir") + File.separator + "downloads";
				try {
					// empty the download folder, or create it
					File downloadFolder = new File(downloadFilePath);
					if (downloadFolder.exists()) {
						for (File oldFile : downloadFolder.listFiles()) {
							oldFile.delete();
						}
					} else {
						downloadFolder.mkdirs();
					}

					fos = new FileOutputStream(downloadFilePath + File.separator + targetFilename);
					URL url = new URL(sourceUrl);
					URLConnection urlConnection = url.openConnection();
					is = urlConnection.getInputStream();
					// Can be -1 when the server sends no length; progress is then reported against
					// that value.
					length = urlConnection.getContentLength();
					updateProgress(0, length);
					completeByte = 0;
					byte[] buffer = new byte[1024];
					int readBytes = 0;
					while ((readBytes = is.read(buffer)) != -1) {
						fos.write(buffer, 0, readBytes);
						completeByte += readBytes;
						updateProgress(completeByte, length);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw e;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Runs on success and failure alike, so progress is set to length out of
					// length even after an error; for a 5000-byte body it goes 0, 1024, 2048 and
					// on to 5000, then 5000 again here.
					updateProgress(length, length);
				}
				return null;
			}
		};
	}

}

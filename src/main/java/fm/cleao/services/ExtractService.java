/*
 * Runs one archive extraction per handled intent, keeping the foreground notification current
 * while it works. onHandleIntent copies the intent extras into the per-job fields and starts a
 * foreground notification, then calls extractFile. extractFile chooses a decoder from the
 * archive's suffix or MIME type, extracts into a fresh temporary cache folder, hands the result to
 * execute for delivery to the destination, and posts EventFinished or EventError. The service
 * subscribes to its own EventBus events: progress updates refresh the notification, finish or
 * error events replace it, and EventCanceledByUser sets the isCanceled flag that the extraction
 * loops poll.
 */
package fm.cleao.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.github.junrar.Archive;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;
import fm.cleao.utils.UserCanceledException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ExtractService extends AbstractIntentService implements IIntentService {

	/**
	 * Time in milliseconds of the last progress notification; onEvent(EventUpdate) uses it to
	 * allow at most one refresh every 250 ms.
	 */
	private long lastUpdateNotification = 0;

	private NotificationManager mNotificationManager;
	/**
	 * Created in onCreate and reused by getUpdateNotifiation for every progress notification of
	 * the job.
	 */
	private NotificationCompat.Builder mBuilder;
	// временные переменные
	String id = null;
	/**
	 * Per-job values set in onHandleIntent; when destinationFolder comes in empty, extractFile
	 * fills it with the archive's parent folder.
	 */
	String destinationFolder = null;
	String filePath = null;
	String password = null;
	/**
	 * Set by extractFile and sent as the notification text in each EventUpdate posted by
	 * publishProgress.
	 */
	String archiveName = null;

	/**
	 * The last percentage and name that publishProgress posted an update for, kept so repeated
	 * identical reports post nothing.
	 */
	double previousPercentage = 0.0;
	String previousName = null;

	public ExtractService() {
		super("ExtractService");
	}

	/**
	 * Creates the folder for a RAR directory header, using the wide name when the header is
	 * flagged Unicode and the plain name otherwise; makeDirectory does the creation and the
	 * containment checks.
	 */
	private void createDirectory(FileHeader fileHeader, File outFolder) {

		if (fileHeader.isDirectory() && fileHeader.isUnicode()) {
			File f = new File(outFolder, fileHeader.getFileNameW());
			if (!f.exists()) {
				makeDirectory(outFolder, fileHeader.getFileNameW());
			}
		} else if (fileHeader.isDirectory() && !fileHeader.isUnicode()) {
			File f = new File(outFolder, fileHeader.getFileNameString());
			if (!f.exists()) {
				makeDirectory(outFolder, fileHeader.getFileNameString());
			}
		}
	}

	/**
	 * Takes the Unicode name only when the header is both a file header and Unicode, creates
	 * missing parents and the file through makeFile, then returns null for a result outside
	 * outFolder. For the name "..\\x", makeFile rejects outFolder/.. and returns null, so the
	 * entry is skipped. If makeFile throws, the unresolved File is kept and still checked.
	 */
	private File createFile(FileHeader fileHeader, File outFolder) {
		String extractedFileName = "";
		if (fileHeader.isFileHeader() && fileHeader.isUnicode()) {
			extractedFileName = fileHeader.getFileNameW();
		} else {
			extractedFileName = fileHeader.getFileNameString();
		}

		File f = new File(outFolder, extractedFileName);
		File _file = f;
		if (!f.exists()) {
			try {
				_file = makeFile(outFolder, extractedFileName);
			} catch (IOException e) {
			}
		}
		if (_file != null && !isInsideFolder(outFolder, _file)) {
			return null;
		}
		return _file;
	}

	/**
	 * Compares canonical paths so ".." segments and links are resolved first. The separator is
	 * appended so that base "/a/b" does not accept "/a/bc/f" but does accept "/a/b/f". A failing
	 * canonicalization returns false, which makes callers skip the entry.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the source into a new extract_<millis> folder under the first external cache folder
	 * and returns it as an IFile. This is needed because zip4j and junrar open archives by
	 * filesystem path. On any failure the partial copy is deleted and null is returned.
	 */
	@SuppressLint("NewApi")
	private IFile createLocalCopy(IFile source) {
		File filecopy = null;
		InputStream isSource = null;
		try {
			// create destination folder on external cache dir
			File destinationFolder = ContextCompat.getExternalCacheDirs(this)[0];
			if (!destinationFolder.exists()) {
				destinationFolder.mkdirs();
			}

			// create .nomedia in cache folder
			try {
				// A .nomedia file keeps the media scanner from indexing the cached copies.
				File nomedia = new File(destinationFolder, ".nomedia");
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
			} catch (IOException e) {
			}

			// create extracted files destination folder
			File extractedFilesFolder = new File(destinationFolder, "extract_" + System.currentTimeMillis());
			if (!extractedFilesFolder.exists()) {
				extractedFilesFolder.mkdirs();
			}

			// create copy
			filecopy = new File(extractedFilesFolder, source.getName());
			isSource = source.getInputStream(this);
			FileUtils.copyInputStreamToFile(isSource, filecopy);
			return IFile.getFile(filecopy.getAbsolutePath());
		} catch (Exception e) {
			FileUtils.deleteQuietly(filecopy);
			return null;
		} finally {
			if (isSource != null) {
				try {
					isSource.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the temporary extraction folder, which can be non-null even on failure, so that
	 * onHandleIntent can delete it. Every path posts exactly one event: EventFinished on success,
	 * EventError otherwise. A UserCanceledException is swallowed, and the EventError then carries
	 * isCanceled=true, which suppresses the failure notification.
	 */
	private File extractFile() {

		try {
			Thread.sleep(DELAY);
		} catch (Exception e1) {
		}

		File extractedFilesFolder = null;
		try {

			// get archive file
			IFile source = IFile.getFile(filePath);
			source.update(this);

			// prepare destination folder
			if (TextUtils.isEmpty(destinationFolder) == true) {
				// With no destination given, the contents are extracted next to the archive.
				destinationFolder = source.getParent(this).toString();
			}
			if (source.exists() && source.isFile()) {
				// ok
			} else {
				EventBus.getDefault().post(new EventError(id, destinationFolder, isCanceled));
				return extractedFilesFolder;
			}

			archiveName = source.getName();
			publishProgress(archiveName, 0, source.length());
			// The folder name drops the last extension, and double extensions are stripped whole:
			// "photos.tar.gz" gives "photos.tar" from removeExtension, then "photos" from the
			// branch below.
			String extractedFilesFolderName = FilenameUtils.removeExtension(archiveName);
			try {
				if (archiveName.toLowerCase().endsWith(".tar.gz")) {
					extractedFilesFolderName = archiveName.substring(0,
							archiveName.length() - ".tar.gz".length());
				} else if (archiveName.toLowerCase().endsWith(".tar.bz2")) {
					extractedFilesFolderName = archiveName.substring(0, archiveName.length() - ".tar.bz2".length());
				}
			} catch (Exception e) {

			}
			// The millisecond level keeps separate runs from writing into the same temporary
			// folder.
			extractedFilesFolder = new File(FileTools.getTempCacheFolder(this) + File.separator
					+ System.currentTimeMillis() + File.separator + extractedFilesFolderName);
			extractedFilesFolder.mkdirs();

			// extract file
			String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					FilenameUtils.getExtension(source.getName().toLowerCase(Locale.US)));
			// The order of the tests matters: "x.tar.gz" also ends with ".gz", so the tar.gz
			// branch must come first. The suffix tests are case-sensitive, while the MIME type is
			// looked up from the lower-cased extension.
			if (archiveName.endsWith(".zip")
					|| (fileType != null && fileType.equals("application/zip"))) {
				if (source.getUri().toString().startsWith("content://")) {
					IFile temp = createLocalCopy(source);
					if (temp != null) {
						source = temp;
					} else {
						throw new Exception();
					}
				}
				unzip(source, extractedFilesFolder, password);
			} else if (archiveName.endsWith(".rar") || (fileType != null && fileType.equals("application/rar"))) {
				// RAR needs Gingerbread or later; on older versions the job ends in EventError.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					if (source.getUri().toString().startsWith("content://")) {
						IFile temp = createLocalCopy(source);
						if (temp != null) {
							source = temp;
						} else {
							throw new Exception();
						}
					}
					unrar(source, extractedFilesFolder);// ставим Gingerbread как
														// минимальную версию
				} else {
					throw new Exception();
				}
			} else if (archiveName.endsWith(".tar.gz")
					|| (fileType != null && (fileType.equals("application/x-gtar")))) {
				untargzip(source, extractedFilesFolder);
			} else if (archiveName.endsWith(".tar.bz2") || archiveName.endsWith(".tbz")) {
				unbzip2(source, extractedFilesFolder);
			} else if (archiveName.endsWith(".tar")
					|| (fileType != null && fileType.equals("application/x-tar"))) {
				untar(source, extractedFilesFolder);
			} else if (archiveName.endsWith(".gz") || (fileType != null && (fileType.equals("application/gzip")
					|| fileType.equals("application/x-gzip")))) {
				ungzip(source, extractedFilesFolder);
			} else {
				throw new Exception();
			}

			// check if isCanceled
			if (isCanceled) {
				throw new Exception();
			}

			// move extracted file to destination folder
			ArrayList<String> files = new ArrayList<String>();
			isCut = true;
			IFile result = null;
			// A single top-level item is moved on its own, so the destination gets no extra
			// wrapper folder. For example, "a.zip" holding "a/1.txt" and "a/2.txt" extracts to
			// <temp>/a/a, and only the inner "a" is moved. Otherwise the whole named folder is
			// moved.
			if (extractedFilesFolder.listFiles().length == 1) {
				files.add(extractedFilesFolder.listFiles()[0].getAbsolutePath());
				result = execute(files, destinationFolder, null, filePath);
			} else {
				files.add(extractedFilesFolder.getAbsolutePath());
				result = execute(files, destinationFolder, null, filePath);
			}

			// A null result from execute or a cancel falls through to the EventError below.
			if (result != null && !isCanceled) {
				EventBus.getDefault().post(
						new EventFinished(id, destinationFolder, source.getName(), result.getAbsolutePath()));
				return extractedFilesFolder;
			}
		} catch (UserCanceledException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getDefault().post(new EventError(id, destinationFolder, isCanceled));
		return extractedFilesFolder;
	}

	/**
	 * Returns a path in folder that does not exist yet, inserting " 2", " 3" and so on before the
	 * extension. If "data.tar" exists, it tries "data 2.tar", then "data 3.tar". With no
	 * extension, no dot is added.
	 */
	private String getAvailableFileName(File folder, String fileName) {
		String part1 = FilenameUtils.removeExtension(fileName);
		String part2 = FilenameUtils.getExtension(fileName);
		String path = File.separator + folder.getAbsolutePath() + File.separator + fileName;

		File f = new File(path);
		int count = 2;
		while (f.exists()) {
			path = File.separator + folder + File.separator + part1 + " " + count;
			if (part2 != null && !part2.trim().equals("")) {
				path += "." + part2;
			}
			f = new File(path);
			count++;
		}
		return f.getAbsolutePath();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Notification getUpdateNotifiation(String id, String destinationFolder, String title) {
		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getText(R.string.message_extracting))
				.setContentText(title).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, 1000, true);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fm.cleao.activities.EXTRA_PATH", destinationFolder);
		intent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_EXTRACT", true);
		intent.putExtra(Intent.EXTRA_UID, id);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The progress notification's id as request code, with FLAG_UPDATE_CURRENT, makes every such
		// PendingIntent one and the same, and its extras are replaced by the latest call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.notifications_extract, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		return mBuilder.build();
	}

	/**
	 * Splits the name on backslashes and creates one level at a time. "a\\b" makes outFolder/a and
	 * then outFolder/a/b. It stops at the first level whose canonical path leaves outFolder.
	 */
	private void makeDirectory(File outFolder, String fileName) {
		String[] dirs = fileName.split("\\\\");
		if (dirs == null) {
			return;
		}
		String path = "";
		for (String dir : dirs) {
			path = path + File.separator + dir;
			File d = new File(outFolder, path);
			if (!isInsideFolder(outFolder, d)) {
				return;
			}
			d.mkdir();
		}
	}

	/**
	 * A single-segment name is returned without being created, since the FileOutputStream in unrar
	 * creates it. For deeper names each parent is made in turn, then an empty file is created. Any
	 * segment outside outFolder yields null, and an IOException from createNewFile reaches
	 * createFile.
	 */
	private File makeFile(File outFolder, String fileName) throws IOException {
		String fileNameString = "";
		String[] dirs = fileName.split("\\\\");
		if (dirs == null) {
			return null;
		}
		int size = dirs.length;
		File f = null;
		if (size == 1) {
			return new File(outFolder, fileName);
		} else if (size > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				fileNameString = fileNameString + File.separator + dirs[i];
				f = new File(outFolder, fileNameString);
				if (!isInsideFolder(outFolder, f)) {
					return null;
				}
				f.mkdir();
			}
			fileNameString = fileNameString + File.separator + dirs[dirs.length - 1];
			f = new File(outFolder, fileNameString);
			if (!isInsideFolder(outFolder, f)) {
				return null;
			}
			f.createNewFile();

		} else {
			return null;
		}
		return f;
	}

	/**
	 * Extracts an archive from bzip-2 format to tar and then to dir
	 * 
	 * @param sourceFile
	 *            The source archive, in tar.bz2 or tbz
	 * @param destFolder
	 *            The folder to put the extracted files
	 */
	private void unbzip2(IFile sourceFile, File destFolder) throws Exception {
		// The intermediate tar is written into destFolder itself under a free name. For
		// "x.tar.bz2" the name keeps the extension "bz2", so ".tar" is appended only to names that
		// have no extension.
		String path = getAvailableFileName(destFolder, sourceFile.getName());
		if (TextUtils.isEmpty(FilenameUtils.getExtension(path))) {
			path += ".tar";
		}
		File zipInFile = new File(path);

		FileOutputStream zipOutFile = null;
		BZip2CompressorInputStream bzip2InputStream = null;

		try {
			zipOutFile = new FileOutputStream(zipInFile);
			bzip2InputStream = new BZip2CompressorInputStream(new BufferedInputStream(
					sourceFile.getInputStream(this)));

			byte[] buffer = new byte[BUFFER];
			while (true) {
				int bytesRead = bzip2InputStream.read(buffer);
				if (-1 == bytesRead) {
					break;
				}
				if (isCanceled) {
					bzip2InputStream.close();
				}
				zipOutFile.write(buffer, 0, bytesRead);
				// publishProgress always reports 0 percent here, so after its first call for this
				// name it posts nothing further.
				publishProgress(sourceFile.getName(), 0, sourceFile.length());
			}

		} catch (Exception e) {
			// A failed decompression removes the partial tar before rethrowing, so extractFile
			// reports an error and no half-written file is left.
			FileUtils.deleteQuietly(zipInFile);
			throw e;
		} finally {
			if (zipOutFile != null) {
				try {
					zipOutFile.close();
				} catch (IOException e) {
				}
			}
			if (bzip2InputStream != null) {
				try {
					bzip2InputStream.close();
				} catch (IOException e) {
				}
			}
		}

		// Second stage: the tar's entries land in destFolder beside the temporary tar, which is
		// deleted whether or not untar succeeds.
		try {
			IFile tempTar = IFile.getFile(zipInFile.getAbsolutePath());
			untar(tempTar, destFolder);
			FileUtils.deleteQuietly(zipInFile);
		} catch (Exception e) {
			FileUtils.deleteQuietly(zipInFile);
			throw e;
		}
	}

	/**
	 * Decompresses a gzip file into the destination folder
	 * 
	 * @param sourceFile
	 *            The source gzip file
	 * @param destFolder
	 *            The folder to put the "ungzip"ped file
	 */
	private void ungzip(IFile sourceFile, File destFolder) throws Exception {
		// The output keeps the base name, so "notes.txt.gz" becomes "notes.txt". There is no tar
		// step, so a plain .gz yields one file, which extractFile then moves on its own.
		File outFile = new File(destFolder, FilenameUtils.getBaseName(sourceFile.getName()));

		FileOutputStream out = null;
		GzipCompressorInputStream gzipInputStream = null;

		try {
			out = new FileOutputStream(outFile);
			gzipInputStream = new GzipCompressorInputStream(new BufferedInputStream(
					sourceFile.getInputStream(this)));
			byte[] buffer = new byte[BUFFER];
			while (true) {
				int bytesRead = gzipInputStream.read(buffer);
				if (-1 == bytesRead) {
					break;
				}
				if (isCanceled) {
					gzipInputStream.close();
				}
				out.write(buffer, 0, bytesRead);

				publishProgress(sourceFile.getName(), 0, sourceFile.length());
			}
		} catch (Exception e) {
			FileUtils.deleteQuietly(outFile);
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Extracts an archive using junrar library
	 * 
	 * @param source
	 *            The archive to be extracted
	 * @param destFolder
	 *            The folder to put the extracted files
	 */
	private void unrar(IFile source, File destFolder) throws Exception {
		OutputStream out = null;
		Archive a = new Archive(new FileVolumeManager(new File(source.getAbsolutePath())));

		if (a != null) {

			FileHeader fh = null;
			while (true) {
				// Cancellation is polled before each header and surfaces as UserCanceledException,
				// which extractFile treats as a cancel rather than an error.
				if (isCanceled) {
					throw new UserCanceledException("Unrar canceled");
				}

				fh = a.nextFileHeader();

				if (fh == null) {
					break;
				}

				// No password is passed to junrar, so encrypted entries are skipped rather than
				// failing the job.
				if (fh.isEncrypted()) {
					continue;
				}
				try {

					if (fh.isDirectory()) {
						createDirectory(fh, destFolder);
					} else {
						File f = createFile(fh, destFolder);
						// Null means the entry resolved outside destFolder, so it is not written.
						if (f == null) {
							continue;
						}
						out = new FileOutputStream(f);
						a.extractFile(fh, out);
						if (out != null) {
							out.close();
						}
					}
				} catch (Exception e) {
					// can't extract
					IOUtils.closeQuietly(out);
				}
			}

			if (a != null) {
				a.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void untar(IFile sourceFile, File destFolder) throws Exception {
		InputStream is = null;
		TarArchiveInputStream tarIn = null;

		is = sourceFile.getInputStream(this);
		// Entries are read in stream order, and IOUtils.copy below reads only the current entry's
		// data before getNextEntry advances.
		tarIn = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);

		TarArchiveEntry entry = null;

		/** Read the tar entries using the getNextEntry method **/
		while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null) {

			if (isCanceled) {
				tarIn.close();
			}

			publishProgress(sourceFile.getName(), 0, sourceFile.length());

			// Create a file with the same name as the tarEntry
			File destPath = new File(destFolder, entry.getName());
			// Entries whose names resolve outside destFolder, for example through "../", are
			// skipped.
			if (!isInsideFolder(destFolder, destPath)) {
				continue;
			}
			if (entry.isDirectory()) {
				if (!destPath.exists()) {
					// A directory that cannot be created aborts the whole extraction.
					if (!destPath.mkdirs()) {
						throw new IllegalStateException(String.format("Couldn't create directory %s.",
								destPath.getAbsolutePath()));
					}
				}
			} else {
				File f = new File(destFolder, entry.getName());
				// A file's folders may have no entries of their own.
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				IOUtils.copy(tarIn, out);
				out.close();
			}
		}

		if (tarIn != null) {
			tarIn.close();
		}
	}

	/**
	 * Extracts an archive from gzip to tar format and then to dest folder
	 * 
	 * @param sourceFile
	 *            The source archive, in tar.gz
	 * @param destFolder
	 *            The folder to put the extracted files
	 */
	private void untargzip(IFile sourceFile, File destFolder) throws Exception {

		// This is the same two-stage flow as unbzip2, but with gzip: "site.tar.gz" is decompressed
		// to a temporary tar in destFolder, untarred there, and the temporary file deleted.
		String path = getAvailableFileName(destFolder, sourceFile.getName());
		if (TextUtils.isEmpty(FilenameUtils.getExtension(path))) {
			path += ".tar";
		}
		File zipInFile = new File(path);
		FileOutputStream zipOutFile = null;
		GzipCompressorInputStream gzipInputStream = null;

		try {
			zipOutFile = new FileOutputStream(zipInFile);
			gzipInputStream = new GzipCompressorInputStream(new BufferedInputStream(
					sourceFile.getInputStream(this)));

			byte[] buffer = new byte[BUFFER];
			while (true) {
				int bytesRead = gzipInputStream.read(buffer);
				if (-1 == bytesRead) {
					break;
				}
				if (isCanceled) {
					gzipInputStream.close();
				}
				zipOutFile.write(buffer, 0, bytesRead);

				publishProgress(sourceFile.getName(), 0, sourceFile.length());
			}
		} catch (Exception e) {
			FileUtils.deleteQuietly(zipInFile);
			throw e;
		} finally {
			if (zipOutFile != null) {
				try {
					zipOutFile.close();
				} catch (IOException e) {
				}
			}
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			IFile tempTar = IFile.getFile(zipInFile.getAbsolutePath());
			untar(tempTar, destFolder);
			FileUtils.deleteQuietly(zipInFile);
		} catch (Exception e) {
			FileUtils.deleteQuietly(zipInFile);
			throw e;
		}
	}

	/**
	 * Extracts a zip file to the destination folder and waits until it is done
	 * 
	 * @param source
	 *            The zip archive
	 * @param destFolder
	 *            The folder to put the extracted files
	 * @param passwd
	 *            The password for encrypted archives, may be empty
	 */
	private void unzip(IFile source, File destFolder, String passwd) throws Exception {
		// zip4j runs the extraction on its own thread, so extractAll returns at once. The loop
		// below polls the ProgressMonitor until it leaves STATE_BUSY, reporting the percentage
		// done.
		try {
			/**
			 * Initiate ZipFile object with the path/name of the zip file.
			 */
			ZipFile zipFile = new ZipFile(source.getAbsolutePath());

			/**
			 * If zip file is password protected then set the password to the
			 * zip file
			 */
			if (zipFile.isEncrypted() && !TextUtils.isEmpty(passwd)) {
				zipFile.setPassword(passwd);
			}

			/**
			 * To extract file, ZipFile needs to know the path/name where file
			 * needs to be extracted. Extract all files to this path
			 */
			zipFile.setRunInThread(true);
			net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
			zipFile.extractAll(destFolder.getAbsolutePath());

			while (progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_BUSY) {
				if (isCanceled) {
					// The zip4j tasks are cancelled before throwing, so its thread stops writing
					// into the temporary folder.
					progressMonitor.cancelAllTasks();
					throw new UserCanceledException("Unzip canceled");
				}
				publishProgress(source.getName(), progressMonitor.getPercentDone(), source.length());
			}

			// An error result is turned into a ZipException, and the catch below rethrows it as a
			// generic "Cannot unzip file" exception.
			if (progressMonitor.getResult() == net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR) {
				throw new ZipException();
			}
		} catch (ZipException e) {
			throw new Exception("Cannot unzip file");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Binding is not supported; the service only handles started intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration routes the EventBus events this service posts back to its onEvent handlers;
		// onDestroy must unregister it.
		EventBus.getDefault().register(this, 0);

		// From Android O a notification needs an existing channel, so the channel is created
		// before the builder names "CHANEL_ID".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(this);
			mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		} else {
			mBuilder = new NotificationCompat.Builder(this);
		}
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Sets the flag that the extraction loops and publishProgress poll.
	 */
	public void onEvent(EventCanceledByUser event) {
		Tools.log("EventCanceledByUser");
		isCanceled = true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onEvent(EventError event) {
		Tools.log("EventError");
		// Removes the ongoing progress notification both as the foreground notification and by its
		// id. A failure notification follows unless the user cancelled.
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_extract);
		if (!event.canceledByUser) {
			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationUtils.createNotificationChannel(this);
				builder = new NotificationCompat.Builder(this, "CHANEL_ID");
			} else {
				builder = new NotificationCompat.Builder(this);
			}

			builder.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(getString(R.string.message_extracted_fail))
					.setContentText(getString(R.string.message_click_to_open_folder)).setOnlyAlertOnce(true)
					.setAutoCancel(true);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The current time gives each result notification its own id, so several jobs' results
			// stay visible side by side.
			String name = System.currentTimeMillis() + "";
			// The name's hash is also the pending intent's request code, so a later result does
			// not replace this one's folder.
			PendingIntent contentIntent = PendingIntent.getActivity(this, name.hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);

			mNotificationManager.notify(name.hashCode(), builder.build());
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onEvent(EventFinished event) {
		Tools.log("EventFinished");
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_extract);
		// This tests the service's own isCanceled flag rather than a field of the event.
		if (!isCanceled) {

			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationUtils.createNotificationChannel(this);
				builder = new NotificationCompat.Builder(this, "CHANEL_ID");
			} else {
				builder = new NotificationCompat.Builder(this);
			}
			builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.message_extracted))
					.setContentText(getString(R.string.message_click_to_open_folder)).setOnlyAlertOnce(true)
					.setAutoCancel(true);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String name = System.currentTimeMillis() + "";
			// The name's hash is also the pending intent's request code, so a later result does
			// not replace this one's folder.
			PendingIntent contentIntent = PendingIntent.getActivity(this, name.hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);

			mNotificationManager.notify(name.hashCode(), builder.build());
		}
	}

	public void onEvent(EventUpdate event) {
		Tools.log("EventUpdate");
		// Throttles notification refreshes to one per 250 ms. Using the same id as startForeground
		// updates that notification in place.
		if (System.currentTimeMillis() - lastUpdateNotification > 250) {
			mNotificationManager.notify(R.string.notifications_extract,
					getUpdateNotifiation(event.id, event.dest, event.name));
			lastUpdateNotification = System.currentTimeMillis();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			isCanceled = false;
			id = intent.getStringExtra(Intent.EXTRA_UID);
			destinationFolder = intent.getStringExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER");
			filePath = intent.getStringExtra("fm.cleao.services.EXTRA_FILE");
			password = intent.getStringExtra("fm.cleao.services.EXTRA_PASSWORD");

			// показываем юзеру уведомление
			startForeground(R.string.notifications_extract,
					getUpdateNotifiation(id, destinationFolder, getString(R.string.message_preparing)));

			// извлекаем и перемещаем все из временной папки в целевую
			File extractionTempFolder = extractFile();

			// чистим за собой
			if (extractionTempFolder != null) {
				try {
					// The temporary folder is deleted after both success and failure, since
					// extractFile returns it in either case.
					FileUtils.deleteDirectory(extractionTempFolder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			stopForeground(true);
		}
	}

	@Override
	public void publishProgress(String name, double percent, long length) {
		try {
			if (isCanceled) {
				EventBus.getDefault().post(new ExtractService.EventCanceledByUser());
			} else if (previousPercentage != Tools.round(percent, 3)
					|| TextUtils.equals(previousName, name) == false) {
				Tools.log("Service extract progress: " + percent);
				EventBus.getDefault()
						.post(new ExtractService.EventUpdate(id, archiveName, destinationFolder));
				previousPercentage = Tools.round(percent, 3);
				previousName = name + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posted by extractFile on success; onEvent(EventFinished) turns it into a notification that
	 * opens dest. The constructor takes name before file.
	 */
	public class EventFinished {
		public String id;
		public String dest;
		public String file;
		public String name;

		public EventFinished(String id, String dest, String name, String file) {
			this.id = id;
			this.dest = dest;
			this.file = file;
			this.name = name;
		}
	}

	/**
	 * canceledByUser makes onEvent(EventError) skip the failure notification and only clear the
	 * progress notification.
	 */
	public class EventError {
		public String id;
		public String dest;
		public boolean canceledByUser = false;

		public EventError(String id, String dest, boolean canceledByUser) {
			this.id = id;
			this.dest = dest;
			this.canceledByUser = canceledByUser;
		}
	}

	/**
	 * name carries the archive name, which getUpdateNotifiation shows as the notification text.
	 */
	public class EventUpdate {
		public String id;
		public String name;
		public String dest;

		public EventUpdate(String id, String name, String dest) {
			this.id = id;
			this.name = name;
			this.dest = dest;
		}
	}

	/**
	 * It has no fields: receiving it is the whole signal, and onEvent sets isCanceled.
	 */
	public static class EventCanceledByUser {

	}
}

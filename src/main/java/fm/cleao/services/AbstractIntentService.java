package fm.cleao.services;

import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.FileUploadProgressListener;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shared paste and move logic. isCut switches from copy to move, and the counters and isCanceled
 * flag are per-run state that subclasses reset before each job.
 */
public abstract class AbstractIntentService extends AbstractSimpleIntentService {	
		
	protected boolean isCut = false;	
	
	protected long totalSize = 0;
	protected int totalFiles = 0;
	
	protected int uploadedFiles = 0;
	protected long uploadedSize = 0;
	
	protected volatile boolean isCanceled = false;
	
	public AbstractIntentService(String name) {
		super(name);
	}
	
	public abstract void publishProgress(String file, double percentangeProgress, long fileLength);
		
	/*
	 * Paste/Move files in destination folder. Returns the destination file/folder is successful
	 * and null if fails.
	 */
	protected IFile execute(ArrayList<String> uris, String dest, ArrayList<String> deletePaths, String newName){
		IFile  result = null;
		
		try{
			if (isCanceled) return null;
			
			/*
			 * Check if we need to delete files first
			 * 
			 * We dont want to delete them if they are any of the selected files,
			 */
			if (deletePaths != null){
				/*
				 * If there are any files or folders matching the ones that we are deleting, 
				 * return, we are not moving anything...
				 */
				for (int i = 0; i < deletePaths.size(); i++) {
					// If a path to delete is also a selected source, the run stops before anything
					// is deleted, so an overwrite can never remove its own source.
					if (uris.contains(deletePaths.get(i))){
						return null;
					}
				}
							
				for (int i = 0; i < deletePaths.size(); i++) {
					IFile fileDelete = IFile.getFile(deletePaths.get(i));
					Tools.log("Deleting: "+fileDelete.getAbsolutePath());
					// Deletion runs before any copy starts, and the first failed delete aborts the
					// whole run with null.
					if (!fileDelete.delete(this)){
						return null;
					}
				}
			}
			
			IFile dest_file = IFile.getFile(dest);
			dest_file.update(this);
			
			IFile[] dest_files = null;	
			
			/////
			// We need to sleep and reload to list to update amazon
			/////
			if (dest_file instanceof AmazonFile){
				// wait() needs the monitor, so it is taken here. Nothing calls notify, so this is
				// a fixed pause of up to 3.5 seconds before the listing is read.
				synchronized (dest_file) {
					dest_file.wait(3500);
					dest_files = dest_file.getFiles(this);
				}
			}else{
				dest_files = dest_file.getFiles(this);
			}
			
			// isCanceled is checked once per source, so a cancel takes effect between items.
			// Inside an item it only closes the input stream.
			for (int index = 0; index < uris.size() && !isCanceled; index++) {
				final IFile source_file = IFile.getFile(uris.get(index));
				source_file.update(this);	
				
				publishProgress(source_file.getName(), 0, source_file.length());
				
				//////////////////////
				// File/Folder already moved
				// We dont execute to prevent data-lost
				/////				
				if (isCut && IFile.containsPath(dest_files, source_file))
					continue;
								
				/////
				// The source file/folder IS NOT a folder
				/////
				if (!source_file.isDirectory()){
					// The free name is worked out against dest_files, which is read once before
					// the loop, so names taken earlier in this loop are not seen.
					final String path_name = FileTools.getAvilableFileName(source_file, dest_file, dest_files);
					
					/*
					 * Get from uri
					 */
					final InputStream input = source_file.getInputStream(this);
					
					FileUploadProgressListener uploadListener = new FileUploadProgressListener() {
						@Override
						public void progressUpdate(double percentage){
							// Closing the stream from the progress callback is how a cancel breaks
							// an upload that is running.
							if (isCanceled){
								try {
									input.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else{
								publishProgress(path_name, percentage, source_file.length());
							}
						}
					};
					
					/*
					 * Upload from input stream
					 */
					try {
						result = dest_file.uploadFile(this, input, source_file, path_name, uploadListener);
					} finally {
						// The stream is closed here, also when the upload throws, and may also have
						// been closed by the listener after a cancel, so a double close must be harmless.
						input.close();
					}
					
					/*
					 * Send one last progress update after closing file
					 */
					publishProgress(path_name, 1, source_file.length());
					
					//////////////////////
					// Something went wrong, return
					// and stop operation
					/////
					if (result == null){
						Tools.log("Something went wrong, stop operation...");
						return null;
					}
					
					//////////////////////
					// Task canceled by user after creating file
					// delete file before return and end task
					/////
					if (result != null && isCanceled){
						Tools.log("Deleting file after canceled operation...");
						result.delete(this);
						return null;
					}
					
					//////////////////////
					// File was partially moved
					// delete and throw exception
					// that will stop operation
					/////
					if (result != null && result.exists() && result.isLocal() && result.length() == 0 && source_file.length() > 0){
						//////
						// Delete before quit
						///
						try{result.delete(this);} catch(Exception e){}
						throw new IOException("File only partially moved.");
					}
					
					//////////////////////
					// File moved, destroy source file
					/////
					if (result != null && result.exists() && isCut){
						// The source is only deleted after the destination is confirmed to exist.
						source_file.delete(this);
						if (source_file.isLocal()){
							Tools.removeFromMedia(new String[]{source_file.getAbsolutePath()}, getApplicationContext());
						}
					}
					
					//////////////////////
					// Scan if destination file is local and exists
					/////
					if (result != null && result.exists() && result.isLocal()){
						Tools.addToMedia(result.getAbsolutePath(), getApplicationContext(), false);
					}
					
					//////////////////////
					// Increment uploaded files
					/////
					uploadedFiles++;
				///////////////////////////////////////////
				//
				// The source file/folder IS a folder
				//
				/////
				}else{					
					//////////////////////
					// Directory...
					//
					// Create dest dir
					/////
					String new_name = FileTools.getAvilableFileName(source_file, dest_file, dest_files);
										
					IFile new_dir = dest_file.mkdir(new_name, this);									
					
					//////////////////////
					// Create success. Execute recursive
					/////
					if (new_dir != null){						
						// The recursion passes null deletePaths and newName, so the overwrite
						// check only runs at the top level. A null result from a subfolder aborts
						// the whole move; an empty one has nothing to write and gives its new folder.
						IFile[] children = source_file.getFiles(this);
						result = children.length == 0 ? new_dir : execute(Tools.getPaths(children), new_dir.getAbsolutePath(), null, null);
						
						if (result == null)
							return null;
						
						/////
						// Check if file was moved
						// destroy source folder (if local)
						/////
						if (result != null && isCut){
							source_file.delete(this);							
							if (new_dir.isLocal()){
								Tools.removeFolderFromMedia(source_file.getAbsolutePath(), getApplicationContext());
							}
						}
					}
				}
			}
			
			// The result is the last file or folder written, or null if every source was skipped.
			return result;
		}catch(Exception e){
			Tools.log("Could not finish to paste/move file(s)");
			e.printStackTrace();
		}
		
		// An exception fails the whole run, even after some items were written.
		return null;
	}	
	
	/*
	 * Paste files in destination folder. Returns boolean is successful
	 * and false if fails.
	 */
	protected boolean execute(ArrayList<String> uris, String dest, ArrayList<String> deletePaths){
		try{
			if (isCanceled) return false;

			IFile dest_file = IFile.getFile(dest);
			dest_file.update(this);
			
			IFile[] dest_files = null;
			
			/////
			// We need to sleep and reload to list to update amazon
			/////
			if (dest_file instanceof AmazonFile){
				synchronized (dest_file) {
					dest_file.wait(3500);
					dest_files = dest_file.getFiles(this);
				}
			}else{
				dest_files = dest_file.getFiles(this);
			}
		
			
			for (int index = 0; index < uris.size() && !isCanceled; index++) {
				final IFile  source_file = IFile.getFile(uris.get(index));
				source_file.update(this);	
				
				publishProgress(source_file.getName(), 0, source_file.length());
				
				//////////////////////
				// File/Folder already moved
				// We dont execute to prevent data-lost
				/////				
				if (isCut && IFile.containsPath(dest_files, source_file))
					continue;
				
				// The destination entry of the same name that this item replaces, if deletePaths holds it
				IFile replaced = null;
				for (IFile f : dest_files){
					if (deletePaths != null && deletePaths.contains(f.getAbsolutePath()) && f.getName().equals(source_file.getName(dest_file))){
						replaced = f;
					}
				}
				
				/////
				// The source file/folder IS NOT a folder
				/////
				if (!source_file.isDirectory()){						
					String path_name = FileTools.getAvilableFileName(source_file, dest_file, dest_files);
					
					final String file_name;
					// An item that replaces goes under a free temporary name and is renamed to
					// the original name only after the old file is deleted.
					if (replaced != null){
						file_name = source_file.getName();
					}else{
						file_name = path_name;
					}
					
					/*
					 * Get from uri
					 */
					final InputStream input = source_file.getInputStream(this);		
						
					/*
					 * Upload from input stream
					 */
					IFile r;
					try {
						r = dest_file.uploadFile(this, input, source_file, path_name, new FileUploadProgressListener() {
							@Override
							public void progressUpdate(double percentage){
								if (isCanceled){
									try {
										input.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}else{
									publishProgress(file_name, percentage, source_file.length());
								}
							}
						});
					} finally {
						// closed also when the upload throws
						input.close();
					}
					
					/*
					 * Send one last progress update after closing file
					 */
					// A final progress of 1 is always sent, even after a cancel or a failed
					// upload.
					publishProgress(file_name, 1, source_file.length());
					
					//////////////////////
					// Something went wrong, return
					// and stop operation
					/////
					if (r == null){
						Tools.log("Something went wrong, stop operation...");
						return false;
					}
					
					//////////////////////
					// Task canceled by user after creating file
					// delete file before return and end task
					/////
					if (r != null && isCanceled){
						Tools.log("Deleting file after canceled operation...");
						r.delete(this);
						return false;
					}
					
					//////////////////////
					// File was partialy moved
					// delete and throw exception
					// that will stop operation
					/////
					if (r != null && r.exists() && r.isLocal() && r.length() == 0 && source_file.length() > 0){
						//////
						// Delete before quit
						///
						try{r.delete(this);} catch(Exception e){}
						throw new IOException("File only partially moved.");
					}
					
					//////////////////////
					// File moved, destroy source file
					/////
					if (r != null && r.exists() && isCut){
						source_file.delete(this);
						if (source_file.isLocal()){
							Tools.removeFromMedia(new String[]{source_file.getAbsolutePath()}, getApplicationContext());
						}
					}
					
					//////////////////////
					// Destination file exists:
					// overwrite old paths or scan it if local
					/////
					if (r != null && r.exists()){
						// The old file is only deleted after the copy succeeded, so a failed
						// upload never removes the file it would replace.
						if (replaced != null){
							String storage = Utils.pathStorage();
							/*
							* Delete old path
							*/						
							Tools.log("Deleting: "+replaced.getAbsolutePath());
							replaced.delete(this);
							
							/*
							 * Files outside the primary storage wait before being renamed
							 * to their original name
							 */
							if (r.getAbsolutePath().contains(storage)){
								r.renameTo(this, file_name);
							}else{
								// wait() on the storage string needs its monitor. Nothing notifies
								// it, so paths outside primary storage pause up to 8 seconds
								// before the rename.
								synchronized (storage) { 
									storage.wait(8000);
									r.renameTo(this, file_name);
								}
							}
						}else if (r.isLocal()){
							Tools.addToMedia(r.getAbsolutePath(), getApplicationContext(), false);
						}	
					}
					
					//////////////////////
					// Increment uploaded files
					/////
					uploadedFiles++;
				///////////////////////////////////////////
				//
				// The source file/folder IS a folder
				//
				/////
				}else{					
					//////////////////////
					// Directory...
					//
					// Create dest dir
					/////
					String new_name = FileTools.getAvilableFileName(source_file, dest_file, dest_files);
						
					IFile r = dest_file.mkdir(new_name, this);								
					
					//////////////////////
					// Create success. Execute recursive
					/////
					if (r != null){						
						boolean executeRes = execute(Tools.getPaths(source_file.getFiles(this)), r.getAbsolutePath(), null);
						/*
						 * Problems on create temp folder, return
						 */
						if (!executeRes)
							return false;
							
						/////
						// Rename folder in case there are temp folders to overwrite
						////
						if (replaced != null){
							String file_name = source_file.getName();
							
							// The listing is read again here, because the list read at the start
							// does not include the folder just created.
							IFile[] list = dest_file.getFiles(this);
							
							/////
							// Delete the old folder that is overwritten
							/////
							for (IFile f:list){
								if (f.getName().equals(file_name)){
									f.delete(this);
									break;
								}
							}								
															
							r.renameTo(this, file_name);
						}
						
						/////
						// Check if file was moved
						// destroy source folder (if local)
						/////
						if (executeRes && isCut){
							source_file.delete(this);							
							if (r.isLocal()){
								Tools.removeFolderFromMedia(source_file.getAbsolutePath(), getApplicationContext());
							}
						}
					}
				}
			}
			
			return true;
		}catch(Exception e){
			Tools.log("Could not finish to paste/move file(s)");
			e.printStackTrace();
		}
		
		return false;
	}
}

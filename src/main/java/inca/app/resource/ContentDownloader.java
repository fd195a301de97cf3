package inca.app.resource;

import app.core2.ItemListener;
import app.core2.Message;
import app.map.util.HyphenData;
import app.network.RequestDispatcher;
import inca.app.protocol.PoiListRecord;
import inca.app.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Downloads resource groups through a dispatcher, blocking the starting thread until finish, error
 * or cancel wakes it. status is 2 initially, 3 while saving, 1 when stopped and 0 on failure.
 */
public final class ContentDownloader implements ItemListener
{
	/**
	 * Instantiates the downloader.
	 * 
	 * @param app application
	 */
	public ContentDownloader(DownloadHost app)
	{
		this.app = app;
		this.lock = new Object();	
		cancelled = false;
		stopped = false;
		done = false;
		status = 2;
		// getInstance returns the most recently constructed downloader. ResourceGroup uses it to
		// flag cancellation.
		instance = this;
	}
	
	/**
	 * Starts or restarts the downloader.
	 * 
	 * @param dispatcher request dispatcher
	 * @param names names of desired resource groups
	 * @param topics unused
	 * @param address optional address to include in the request
	 * @param dongle unused
	 * @return status code
	 */
	public final int start(RequestDispatcher dispatcher, String names[],
			boolean topics, String address, String dongle)
	{
		// A cancelled downloader returns at once with the current status.
		if (stopped) return status;

		this.callback = dispatcher;

		int count = names.length;
		
		// Create the list of resources
		this.names = names;
		this.jobs = new ResourceGroup[count];
		this.loaded = new boolean[count];
		for(int i = 0; i < count; i++)
		{
			jobs[i] = new ResourceGroup(this.names[i]);
		}
		
		// Create the request
		request = new PoiListRecord(jobs);
		request.name = AppSettings.cacheKey;
		request.address = address;
		request.phone = AppSettings.sessionToken;
		// A missing Build-Device property is sent as an empty string rather than null.
		request.url = app.getAppProperty("Build-Device") == null ? "" : app.getAppProperty("Build-Device");
		
		// Submit for execution
		if (!stopped)
		{
			synchronized(lock)
			{		
				for(int i = 0; i < loaded.length; i++)
				{
					loaded[i] = false;
				}
				
				// The request is submitted while holding the lock. A notify from another thread
				// therefore cannot run before wait() has released it, so the wakeup is not lost.
				callback.submit(request, this);
				app.setInitState(DownloadHost.INIT_SYNC);
				
				// Wait for completion
				try { lock.wait(); } catch(InterruptedException e) {}
			}
		}
		else
		{
			status = 1;
		}
		
		return status;
	}

	/**
	 * Looks up the index of the group that has a given name.
	 * 
	 * @param name group name
	 * @return index of the group or -1 if such group is not in our list
	 */
	private int indexOf(String name)
	{
		for(int i = 0; i < jobs.length; i++)
		{
			if (name.equals(names[i])) return i;
		}
		return -1;
	}

	public final boolean handleData(Message cmd, byte type, byte[] response)
	{
		// Once a failure is recorded, further responses are acknowledged but ignored.
		if (status == 0) return true;
		if (stopped) return true;

		DataInputStream is;
		int count;
		String name, version;
		short group;
		byte op;
		int index;
		int size;
		byte[] arr;
		String soundPath;
		
		switch(type)
		{
		case 15:
			try {
				is = new DataInputStream(new ByteArrayInputStream(response));

				// Update all descriptions
				group = is.readShort();
				// The first block lists groups with new versions: name, version and an ignored
				// short. A group in our list has its stored records cleared and takes the version
				// as its description. done then requests a save.
				if (group > 0)
				{
					app.awaitInitState(DownloadHost.INIT_READY);
					app.showMessageDialog(166);
					
					String[] lst = new String[group];
					for(int i = 0; i < group; i++)
					{
						name = is.readUTF();
						version = is.readUTF();
						is.readShort();
						index = indexOf(name);
						
						if (index >= 0)
						{
							// Set the description we got from the server
							done = true;
							ResourceStore.clearRecords(jobs[index]);
							jobs[index].setDescription(version);
						}
						lst[i] = name;
					}
				}
				
				// Read the failed or not-recognized group names
				group = is.readShort();
				// The second block lists failed or unknown groups as a name, an int and a string.
				// Any entry marks the whole download failed.
				if (group > 0)
				{
					status = 0;
					done = true;
					String[] lst = new String[group];
					for(int i = 0; i < group; i++)
					{
						lst[i] = is.readUTF();
						is.readInt();
						is.readUTF();
					}
				}
				return true;
			}
			catch(Exception e)
			{
				// All potential data might have been corrupted
				status = 0;
				return true;
			}
			
		case 16:
			try
			{
				is = new DataInputStream(new ByteArrayInputStream(response));
				
				// Get the group name
				name = is.readUTF();
				
				// Get the record name
				soundPath = is.readUTF();

				// Now read the status byte
				op = is.readByte();
				
				// Record data follows?
				if (op==0x01 || op==0x03)
				{
					is.readUTF();
					
					// Apply changes locally
					size = is.readInt();
					// The length is checked against the remaining bytes before allocating, so a
					// corrupt size fails as an IOException.
					if (size < 0 || size > is.available())
					{
						throw new IOException();
					}
					arr = new byte[size];
					is.readFully(arr);
					
					// See if that group's also in our list
					index = indexOf(name);
					if (index >= 0)
					{
						// Store the record under its path
						String n = "/" + soundPath;
						if (name.equals("sounds"))
						{
							 // The "/s/sound.bin" record is the index. It is parsed by HyphenData
							 // and always stored at slot 0. Other sounds go to slot findWord()+1
							 // and are dropped when not found.
							 if("/s/sound.bin".equals(n))
							 {
							 	 HyphenData.loadData(arr);
								 count = HyphenData.getEntryCount() + 1;
								 // The array is grown to entry count + 1 so that every indexed
								 // word has a slot, because putAt ignores indices past the array
								 // end.
								 if (count > jobs[index].count)
								 {
									 String [] newRecords = jobs[index].records;
									 jobs[index].records = new String[count];
									 System.arraycopy(newRecords, 0, jobs[index].records, 0, jobs[index].count);
								 }
								 jobs[index].putAt(n, arr, 0);
							 }
							 else
							 {
							 	count = HyphenData.findWord(n);
								if (count >= 0)
								{
									jobs[index].putAt(n, arr, count+1);
								}
							 }
						} 
						else
						{
							jobs[index].put(n, arr);
						}
						
						// Set the new status
						loaded[index] = true;
					}
				}
				else if (op==-1)
				{
					// Upon error, there is a reason string and error code
					is.readInt();
					is.readUTF();
					
					status = 0;
				}
			}
			catch (IOException e)
			{
				// All potential data might have been corrupted
				status = 0;
			}
			// cancelled is set by ResourceGroup on a -3 store error. It falls out of the switch
			// and is recorded as a failure.
			if (cancelled) break;
			return true;
			
		default:
			status = 0;
			return true;
		}

		// A cancelled store counts as a failure
		status = 0;
		return true;
	}

	public final void onDone(Message cmd)
	{
		boolean res;
		ContentDownloader object;
		
		object = this;
		if (done)
		{
			// If after processing, we're still free to storing the resources,
			// save them to a local drive.
			if (!stopped && status != 0)
			{
				// Switch status to 'Waiting'
				status = 3;
				app.awaitInitState(DownloadHost.INIT_READY);
				app.showMessageDialog(167);
					
				// Write the new stores
				if (object.loaded != null && object.jobs != null)
				{
					int i;
					// Groups are saved in order, stopping at the first failed save or at a cancel.
					// Later groups are left unsaved.
					for(i = 0; i < object.jobs.length; i++)
					{
						if (object.stopped)
						{
							object.status = 1;
							break;
						}
						if (object.jobs[i] != null)
						{
							// loaded[i] acts as the dirty flag. Only groups that received a record
							// get their index and description rewritten; the others are just
							// closed.
							res = object.jobs[i].save(object.loaded[i]); 
							if (!res)
							{
								object.status = 0;
								break;
							}
						}
					}
					// Cleared so that a later onFlagChanged has no stores to close.
					object.jobs = null;
					object.names = null;
					object.loaded = null;
				}
			}
			else if (stopped)
			{
				status = 1;
			}
		}

		// Always notifies, even when nothing was saved, to release the thread waiting in start.
		synchronized(lock)
		{
			lock.notify();
		}
	}

	public final void onMessage(Message cmd, byte errCode, String text)
	{
		status = 0;
		synchronized(lock)
		{
			lock.notify();
		}
	}

	public final void onFlagChanged(Message cmd, boolean isActive)
	{
		// Acts only on deactivation, closing every open group store.
		if (isActive || jobs == null) return;

		// Close all opened record stores
		for(int i = 0; i < jobs.length; i++)
		{
			if (jobs[i] == null) continue;
			if (jobs[i].store != null)
			{
				jobs[i].store.close();
			}
		}
	}

	/**
	 * Cancels the download.
	 * 
	 * @return status code
	 */
	public final int cancel()
	{
		stopped = true;
		status = 1;
		if (request != null)
		{
			// Notifying here wakes start immediately instead of waiting for the dispatcher to
			// report back.
			callback.cancel(request, false);
			request = null;
			synchronized(lock)
			{
				lock.notify();
			}
		}
		return status;
	}
	
	/**
	 * Last access to the singleton instance.
	 */
	private static ContentDownloader instance;
	/**
	 * Resource groups that need to be loaded.
	 */
	private ResourceGroup[] jobs;
	/**
	 * All names of the resource groups in our list.
	 */
	private String[] names;
	/**
	 * Indicates what groups have already been loaded.
	 */
	private boolean[] loaded;
	/**
	 * Application that started this resource loader.
	 */
	private DownloadHost app;
	/**
	 * Request dispatcher.
	 */
	private RequestDispatcher callback;
	/**
	 * Current request instance.
	 */
	private PoiListRecord request;
	/**
	 * Lock object to synchronize with the network thread for request completion.
	 */
	private Object lock;
	/**
	 * Indicates if a request was cancelled.
	 */
	public boolean cancelled;
	/**
	 * Indicates that all conditions for local storage are met.
	 */
	public boolean done;
	/**
	 * Indicates that the operation was stopped on user request.
	 */
	public boolean stopped = false;
	/**
	 * The status of our process. Used upon return to specify success or
	 * failure. 
	 */
	private int status;
	
	/**
	 * Gets the last access to the singleton instance.
	 * 
	 * @return content downloader instance 
	 */
	public static final ContentDownloader getInstance()
	{
		return instance;
	}	
}

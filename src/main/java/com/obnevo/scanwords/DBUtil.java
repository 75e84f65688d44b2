/*
 * Keeps the game's local SQLite store of scanword puzzles (sword), their clues (sdata), folders,
 * messages and key/value parameters, together with the files and network calls that feed it.
 * Constructing an instance copies the bundled "bins" assets to external storage, opens the
 * database (copying it from assets only when absent), then runs checkUpdates, which migrates the
 * schema step by step from a version number kept in the parameters table. Puzzle archives land in
 * the bin directory: loadBinData unzips them with processZip, parses each .bin with
 * readScanFromFile, and moves referenced images into a hidden per-puzzle folder. Static helpers
 * send HTTP queries that can fall back to a second host, download files, and encrypt or decrypt
 * strings with cached AES ciphers; several reach the shared Game.mDB instance for connectivity
 * checks.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.obnevo.R;
import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Instance state is one database handle plus the Context used for assets and connectivity. Static
 * state holds the storage paths, the current download endpoint, a traffic counter and cipher
 * caches, and all instances share it.
 */
public class DBUtil {
	
	/**
	 * Schema version read by checkUpdates from the parameters row named 'version' and raised as
	 * each migration step runs; a full pass from any older value ends at 18.
	 */
	public int dbVersion;
	/**
	 * Read once at class load; every path below is appended to it, so the storage location is
	 * fixed for the life of the process.
	 */
	public static String mRootPath =  android.os.Environment.getExternalStorageDirectory().toString(); 
	/**
	 * Starts and ends with a slash, so file names can be appended directly, as appendFile does.
	 */
	public static String mBasePath =  "/Android/data/com.android.obnevo.scanwords/";
	/**
	 * Staging directory for copied assets, downloaded archives and unpacked .bin and image files;
	 * cleanBin empties it after import.
	 */
	public static String mBinPath =  mBasePath + "bin/";
	/**
	 * Default endpoint for the two-argument postLocation; postLocation swaps it between two hosts
	 * after a failed request, so it changes at run time.
	 */
	public static String mDownloadURL =  "http://backup-host.example/scanwords.aspx?";
	/**
	 * Running total shown by traffic(): postLocation adds the character count of each 200 response
	 * body and downloadFile adds the bytes it wrote.
	 */
	public static long totalDownloaded = 0;
	
	
	/**
	 * Memoised result of androidKey, built on first call and reused afterwards.
	 */
	static String preparedKey = null;
	/**
	 * Initialised ciphers cached per key string, so each key is set up only once per direction;
	 * doFinal returns a Cipher to its initialised state, which lets the same object be reused for
	 * every call.
	 */
	static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

	private static String useWebView = null;
	
	/**
	 * Sends query e=w with the game version and g=7 to the puzzle endpoint and returns the body
	 * only when it is non-empty; an empty body (postLocation returns "" when offline) and a failed
	 * request (null) both give null.
	 */
	public static String getUseWebView(){
		String ad = postLocation(new String[]{"e", "v", "g"}, new String[]{"w", Game.Version + "", "7"}, "http://www.primary-host.example/wpuzzle.aspx?");
		try{
			if(ad != null && ad.length() > 0){
				return ad;
			}
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Same request with e=a; the body is parsed as an int, and 0 is returned when offline, on
	 * failure, or when the body is not a number.
	 */
	public static int getAdType(){
		String ad = postLocation(new String[]{"e", "v", "g"}, new String[]{"a", Game.Version + "", "7"}, "http://www.primary-host.example/wpuzzle.aspx?");
		try{
			if(ad != null && ad.length() > 0){
				return Integer.parseInt(ad);
			}
		}catch(Exception e){}
		return 0;
	}

	
	/**
	 * Adds the language code; only a non-empty body under 50 characters is accepted, trimmed.
	 * Anything else falls back to the fixed comma-separated default.
	 */
	public static String getAdTypeString(){
		String ad = postLocation(new String[]{"e", "v", "g","l"}, new String[]{"a", Game.Version + "", "7", Game.lang}, "http://www.primary-host.example/wpuzzle.aspx?");
		try{
			if(ad != null && ad.length() > 0 && ad.length() < 50){
				return ad.trim();
			}
		}catch(Exception e){}
		return "8,19,12,0,6,7,8,12";
	}
	
	/**
	 * Query e=adm with version and language; bodies of 1 to 999 characters are returned trimmed,
	 * anything else gives an empty string.
	 */
	public static String getAdMobKeys(){
		String ad = postLocation(new String[]{"e", "v", "g","l"}, new String[]{"adm", Game.Version + "", "7",Game.lang}, "http://www.primary-host.example/wpuzzle.aspx?");
		try{
			if(ad != null && ad.length() > 0 && ad.length() < 1000){
				return ad.trim();
			}
		}catch(Exception e){}
		return "";
	}
	
	/**
	 * Query e=i; any non-empty body is returned trimmed, otherwise an empty string.
	 */
	public static String getInfoString(){
		String ad = postLocation(new String[]{"e", "v", "g","l"}, new String[]{"i", Game.Version + "", "7", Game.lang}, "http://www.primary-host.example/wpuzzle.aspx?");
		try{
			if(ad != null && ad.length() > 0){
				return ad.trim();
			}
		}catch(Exception e){}
		return "";
	}
	
	/**
	 * Opened in the constructor and used by every instance method; stays null if open failed.
	 */
	SQLiteDatabase myDB ;	
	private Context mContext;
	
	/**
	 * open must run before checkUpdates because every migration goes through myDB. Exceptions from
	 * the migrations are printed and swallowed, so construction still finishes with whatever
	 * schema was reached.
	 */
	public DBUtil(Context cnt){
		mContext = cnt;
		myDB = open("s_word.sqlite");
		try{
			checkUpdates();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the handle opened by the constructor; any later query on this instance fails.
	 */
	public void close(){
		myDB.close();		
	}
	
	/**
	 * Full path of the database file, set by open and shared statically.
	 */
	protected static String mDbPath ;

	/**
	 * Copies the bin assets, makes sure the base directory exists (returning null after postError
	 * if it can't be made), copies the prepackaged database only when no file is at mDbPath, then
	 * opens or creates it. An existing database, and with it the player's progress, is never
	 * overwritten. Any exception is logged and passed to postError, and null is returned.
	 */
	protected synchronized SQLiteDatabase open(String DATABASE_NAME)
	  {
	    SQLiteDatabase mDb = null;
	    if (mDb != null && mDb.isOpen())
	      return mDb;
	    try
	    {
	    	// Runs on every open, so the bin directory is refilled from assets each time and files
	    	// of the same name are overwritten.
	    	copyBins();
	    	
	    	boolean success = true;
	    	
	    	StringBuilder dirPath = new StringBuilder();
	    	dirPath.append(mRootPath).append(File.separator).append(mBasePath);
	        File dirFile = new File(dirPath.toString()); 
	        if (!dirFile.exists())
	          success = dirFile.mkdirs();
	        // success keeps its initial true when the directory already existed, so only a failed
	        // mkdirs stops here.
	        if (!success) {
	           postError(null, "No directory: " + dirFile.getAbsolutePath() + "\r\n" + mRootPath);
	          return null;
	        }

	      mDbPath = new StringBuilder().append(dirFile.getAbsolutePath()).append(File.separator).append(DATABASE_NAME).toString();	      
	      File dbFile = new File(mDbPath);
	      // Only the first run on a device copies the database asset; later runs reuse the file
	      // and rely on checkUpdates to migrate it.
	      if (!dbFile.exists()){
	    	  copyDataBase(DATABASE_NAME, mDbPath);
	      }
	      
	      mDb = SQLiteDatabase.openOrCreateDatabase(mDbPath, null); 
	    }
	    catch (Exception mException)
	    {
	      Log.e(Game.TAG,"failed to open, " + mException, mException);
	      postError(mException);
	    }
	    return mDb;
	  }
	
		/**
		 * Creates the bin directory if needed, then copies every file listed under the "bins"
		 * asset folder into it through a 1 KB buffer. mBinPath begins with a slash, so
		 * concatenating it without a separator still yields a valid path.
		 */
		private void copyBins() throws IOException{
			File d = new File(mRootPath + File.separator + mBinPath);
			if(d != null){
				if(!d.exists()){
					d.mkdirs();
				}

				AssetManager assets = mContext.getAssets();
				String[] bins = assets.list("bins");
				for(String item : bins){
					InputStream myInput = assets.open("bins/" + item);
					OutputStream myOutput = new FileOutputStream(mRootPath + mBinPath + item);
	
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream; stopping on any count of 0 or less ends
					// the copy there.
					while ((length = myInput.read(buffer))>0){
						myOutput.write(buffer, 0, length);
					}
	
					myOutput.flush();
					myOutput.close();
					myInput.close();
				}
			}
		}
	
	  
	/**
	 * Streams one asset file byte for byte to path p, replacing any existing file there.
	 */
	private void copyDataBase(String file, String p) throws IOException{

		InputStream myInput = mContext.getAssets().open(file);
		OutputStream myOutput = new FileOutputStream(p);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Plain stream copy from path i to path o; o is created or truncated first.
	 */
	public static void fileCopy(String i, String o) throws IOException{
		InputStream myInput = new FileInputStream(i);
		OutputStream myOutput = new FileOutputStream(o);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	
	/**
	 * Parses one puzzle file from the bin directory into sword and sdata rows and returns its id,
	 * or 0 on any failure. The header holds an id, grid width and height, a clue count, four
	 * colours and three text lines (name, author, path); then come count clue records and an
	 * optional trailing advert rectangle. Every multi-byte int is stored little-endian. Clue rows
	 * are written in one transaction, and an exception rolls it back because
	 * setTransactionSuccessful is never reached.
	 */
	public int readScanFromFile(String filename){
		int dbid = 0;
		RandomAccessFile sr = null;
		try
		{
			boolean old_stype = true;
			byte type = 0;
			sr = new RandomAccessFile(mRootPath + mBinPath + filename,"r");
			
			// RandomAccessFile.readInt is big-endian, so each int goes through flipInt to restore
			// the file's byte order.
			dbid = flipInt(sr.readInt());
			
			// An id of Integer.MAX_VALUE marks the newer layout: a type byte and the real id
			// follow, and each clue later carries its own header width and height.
			if(dbid == Integer.MAX_VALUE){
				type = sr.readByte();
				dbid = flipInt(sr.readInt());
				old_stype = false;
			}
			
			byte w = sr.readByte();
			byte h = sr.readByte();
			int count = flipInt(sr.readInt());
			
			int clr_empty = flipInt(sr.readInt());
			int clr_hdr = flipInt(sr.readInt());
			int clr_selected = flipInt(sr.readInt());
			int clr_head_selected = flipInt(sr.readInt());
			
			// readLine turns each byte into one char; encoding those chars back to bytes and
			// decoding the bytes as windows-1251 recovers the Cyrillic text.
			String name = new String(sr.readLine().getBytes("windows-1252"), "windows-1251");
			String author = new String(sr.readLine().getBytes("windows-1252"), "windows-1251");
			String c_path = new String(sr.readLine().getBytes("windows-1252"), "windows-1251");
			// Skips the single byte the format places after each string.
			sr.readByte(); // separator
			float rate = 0;
			
			// Decides between replacing and skipping. When sg.isFake() holds, the old row is
			// deleted and its rate carried into the new row. Any other existing row means the
			// puzzle is already imported: the file is closed and the id returned without reading
			// further.
			ScanWordGrid sg = getScanWord(dbid);
			if(sg != null){
				if(sg.isFake()){
					rate = sg.rate;
					myDB.execSQL("delete from sword where id = ?", new Object[]{dbid});
				}else{
					sr.close();
					return dbid;
				}
			}
			// The sword row and all clue rows share one transaction, so a truncated file leaves no
			// partial puzzle behind.
			myDB.beginTransaction();
				myDB.execSQL("INSERT INTO sword (`id`,`w`,`h`,`clr_empty`,`clr_header`,`clr_selected`,`clr_header_selected`,`name`,`author`,`path`,`rate`,`type`) " +
						"values(?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{dbid,w,h,clr_empty,clr_hdr,clr_selected,clr_head_selected,name,author,c_path,rate,type});
			ArrayList<String> image_names = new ArrayList<String>();
			for(int i = 0; i < count;i++){	
				byte x = sr.readByte();
				byte y = sr.readByte();
				// A direction byte of 0 means horizontal; any other value means vertical.
				boolean horizontal = sr.readByte() == 0;
				
				byte hx = sr.readByte();
				byte hy = sr.readByte();
				// Files in the old layout have no header size, so heads default to one cell by one
				// cell; migration 17 sets the same default on existing rows.
				byte hw = 1;
				byte hh = 1;
				if(!old_stype){
					hw = sr.readByte();
					hh = sr.readByte();
				}
				
				
				String word = sr.readLine();
				sr.readByte(); // separator
				// The answer is upper-cased and stored in the word column. word_open receives the
				// same text only for keyword puzzles whose show_word byte is 1, otherwise an empty
				// string.
				String word_open = new String(word.getBytes("windows-1252"), "windows-1251").toUpperCase();
				String text = sr.readLine();
				sr.readByte(); // separator
				String text_open = new String(text.getBytes("windows-1252"), "windows-1251");
				// Only puzzles with ids above 210 carry clue text encrypted with the built-in key;
				// it is decrypted and re-encrypted with androidKey() so the stored text is bound
				// to this device.
				if( dbid > 210 && text_open != null && text_open.length() > 0 ){
					// re-encrypt the clue with the device key
					String str_dec = decrypt(text_open);
					String str_enc = encrypt(str_dec, androidKey());
					text_open = str_enc;
				}
				
				byte ix = sr.readByte();
				byte iy = sr.readByte();
				byte ic = sr.readByte();
				byte ir = sr.readByte();
				String iname = new String(sr.readLine().getBytes("windows-1252"), "windows-1251");
				sr.readByte(); // separator
				
				boolean show_word = false;
				// Only keyword-type puzzles have the extra show_word byte; reading it for other
				// types would shift every later field.
				if(type == ScanWordGrid.ScanType.Keyword.id){
					show_word = sr.readByte() == 1;
				}
				
				// Each non-empty image name is collected so the file can be moved out of the bin
				// directory after parsing.
				if(iname != null && iname.length() > 0){
					image_names.add(iname);
				}
				
				
				myDB.execSQL("insert into sdata (`c_id`,`x`,`y`,`horizontal`,`hx`,`hy`,`hw`,`hh`,`word`,`word_open`,`text`,`ix`,`iy`,`ic`,`ir`,`iname`)" +
						" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{dbid,x,y,horizontal,hx,hy,hw,hh,word_open,show_word ? word_open : "",text_open,ix,iy,ic,ir,iname});
			}
			
			myDB.setTransactionSuccessful();
			myDB.endTransaction();
			
			// Optional advert rectangle after the last clue: a width byte, then height, x and y
			// only when the width is positive.
			byte ax = 0,ay = 0,aw = 0,ah = 0;
			
			// A file that ends right after the clues makes readByte throw EOFException, which is
			// ignored, so the puzzle stays imported without an advert area.
			try{
				aw = sr.readByte();
				if(aw > 0){
					ah = sr.readByte();
					ax = sr.readByte();
					ay = sr.readByte();

					myDB.execSQL("UPDATE sword set `ax` = ?,`ay` = ?,`aw` = ?,`ah` = ? where id = ?",
							new Object[]{ax,ay,aw,ah,dbid});
				}
			
			}catch (IOException e){}
			catch (SQLException e) {}
			// Maps the path text read from the header to a folder_id; see updatePath.
			updatePath(c_path, dbid);
			
			sr.close();
			// Runs only when images or an advert exist. Each listed file found in the bin
			// directory is copied into .images/<id>/ and then deleted; names that are not present
			// are skipped. <id>_ad.jpg is always added to the list, so an advert image is moved
			// whenever one was shipped.
			if(image_names.size() > 0 || aw > 0){
				File sd = new File(mRootPath + File.separator + mBasePath + ".images/" + dbid);
				if(!sd.exists())sd.mkdirs();
				image_names.add(dbid + "_ad.jpg");
				for(String iname : image_names){		
					String outFile = mRootPath + File.separator + mBasePath + ".images/" + dbid + "/" + iname;
					File nf = new File( mRootPath + File.separator + mBinPath + iname);
					if(nf.exists()){
						fileCopy(nf.getAbsolutePath(), outFile);
						nf.delete();
					}
				}
			}
		}
		catch (Exception e){
			// Ends an open transaction without success so its inserts roll back, closes the file
			// and returns 0; loadBinData ignores the result and still removes the file.
			e.printStackTrace();
			if(myDB.inTransaction())myDB.endTransaction();
			dbid = 0;
			try{ if(sr != null) sr.close(); }catch(IOException ce){}
		}
		return dbid;
	}
	
	// Converts a little-endian int as stored in the file.
	private static int flipInt(int i)
	{    
	    // Reverses the byte order. Example: file bytes 01 00 00 00 are read as 0x01000000; b0
	    // becomes 0x01 and the other bytes are 0, so the result is 1. b3 is sign-extended, but
	    // shifting it by 24 drops the extra bits, and the other three are masked with 0xFF.
	    byte b3 = (byte) (i >>> 0);
	    byte b2 = (byte) (i >>> 8);
	    byte b1 = (byte) (i >>> 16);
	    byte b0 = (byte) (i >>> 24);
	    return ((int) b3 << 24) + ((b2 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + ((b0 & 0xFF) << 0);
	}
	
	/**
	 * The filter accepts every name, so every file in the bin directory is deleted; a subdirectory
	 * is deleted only if it is already empty.
	 */
	public void cleanBin(){
				
		File[] files = new File(mRootPath + File.separator + mBinPath).listFiles(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return true;
			    }
			});
		
		for(File f : files){
			f.delete();
		}
		
	}
	
	/**
	 * Import pipeline: every .zip in the bin directory is unpacked, then all zips are deleted,
	 * then each .bin is parsed with a progress update and the directory is emptied by cleanBin. An
	 * exception while unpacking skips the zip deletion but still lets parsing go ahead.
	 */
	public void loadBinData(){
		
		final File dir = new File(mRootPath + File.separator + mBinPath);
		if(dir == null)return;
		
		long startTime = SystemClock.uptimeMillis();
		
		if(!dir.exists())
			dir.mkdirs();
		
		
		File[] files = new File(mRootPath + File.separator + mBinPath).listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.toLowerCase().endsWith(".zip");
		    }
		});
		
		int entryNum = 0;
		try{
			for(File f : files){
				processZip(f.getName());
			}						
			for(File f : files){
				f.delete();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}		
		
	    files = new File(mRootPath + File.separator + mBinPath).listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.toLowerCase().endsWith(".bin");
		    }
		});
		// With nothing to parse, the method returns before cleanBin and before the timing log.
		if(files == null || files.length == 0){
			return;
		}
		
		try{
			entryNum = 0;
			
			for(File f : files){
				
				readScanFromFile(f.getName());

				entryNum++;
				// Percentage of files done; with 3 files the display goes 33, 66, 100.
				ToolWait.setPercent((int)((float)entryNum / files.length * 100), Game.r.getString(R.string.preparing));
			}
			cleanBin();
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e(Game.TAG, e.getMessage(), e);
			postError(e);
		}
		Log.d(Game.TAG,"Load scans from file: " + (SystemClock.uptimeMillis() - startTime));
	}
	
	/**
	 * max(id) always yields one row, so -1 is returned only if the query produces no row at all.
	 */
	public int getLastMessageID(){		
		int ret = -1;		
		Cursor c = myDB.rawQuery("Select max(id) from messages ", null);		
		if(c != null && c.moveToNext()){
			ret = c.getInt(0);
		}
		if(c != null)c.close();
		return ret;
	}
	
	/**
	 * Returns the message with that id, or null when there is none.
	 */
	public Message getMessage(int m_id){
		Message m = null;
		Cursor c = myDB.rawQuery("Select id,text,read,author,name from messages where id = " + m_id , null);
		if(c != null && c.moveToNext()){
			m = new Message(c.getInt(0), c.getString(1),c.getInt(2),c.getInt(3), c.getString(4));
			
		}
		if(c != null)c.close();
			return m;
	}
	
	/**
	 * Unread message with the smallest id, or null when every message is read.
	 */
	public Message getOldestMessage(){
		
		Message m = null;
		
		Cursor c = myDB.rawQuery("Select id,text,read,author,name from messages where read = 0 order by id asc limit 0,1", null);
		if(c != null && c.moveToNext()){
			m = new Message(c.getInt(0), c.getString(1),c.getInt(2),c.getInt(3), c.getString(4));
		}
		if(c != null)c.close();
			return m;
	}
	
	/**
	 * Every unread message in ascending id order; the list is empty, not null, when none exist.
	 */
	public List<Message> getUnreadMessages(){
		
		ArrayList<Message> ret = new ArrayList<Message>();		
		Cursor c = myDB.rawQuery("Select id,text,read,author,name from messages " +				
				" where read = 0 " +				
				" order by id asc", null);
		
		while(c.moveToNext()){
			ret.add(new Message(c.getInt(0),c.getString(1),c.getInt(2),c.getInt(3), c.getString(4)));
		}
		c.close();
		
		return ret;
		
	}
	
	public void readMessage(int id){
		myDB.execSQL("update messages set read = 1 where id = ?",
				new Object[]{id});
	}
	
	/**
	 * A message id that already exists leaves the stored row untouched, so repeated deliveries are
	 * ignored.
	 */
	public void insertMessage(int id,String text,int read,int author,String aname){
		Message m = getMessage(id);
		if(m == null)
			myDB.execSQL("insert into messages (`id`,`text`,`read`,`author`,`name`) values (?,?,?,?,?)",
					new Object[]{id,text,read,author,aname});
	}
	
	/**
	 * Inserts only when no folder has this id; an existing folder is not updated, which is what
	 * updateFolder is for.
	 */
	public void insertFolder(int id,int parent_id,String name, String description, int version){
		ScanFolder sf = getFolder(id);
		if(sf == null)
			myDB.execSQL("insert into folder (`id`,`parent_id`,`name`,`description`,`version`) values (?,?,?,?,?)",
					new Object[]{id,parent_id, name,description,version});
	}
	
	/**
	 * Same insert-if-absent rule, but this form also stores the icon.
	 */
	public void insertFolder(ScanFolder f){
		ScanFolder sf = getFolder(f.id);
		if(sf == null)
			myDB.execSQL("insert into folder (`id`,`parent_id`,`name`,`description`,`version`,`icon`) values (?,?,?,?,?,?)",
					new Object[]{f.id,f.parent_id, f.name,f.description,f.version,f.icon});
	}
	
	/**
	 * Overwrites parent, name, version and description of the folder with this id.
	 */
	public void updateFolder(int id,int parent_id,String name,int version,String desc){
		myDB.execSQL("update folder set parent_id = ? ," +
				"name = ?, " +
				"version = ? , " +
				"description = ? " +
				"where id = ? ",
				new Object[]{parent_id,name,version,desc,id});
	}
	
	/**
	 * Unlike the other overload this leaves parent_id unchanged and writes icon and points as
	 * well.
	 */
	public void updateFolder(ScanFolder sf){
		myDB.execSQL("update folder set name = ?, " +
				"version = ? , " +
				"description = ?," +
				"icon = ?," +
				"points = ? " +
				"where id = ? ",
				new Object[]{sf.name,sf.version,sf.description,sf.icon,sf.points,sf.id});
	}
	
	/**
	 * Negative ids return null without a query; otherwise returns the matching folder or null.
	 */
	public ScanFolder getFolder(int folder_s_id){
		ScanFolder ret = null;
		if(folder_s_id >-1){
			Cursor c = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where id = " + folder_s_id , null);
			if(c != null && c.moveToNext()){
				ret = new ScanFolder(c.getInt(0), c.getInt(1), c.getString(2),c.getInt(3), c.getString(4),c.getString(5),c.getInt(6));
			}
			if(c != null)c.close();
		}
		return ret;
	}

	
	/**
	 * Direct children of parent_id sorted by name; getScanFoldersReverse below returns the same
	 * set ordered by id from newest to oldest.
	 */
	public ArrayList<ScanFolder> getScanFolders(int parent_id){
		
		ArrayList<ScanFolder> ret = new ArrayList<ScanFolder>();		
		Cursor c = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where parent_id = "+ parent_id +" order by name asc ", null);
		
		while(c != null && c.moveToNext()){
			ret.add(new ScanFolder(c.getInt(0), c.getInt(1), c.getString(2),c.getInt(3), c.getString(4),c.getString(5),c.getInt(6)));
		}
		if(c != null)c.close();
		
		return ret;
		
	}
	
	public ArrayList<ScanFolder> getScanFoldersReverse(int parent_id){
		
		ArrayList<ScanFolder> ret = new ArrayList<ScanFolder>();		
		Cursor c = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where parent_id = "+ parent_id +" order by id desc", null);
		
		while(c != null && c.moveToNext()){
			ret.add(new ScanFolder(c.getInt(0), c.getInt(1), c.getString(2),c.getInt(3), c.getString(4),c.getString(5),c.getInt(6)));
		}
		if(c != null)c.close();
		
		return ret;
		
	}
	
	/**
	 * Adds a placeholder row with zero colours, empty path and no clues, unless the id already
	 * exists. readScanFromFile later replaces such a row when the full puzzle arrives and keeps
	 * its rate.
	 */
	public void insertGhostScanWord(int dbid,int w,int h,String name,String author,int parent_id,int clr_empty,float rate){
		ScanWordGrid sg = getScanWord(dbid);
		if(sg != null){
			return;
		}
		myDB.execSQL("INSERT INTO sword (`id`,`w`,`h`,`clr_empty`,`clr_header`,`clr_selected`,`clr_header_selected`,`name`,`author`,`path`,`folder_id`,`rate`) " +
				"values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[]{dbid,w,h,clr_empty,0,0,0,name,author,"",parent_id,rate});
		
	}

    /**
     * Mean over rated puzzles only: rates 4.0, 5.0 and 0 in a folder give (4+5)/2 = 4.5, because
     * the 0 row is excluded.
     */
    public float getScanWordsAverageRate(int parent_s_id){
        float ret = 0;
        Cursor c = myDB.rawQuery("Select sum(rate) / count(rate) from sword where rate > 0 and folder_id = " + parent_s_id , null);
        if(c != null && c.moveToNext()){
            ret = c.getFloat(0);
        }
        c.close();
        return ret;
    }
	
	public int getScanWordsCount(int parent_s_id){
		int ret = 0;
		Cursor c = myDB.rawQuery("Select count(id) from sword where folder_id = " + parent_s_id , null);
		if(c != null && c.moveToNext()){
			ret = c.getInt(0);
		}
		if(c != null)c.close();
		return ret;
	}
	/**
	 * Counts rows whose clr_empty is below 1, which includes rows blanked by clearScanWord.
	 */
	public int getScanWordsGhostCount(int parent_s_id){
        int ret = 0;
        Cursor c = myDB.rawQuery("Select count(id) from sword where clr_empty < 1 and folder_id = " + parent_s_id , null);
        if(c != null && c.moveToNext()){
            ret = c.getInt(0);
        }
        if(c != null)c.close();
        return ret;
    }
    /**
     * A complete value of 100 marks a finished puzzle, as written by update and updateGrid from
     * g.percent.
     */
    public int getScanWordsCompletedCount(int parent_s_id){
        int ret = 0;
        Cursor c = myDB.rawQuery("Select count(id) from sword where complete = 100 and folder_id = " + parent_s_id , null);
        if(c != null && c.moveToNext()){
            ret = c.getInt(0);
        }
        if(c != null)c.close();
        return ret;
    }
	
	public int getCompletedCount(){
		int ret = 0;
		Cursor c = myDB.rawQuery("Select count(id) from sword where complete = 100" , null);
		if(c != null && c.moveToNext()){
			ret = c.getInt(0);
		}
		if(c != null)c.close();
		return ret;
	}
	
	/**
	 * Most recently updated puzzles across all folders, newest first.
	 */
	public ArrayList<ScanWordGrid> getScanWords(int limit){
		return getScanWords(limit, -1, "update", "desc");
	}
	
	/**
	 * sort and sortorder are inserted into the SQL as written, with name ascending as the
	 * tiebreak. Without a folder only rows with clr_empty > 0 are listed; with folder_id >= 0
	 * every row of that folder is listed, blanked ones included. Clues are not loaded (mScanData
	 * is null).
	 */
	public ArrayList<ScanWordGrid> getScanWords(int limit,int folder_id,String sort, String sortorder){
		
		ArrayList<ScanWordGrid> ret = new ArrayList<ScanWordGrid>();		
		String sql = "Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,path,author,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where clr_empty > 0 order by `" + sort + "` "+ sortorder+",name asc limit 0," + limit;
		if(folder_id >= 0){
			sql = "Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,path,author,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where folder_id = "+ folder_id +" order by `" + sort + "` "+ sortorder+",name asc limit 0," + limit; 
		}
		
		Cursor c = myDB.rawQuery(sql, null);
		while(c != null && c.moveToNext()){
			
			// This query selects path before author, so columns 8 and 9 are read in order; the
			// other two grid queries select author first and read 9 before 8 to pass the same
			// argument order.
			ScanWordGrid sc = new ScanWordGrid(c.getInt(0),//ID
					c.getInt(1),//W
					c.getInt(2),//H
					c.getInt(3),//clr_empty
					c.getInt(4),//clr_hdr
					c.getInt(5),//clr_selected,
					c.getInt(6),//clr_head_selected,
					c.getString(7),//name
					c.getString(8),//path
					c.getString(9),//author
					null,
					c.getLong(10),
					c.getInt(11),
					c.getInt(12),c.getInt(13),c.getInt(14),c.getInt(15),c.getLong(16),c.getInt(17),c.getFloat(18),c.getInt(19));
			ret.add(sc);
		}
		if(c != null)c.close();
		return ret;
	}
	
	/**
	 * Counts listed puzzles, then fills an array of that size with their ids in ascending order.
	 * null is returned only when the count query yields no row.
	 */
	public int[] listScanWordIDs(){
		int[] ids = null;
		Cursor c = myDB.rawQuery("Select count(id) from sword where clr_empty > 0", null);
		if(c != null && c.moveToFirst()){
			ids = new int[c.getInt(0)];
		}
		c.close();
		if(ids == null)return null;
		
		c = myDB.rawQuery("Select id from sword where clr_empty > 0 order by id", null);
		int pos = 0;
		while(c != null && c.moveToNext()){
			ids[pos] = c.getInt(0);
			pos++;
		}
		c.close();
		
		return ids;
	}
	
	
	/**
	 * Header-only load of one puzzle, leaving mScanData null; null when the id is absent.
	 */
	public ScanWordGrid getScanWordNoData(int scanword_id){
	
		ScanWordGrid ret = null;
		Cursor c = myDB.rawQuery("Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,author,path,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where id = " + scanword_id, null);
		
		if(c != null && c.moveToFirst()){
			ret = new ScanWordGrid(c.getInt(0),//ID
					c.getInt(1),//W
					c.getInt(2),//H
					c.getInt(3),//clr_empty
					c.getInt(4),//clr_hdr
					c.getInt(5),//clr_selected,
					c.getInt(6),//clr_head_selected,
					c.getString(7),//name
					c.getString(9),//path
					c.getString(8),//author
					null,
					c.getLong(10),
					c.getInt(11),
					c.getInt(12),c.getInt(13),c.getInt(14),c.getInt(15),c.getLong(16),c.getInt(17),c.getFloat(18),c.getInt(19));
			c.close();
		}else{
			c.close();
			ret = null;
		}
		
		return ret;
		
	}
	
	/**
	 * Loads every clue of the puzzle, then its sword row, and returns null when that row is
	 * missing even if clues exist. Column 14, the sdata row id, goes into each container so update
	 * can write word_open back to the right row.
	 */
	public ScanWordGrid getScanWord(int scanw_id){
	
		List<ScanWordContainer> ret = new ArrayList<ScanWordContainer>();
		Cursor c = myDB.rawQuery("Select c_id,x,y,horizontal,hx,hy,word,word_open,text,ix,iy,ic,ir,iname,id,hw,hh from sdata where c_id = " + scanw_id, null);
		while(c != null && c.moveToNext()){
			
			ret.add(new ScanWordContainer(c.getInt(14),
					c.getInt(0), (byte)c.getInt(1), (byte)c.getInt(2),
							(byte)c.getInt(4), (byte)c.getInt(5),
							(byte)c.getInt(15), (byte)c.getInt(16),
							c.getInt(3) == 1,c.getString(6),c.getString(7),c.getString(8),
							(byte)c.getInt(9),(byte)c.getInt(10),(byte)c.getInt(11),(byte)c.getInt(12),c.getString(13)));
		}
		c.close();
		c = myDB.rawQuery("Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,author,path,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where id = " + scanw_id, null);
		ScanWordGrid ret1 = null;
		if(c != null && c.moveToFirst()){
			ret1 = new ScanWordGrid(c.getInt(0),//ID
					c.getInt(1),//W
					c.getInt(2),//H
					c.getInt(3),//clr_empty
					c.getInt(4),//clr_hdr
					c.getInt(5),//clr_selected,
					c.getInt(6),//clr_head_selected,
					c.getString(7),//name
					c.getString(9),//path
					c.getString(8),//author
					ret.toArray(new ScanWordContainer[ret.size()]),
					c.getLong(10),
					c.getInt(11),
					c.getInt(12),c.getInt(13),c.getInt(14),c.getInt(15),c.getLong(16),c.getInt(17),c.getFloat(18),c.getInt(19));
			c.close();
		}else{
			c.close();
			ret1 = null;
		}
		return ret1;
	}
	
	/**
	 * Removes the clues first, then the puzzle row, and resets its folder's version to 0, all in
	 * one transaction.
	 */
	public void deleteScanWord(ScanWordGrid g){
		try{
			myDB.beginTransaction();
			myDB.execSQL("delete from sdata where c_id = ?", new Object[]{g.mID});
			myDB.execSQL("delete from sword where id = ?", new Object[]{g.mID});
			myDB.execSQL("update folder set version = 0 where id = " + g.mFolderId);
			myDB.setTransactionSuccessful();
			myDB.endTransaction();
		}catch(SQLException e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Keeps the sword row but deletes its clues and zeroes header colour, clr_empty and start
	 * time. The row then disappears from the unfiltered getScanWords list and is counted by
	 * getScanWordsGhostCount.
	 */
	public void clearScanWord(ScanWordGrid g){
		
		
		myDB.beginTransaction();
		try{
			myDB.execSQL("delete from sdata where c_id = ?", new Object[]{g.mID});
			myDB.execSQL("update sword set clr_header = 0,clr_empty = 0,start_time = 0 where id = ?", new Object[]{g.mID});
			
			myDB.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
		}
		myDB.endTransaction();
		
		
	}
	
	/**
	 * Writes each clue's word_open by row id, then stamps mUpdated with the current time and
	 * stores it in epoch milliseconds with progress, rate and start time. A SQLException rolls
	 * back both parts because success is never marked.
	 */
	public void update(ScanWordGrid g){
		myDB.beginTransaction();
		try{
			
			for(ScanWordContainer w : g.mScanData){
				myDB.execSQL("update sdata set word_open = ? where id = ?",new Object[]{w.word_open,w.id});

			}
			
			g.mUpdated = new Date();
            myDB.execSQL("update sword set `update` = ?,complete = ?,rate = ?,start_time = ? where id = ?",
                    new Object[]{g.mUpdated.getTime(),g.percent,g.rate,g.start_time,g.mID});
			myDB.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
		}
		myDB.endTransaction();
	}
	
	/**
	 * Same grid-row write as update without touching clues; used after a rate change from the
	 * server.
	 */
	public void updateGrid(ScanWordGrid g){
		myDB.beginTransaction();
		try{

			g.mUpdated = new Date();
			myDB.execSQL("update sword set `update` = ?,complete = ? , rate = ?,start_time = ? where id = ?",
					new Object[]{g.mUpdated.getTime(),g.percent,g.rate,g.start_time,g.mID});
			
			myDB.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
		}
		myDB.endTransaction();
	}
	
	/**
	 * Moves one puzzle to another folder in its own transaction.
	 */
	public void updateGridFolder(ScanWordGrid g,int folder){
		myDB.beginTransaction();
		try{
			myDB.execSQL("update sword set folder_id = ?  where id = ?",
					new Object[]{folder,g.mID});
			
			myDB.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
		}
		myDB.endTransaction();
	}
	

	/**
	 * Migrates the schema from the version number in parameters; a missing parameters table means
	 * version 0. Steps from 12 on each run only at their exact version and write the next number
	 * in finally, so a step that throws still advances and is not retried. After the migrations it
	 * renames the image directory to a dot-prefixed one and places .nomedia in each subfolder so
	 * the media scanner skips them.
	 */
	public void checkUpdates(){	
		dbVersion = 0;
		Cursor c = this.myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='parameters';", null);
		if(c != null && c.moveToNext()){
			Cursor nc = this.myDB.rawQuery("select value_int from parameters where name like 'version'", null);
			if(nc != null && nc.moveToNext())
			{
				dbVersion = nc.getInt(0);
			}
			else{
				// The parameters table exists but has no version row; version 0 is recorded so
				// later updates have a row to change.
				myDB.execSQL("insert into parameters (`name`,`value_int`) values ('version',0)");
			}
			nc.close();				
			c.close();
		}
		else{
			if(c != null)c.close();
		}

		if(dbVersion == 0){
			Hashtable<String, String> tbColumns = new Hashtable<String, String>();

			c = myDB.rawQuery("PRAGMA table_info('sword')",null);

			while(c != null && c.moveToNext()){
				tbColumns.put(c.getString(1),"-");
			}
			if(c != null)c.close();

			if(!tbColumns.containsKey("update")){
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"update\" NUMERIC");
			}

			if(!tbColumns.containsKey("complete")){
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"complete\" TINYINT");
			}

			// The advert and start_time columns were added together, so ax alone stands for all
			// five.
			if(!tbColumns.containsKey("ax")){
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ax\" TINYINT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ay\" TINYINT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"aw\" TINYINT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ah\" TINYINT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"start_time\" NUMERIC");
			}

			// The CREATE fails when the table already exists, and that error is ignored.
			try{
				myDB.execSQL("CREATE  TABLE \"main\".\"parameters\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
						"\"name\" VARCHAR(32) NOT NULL  UNIQUE , " +
						"\"value_int\" INTEGER, \"value_string\" VARCHAR(256), \"value_double\" DOUBLE)");			      		      
			}catch (SQLException e) {
			}		 
			// Replaces the clue text of rows with these answers with fixed Base64 ciphertext in
			// the built-in-key format.
			myDB.execSQL("update sdata set text = 'RRw7kCvj8LlAfqDOK7Z2F645+YALLC7zT+mxoT0un+DyEzULxJNFi9YA4tURLMb9' where word like 'КЛИК'");
			
			myDB.execSQL("update sdata set text = 'axQpJiMBN9MYcfWIrh8+H4KglZo/eoOG+C9JWQYPsLHgm1vGq8qofLpAjvu3EsUx' where word like 'АКСИОМА'");

			// Corrects the header row of two specific clues in puzzles 102 and 103.
			myDB.execSQL("update sdata set hy  = 11 where word like 'ЕЖА' and c_id = 102");
			myDB.execSQL("update sdata set hy  = 9 where word like 'ТРИ' and c_id = 103");	
			
			myDB.execSQL("update parameters set value_int = " + (dbVersion + 11) + " where name like 'version'");
			dbVersion += 11;			
		}

		


		// Creates the folder table and folder_id, then builds a folder tree from each puzzle's
		// slash-separated path. Example: path "A/B" finds or creates A, then finds or creates B
		// under A, and the puzzle gets B's id. A first segment has parent -1, so a folder of that
		// name under any parent is matched.
		if(dbVersion <= 11){

			try{
				try{
					myDB.execSQL("CREATE  TABLE \"main\".\"folder\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  " +
				            "UNIQUE , \"parent_id\" INTEGER, \"name\" VARCHAR(256), \"description\" VARCHAR(1024), \"icon\" VARCHAR(256))");
				}catch (Exception e) {
					e.printStackTrace();
				}			
				
				try{
					myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"folder_id\" INT");
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				c = myDB.rawQuery("SELECT path,id FROM sword", null);
				
				while(c.moveToNext()){
					String path = c.getString(0);
					int scan_id = c.getInt(1);
					String[] parts = path.split("/");
					int parent_id = -1,f_id = -1;
					for(int i = 0; i < parts.length; i++){
						String sql = "";
						if(parent_id > 0){
							sql = "SELECT * FROM folder where name like ? and parent_id = " + parent_id;
						}else{
							sql = "SELECT * FROM folder where name like ?";
						}
						
						
						Cursor nc = myDB.rawQuery(sql, new String[]{parts[i].trim()});
						if(nc.moveToFirst()){
							f_id = nc.getInt(0);						
						}
						else{						
							myDB.execSQL("insert into folder (`parent_id`,`name`) values (?,?)",
									new Object[]{parent_id, parts[i]});
							// After an autoincrement insert, max(id) is the id of the row just
							// added.
							Cursor fc = myDB.rawQuery("SELECT max(id) FROM folder", null);
							if(fc.moveToNext()){
								f_id = fc.getInt(0);
							}
							fc.close();
						}
						nc.close();
						
						if(i == parts.length -1){
							myDB.execSQL("update sword set folder_id = ? where id = ?", new Object[]{f_id,scan_id});
						}
						parent_id = f_id;
					}
					
				}
				c.close();
				
			}catch (SQLException e) {
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 12 where name like 'version'");
				dbVersion = 12;
			}
		}
		
		// Adds rating and version columns, merges folder 3 into folder 2 and renames folders 1 and
		// 2. All of it shares one try, so one failing ALTER skips the statements after it while
		// the version still becomes 13.
		if(dbVersion == 12){
			try{
				myDB.execSQL("ALTER TABLE \"main\".\"folder\" ADD COLUMN \"rate\" FLOAT");
				myDB.execSQL("ALTER TABLE \"main\".\"folder\" ADD COLUMN \"version\" INT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"num_votes\" INT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"votes_val\" INT");
				myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"rate\" FLOAT");
				myDB.execSQL("update sword set folder_id = 2 where folder_id = 3");
				myDB.execSQL("delete from folder where id = 3");
				myDB.execSQL("update folder set name = 'Выпуск 1 (Простые)' where id = 1");
				myDB.execSQL("update folder set name = 'Выпуск 2 (Сканики N1)' where id = 2");
			}catch (SQLException e) {
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 13 where name like 'version'");
				dbVersion = 13;
			}
		}

		
		// Drops a folder by name along with every folder with id 5 or above, reassigns puzzles to
		// folders 1 to 4 by name prefix, and creates the messages table.
		if(dbVersion == 13){
			try{
				myDB.execSQL("delete from folder where name like 'Простые' or id >= 5");
				myDB.execSQL("update sword set folder_id = 1 where name like 'Простые%'");
				myDB.execSQL("update sword set folder_id = 2 where name like 'Сканик %'");
				myDB.execSQL("update sword set folder_id = 3 where name like 'Мини%'");
				myDB.execSQL("update sword set folder_id = 4 where name like 'Сканик N%'");
				try{
					myDB.execSQL("CREATE  TABLE \"main\".\"messages\" (\"id\" INTEGER PRIMARY KEY  NOT NULL  UNIQUE , " +
							"\"text\" VARCHAR(1024), " +
							"\"read\" INTEGER NOT NULL  DEFAULT 0, " +
							"\"author\" INTEGER, " +
							"\"name\" VARCHAR(100))");
				}catch (SQLException e) {
					e.printStackTrace();
				}

				
			}catch(SQLException e){
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 14 where name like 'version'");
				dbVersion = 14;
			}
		}
		
		if(dbVersion == 14){
			try{
				// Clues go first because their subquery reads sword rows that the next statement
				// deletes.
				myDB.execSQL("delete from sdata where c_id in ( select id from sword where folder_id > 5 )");
				myDB.execSQL("delete from sword where folder_id > 5");				
			}catch(SQLException e){
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 15 where name like 'version'");
				dbVersion = 15;
			}
		}
		
		if(dbVersion == 15){
			try{
				
				try{
					myDB.execSQL("ALTER TABLE \"main\".\"folder\" ADD COLUMN \"points\" INT");
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}catch(SQLException e){
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 16 where name like 'version'");
				dbVersion = 16;
			}
		}
		// Queue table for rating results that could not be sent; see postPoneRateResult.
		if(dbVersion == 16){
			try{
				myDB.execSQL("CREATE  TABLE \"main\".\"postpone\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  " +
						"UNIQUE , \"blobresult\" VARCHAR(256) NOT NULL )");
			}catch(SQLException e){
			}finally{
				myDB.execSQL("update parameters set value_int = 17 where name like 'version'");
				dbVersion = 17;
			}
		}
		
		
		// Adds header size and puzzle type and sets every existing clue head to one cell by one
		// cell, matching the old-format default in readScanFromFile.
		if(dbVersion == 17){
			try{
				try{
					myDB.execSQL("ALTER TABLE \"main\".\"sdata\" ADD COLUMN \"hw\" INT");
					myDB.execSQL("ALTER TABLE \"main\".\"sdata\" ADD COLUMN \"hh\" INT");
					myDB.execSQL("ALTER TABLE \"main\".\"sword\" ADD COLUMN \"type\" INT");
					myDB.execSQL("update sdata set hh = 1, hw = 1");
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}catch(SQLException e){
				e.printStackTrace();
			}finally{
				myDB.execSQL("update parameters set value_int = 18 where name like 'version'");			
				dbVersion = 18;
			}
		}
		
		// Runs on every construction. Once the old images directory has been renamed, the .nomedia
		// markers are created only where they are missing.
		try{
			long startTime = SystemClock.uptimeMillis();
			
			File dir = new File(mRootPath + File.separator + mBasePath +  "images/");

			if(dir.exists()){				
				File dirNew = new File(mRootPath + File.separator + mBasePath + ".images/");
				dir.renameTo(dirNew);
			}
			


			File dir1 = new File(mRootPath + File.separator + mBasePath + ".images/");
			
			if(dir1.exists()){
				File[] dirs = dir1.listFiles();
				for(File fdir : dirs){
					File f = new File(fdir.getAbsolutePath() + "/.nomedia");
					if(!f.exists()){
						f.createNewFile();
					}
				}				
			}
			Log.d(Game.TAG,"Update nomedia: " + (SystemClock.uptimeMillis() - startTime));
			System.out.println("");

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Queues an encoded key string, such as one built by getKey, for a later
	 * sendPostPoneRateResult.
	 */
	public void postPoneRateResult(String skey){
		myDB.execSQL("insert into  postpone (`blobresult`) values(?)",
				new Object[]{skey});
	}
	
	/**
	 * Sends only the first queued row per call. A non-empty reply deletes the row and decrypts the
	 * key with the built-in key; its third ';' field is the puzzle id, so "a;b;42;" targets puzzle
	 * 42. The reply's first comma field becomes that puzzle's rate. Offline, postLocation returns
	 * "" and the row stays queued.
	 */
	public void sendPostPoneRateResult(){
		
		Cursor nc = myDB.rawQuery("select id,blobresult from postpone", null);
		if(nc != null && nc.moveToNext()){
			String key = nc.getString(1);
			String ret = postLocation(
				new String[]{"r","k"}, 
				new String[]{"f",key});
			
			if(ret != null && ret.length() > 0){
				myDB.execSQL("delete from postpone where id = ?", 
						new Object[]{nc.getInt(0)});
				
				String[] keys = decrypt(key).split(";");
				
				ScanWordGrid g  = getScanWord(Integer.parseInt(keys[2]));
				if(g != null){
					String[] info = ret.split(",");
					g.rate = Float.parseFloat(info[0]);
					Game.mDB.updateGrid(g);
				}
			}
			
		}
		nc.close();
	}
	
	
	/**
	 * Dumps folders 0 to 45: each puzzle's text goes to scangrids.txt and each clue to a file such
	 * as sc_0042.txt (%04d pads the id to four digits). Files are appended, so running it twice
	 * duplicates the lines.
	 */
	public void export(){
		for(int i = 0; i < 46; i++){
			ScanFolder sf = getFolder(i);
			if(sf != null){
				ArrayList<ScanWordGrid> mscans = Game.mDB.getScanWords(1000,i,"id","asc");
				for(ScanWordGrid sg : mscans){
					ScanWordGrid nGrid = getScanWord(sg.mID);
					appendFile(nGrid.toString(),"scangrids.txt");
					for(ScanWordContainer sc : nGrid.mScanData)
						appendFile(sc.toString(),String.format("sc_%04d.txt", nGrid.mID));
				}
			}
		}
	}
	
	/**
	 * Creates the file under the base directory if needed, then appends the text and a line
	 * separator; I/O errors are printed and otherwise ignored.
	 */
	public void appendFile(String text,String filename) {
		
	    StringBuilder dirPath = new StringBuilder();
	    dirPath.append(DBUtil.mRootPath).append(File.separator).append(DBUtil.mBasePath).append(filename);
	    
		File logFile = new File(dirPath.toString());
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the name with LIKE, which is case-insensitive for ASCII and treats % and _ as
	 * wildcards. Returns null when the database is closed, no row exists or the query fails.
	 */
	public String getParameter(String pp)
	  {
	    try {	
	    	if(myDB == null)return null;
	      String ret = null;
	      Cursor nc = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { pp });
	      if((nc != null) && (nc.moveToNext())){
	        ret = nc.getString(0);
	      }
	      nc.close();
	      return ret;
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return null;
	  }

	  /**
	   * Uses exact '=' matching, unlike the LIKE used by getParameter and setParameter.
	   */
	  public void deleteParameter(String pp)
	  {
	    try {
	      myDB.execSQL("delete from parameters where `name` = ?", 
	                              new Object[] { pp });
	    }
	    catch (SQLException e) {
	      Log.e(Game.TAG, e.getMessage(), e);
	    }
	  }
	  /**
	   * Plain insert; name is UNIQUE in the parameters table created by checkUpdates, so a
	   * duplicate raises a SQLException, which is logged.
	   */
	  public void insertParameter(String pp, String val)
	  {
	    try {
	      myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", 
	                     new Object[] { pp, val });
	    }
	    catch (SQLException e) {
	      Log.e(Game.TAG, e.getMessage(), e);
	    }
	  }

	  /**
	   * Updates the value_string of an existing name or inserts a new row, so repeated calls never
	   * collide on the UNIQUE name.
	   */
	  public void setParameter(String pp, String val)
	  {
	    try {
	      Cursor c = myDB.rawQuery("select value_string from parameters where name like ?", new String[] { pp });
	      if((c != null) && (c.moveToNext())){
	        myDB.execSQL("update parameters set value_string = ? where name like ?", 
	                                new Object[] { val, pp });
	      }
	      else{
	        myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", 
	                                new Object[] { pp, val });
	      }
	      if(c != null)c.close();
	    }
	    catch (Exception e)
	    {
	    	Log.e(Game.TAG, e.getMessage(), e);
	    }
	  }

	
	/**
	 * Turns a puzzle's path into a folder_id. Two known collection names map to 1 and 2; any other
	 * text longer than 6 characters maps to 1; shorter text must be a number. Example: "17" gives
	 * folder 17, while a short non-numeric path throws NumberFormatException and leaves folder_id
	 * unset.
	 */
	private void updatePath(String path,int scan_id){
		try{
			
			if(path.equalsIgnoreCase("Простые"))
				path = "1";
			
			if(path.equalsIgnoreCase("www.skaniki.com/Коллекция 1"))
				path = "2";
		
			if(path.length() > 6)path = "1";
			
			if(path.length() <= 6)
				myDB.execSQL("update sword set folder_id = ? where id = ?", new Object[]{Integer.parseInt(path.trim()),scan_id});
			
		}catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
			e.printStackTrace();
			postError(e);
		}
	}

	/**
	 * Mounted storage always counts; read-only storage counts only when write access isn't
	 * required.
	 */
	public static  boolean hasStorage(boolean requireWriteAccess) {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	      return true;
	    }
	    if ((!requireWriteAccess) && (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
	      return true;
	    }

	    return false;
	}
	
	public static void postError(Exception e){
		postError(e, null);
	}
	
	public static void postError(Exception e,String message){
	}
	
	/**
	 * Uses whichever endpoint mDownloadURL currently holds.
	 */
	public static String postLocation(String[] keys,String[] vals){
		return postLocation(keys, vals, DBUtil.mDownloadURL);
	}

	/**
	 * Returns "" when offline, the body on status 200 (added to totalDownloaded), and null on
	 * other statuses or errors. Parameters go into the URL as key=value& pairs, skipping null or
	 * empty values: keys {e,v,g} with {w,5,7} append "e=w&v=5&g=7&". The request is a POST with an
	 * empty body and 3-second timeouts. After an error the scanwords endpoint is swapped for the
	 * next call, and the puzzle endpoint is retried once on its second host with the original
	 * parameters.
	 */
	public static String postLocation(String[] keys,String[] vals, String url){
		
		try{
			if(!Game.mDB.isOnline()){
				return "";
			}
			if (Game.mScanUI != null)
				Game.mScanUI.showInetIcon(true);
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			
			for(int i = 0; i < keys.length;i++){
				if(vals[i] != null && vals[i].length() > 0)
					url+= keys[i] + "="+ URLEncoder.encode(vals[i], "utf-8") +"&";
			}		
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			String body = getResponseBody(response.getEntity());			
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(Game.TAG,body);
				if (Game.mScanUI != null)
					Game.mScanUI.showInetIcon(false);
				return null;
			}
			totalDownloaded += body.length();
			if (Game.mScanUI != null)
				Game.mScanUI.showInetIcon(false);
			return body;		
		}catch (Exception e) {
			
			// switch to the other server for the next request
			if(url.startsWith("http://www.primary-host.example/scanwords.aspx?"))
				mDownloadURL = "http://backup-host.example/scanwords.aspx?";
			else if(url.startsWith("http://backup-host.example/scanwords.aspx?"))
				mDownloadURL = "http://www.primary-host.example/scanwords.aspx?";
			else 
			if(url.startsWith("http://www.primary-host.example/wpuzzle.aspx?"))
				return postLocation(keys, vals, "http://backup-host.example/wpuzzle.aspx?");
			
			
			Log.e(Game.TAG,"Can`t connect to scanwords server: ", e);
			if (Game.mScanUI != null)
				Game.mScanUI.showInetIcon(false);
			
			return null;
		}
	}

	/**
	 * Reads the whole entity into a string using the charset from Content-Type, or ISO-8859-1 when
	 * none is given; a missing content stream gives an empty string.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
	    if (entity == null) { 
	        throw new IllegalArgumentException("HTTP entity may not be null"); 
	    } 

	    InputStream instream = entity.getContent(); 
	    if (instream == null) { 
	        return ""; 
	    }
	    if (entity.getContentLength() > Integer.MAX_VALUE) { 
	        throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	    } 
	    
	    String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "ISO-8859-1";
		}

        Reader reader = new InputStreamReader(instream, charset);
		StringBuilder body = new StringBuilder();
       char[] tmp = new char[1024];
       try {
           int l;
           while((l = reader.read(tmp)) != -1) {
              body.append(tmp, 0, l);
           }
       } finally {
           reader.close();
       }
       return body.toString();
	} 

	/**
	 * Takes the charset parameter of the first Content-Type element: "text/plain; charset=utf-8"
	 * gives "utf-8". Returns null when there is no header or no charset.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
	    if (entity == null) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    String charset = null;
	    if (entity.getContentType() != null) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0) {
	            NameValuePair param = values[0].getParameterByName("charset");
	            if (param != null) {
	                charset = param.getValue();
	            }
	        }
	    }
	    return charset;
	}


	/**
	 * Downloads the URL with GET into the bin directory under zipFile and returns true only when
	 * at least one byte was written. Game.mScanUI is used without a null check here, so the UI
	 * must be set before calling. On any exception the file is closed and the connection dropped,
	 * and false is returned.
	 */
	public static boolean downloadFile(String downloadURL,String zipFile){
		HttpURLConnection c = null;
		FileOutputStream f = null;
		try{
			if(!Game.mDB.isOnline()){
				return false;
			}
			Game.mScanUI.showInetIcon(true);
			int count = 0;
			String destFile = mRootPath + File.separator + mBinPath + zipFile;

			URL u = new URL(downloadURL);
			c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();

			f = new FileOutputStream(destFile);
			InputStream in = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;

			int max = c.getContentLength();

			while ( (len1 = in.read(buffer)) > 0 ) {
				f.write(buffer, 0, len1);
				count += len1;
				// Percentage is rounded by adding 0.5 before truncation: 1000 of 2048 bytes gives
				// 48.83 + 0.5, shown as 49.
				ToolWait.setPercent((int)(((float)count/ max * 100) + 0.5f), Game.r.getString(R.string.downloading));
			}

			totalDownloaded += count;
			f.close();
			Game.mScanUI.showInetIcon(false);
			return count > 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{ if(f != null) f.close(); }catch(IOException e){}
		if(c != null) c.disconnect();
		Game.mScanUI.showInetIcon(false);			
		return false;	
	}

	/**
	 * Extracts the archive into the bin directory and returns true, or false after any exception.
	 * The second pass writes each file entry, creates directory entries, and skips any entry whose
	 * resolved path falls outside the bin directory. Directories count in numEntries but not in
	 * entryNum, so progress can end below 100.
	 */
	public static boolean processZip(String file){
		ZipInputStream zin = null;
		BufferedOutputStream bout = null;
		try{
			int size = 2048;
			String _zipFile =  mRootPath + File.separator + mBinPath +file; 
			String _location = mRootPath + File.separator + mBinPath;
			FileInputStream fin = new FileInputStream(_zipFile);
			BufferedInputStream bin = new BufferedInputStream(fin);
			zin = new ZipInputStream(bin);

			// first pass only counts entries for the progress display
			int numEntries = 0;			
	        while ((zin.getNextEntry()) != null){
	        	numEntries++;   
	        }
	        zin.close();
	        
			fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			
			byte[] buffer = new byte[2048];			
			int entryNum = 0;
			
			ZipEntry ze = null; 
	        while ((ze = zin.getNextEntry()) != null) { 
	            Log.v("Decompress", "Unzipping " + ze.getName()); 
	            if(!isInsideFolder(_location, ze.getName())) {
	                zin.closeEntry();
	                continue;
	            }
	            if(ze.isDirectory()) { 
	                _dirChecker(_location,ze.getName()); 
	            } 
	            else { 
	            	FileOutputStream fout = new FileOutputStream(_location + ze.getName());
	            	bout = new BufferedOutputStream(fout);
	            	
	            	int count = 0;
	            	// read returns -1 at the end of the current entry, not the archive, so each
	            	// file gets exactly its own bytes.
	            	while ((count = zin.read(buffer, 0, size)) != -1) {
	            		bout.write(buffer, 0, count);	            		
	            	}
	                entryNum += 1;
	                ToolWait.setPercent((int)((float)entryNum / numEntries * 100), Game.r.getString(R.string.unpacking));
	                zin.closeEntry();
	                bout.close();
	            }	              
	           
	        } 
	       zin.close(); 
	       return true;
		}
		catch(Exception e) { 
			Log.e("Decompress", "unzip", e); 
			try{ if(bout != null) bout.close(); if(zin != null) zin.close(); }catch(IOException ce){}
	       		       
		} 
		return false;
	}

	
	/**
	 * Encrypts with the built-in key, the counterpart of the one-argument decrypt.
	 */
	public static String encrypt(String src){
		return encrypt(src, "<ENCRYPTION_KEY>");
	}
	
	/**
	 * The key is padded by repeating its first character; a 16-character id gets 16 more copies of
	 * its first character. Since windows-1251 maps each character to one byte, 32 characters give
	 * a 32-byte AES key.
	 */
	public static String androidKey(){
		String key =  null;
		if(preparedKey != null)return preparedKey;
		key = Game.OLD_ANDROID_ID;
		// pad to 32 characters for the AES key
		while(key.length() < 32){
			key = key + key.substring(0, 1);
		}
		preparedKey = key;
		return key;
	}
	
	/**
	 * AES in CBC mode with PKCS7 padding from the "BC" provider, the fixed IV Game.IV, and a key
	 * made from the windows-1251 bytes of the string; the result is Base64 text, or null on any
	 * error. src uses the platform default charset, matching how decrypt rebuilds the string.
	 */
	public static String encrypt(String src,String key){
		
		try {
			Cipher c = htEncryptKeys.get(key);
			if(c == null){
				c = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, d_keySpec, new IvParameterSpec( Game.IV ));
				htEncryptKeys.put(key, c);
			}
			
			byte[] encrypted = c.doFinal(src.getBytes());

			return Base64.encodeBytes(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decrypt(String src){
		return decrypt(src, "<ENCRYPTION_KEY>");
	}
	
	/**
	 * Inverse of encrypt: Base64-decodes, decrypts with the cached cipher for this key, and
	 * decodes the bytes with the default charset; null on any error, including a wrong key or bad
	 * padding.
	 */
	public static String decrypt(String src,String key){
		try {
			Cipher c = htDecryptKeys.get(key);
			if(c == null){
				c = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
				SecretKeySpec d_keySpec = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, d_keySpec, new IvParameterSpec(Game.IV));
				htDecryptKeys.put(key, c);
			}
			
			byte[] decrypted = c.doFinal(Base64.decode(src));
			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins the values with a trailing ';' and encrypts with the built-in key: {"a","b","42"}
	 * becomes "a;b;42;", which sendPostPoneRateResult splits again.
	 */
	public static String getKey(String[] sdata){
		String src = "";
		for(String s : sdata){
			src += s + ";";
		}	
		return encrypt(src);
	}
	
	/**
	 * Same as above, but each object is converted by string concatenation, so a null element
	 * becomes "null".
	 */
	public static String getKey(Object[] sdata){
		String src = "";
		for(Object s : sdata){
			src += s + ";";
		}
		return encrypt(src);
	}
	
	/**
	 * Canonical paths resolve ".." and links. Example: location "/x/bin/" with name "../a"
	 * resolves to "/x/a", which does not start with "/x/bin/", so the entry is rejected.
	 */
	private static boolean isInsideFolder(String location, String name) throws IOException {
		String base = new File(location).getCanonicalPath();
		String target = new File(location + name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Creates the directory, with any missing parents, unless it already exists.
	 */
	public static void _dirChecker(String location,String dir) { 
	    File f = new File(location + dir); 

	    if(!f.isDirectory()) { 
	        f.mkdirs(); 
	    } 
	} 


	/**
	 * Decimal units with strict thresholds and truncation: 1500000 gives "1 MB", and exactly 1000
	 * gives "1000 bytes".
	 */
	public static String traffic(){
		String formatted = "--";
		if(totalDownloaded > 1000000000L){
			formatted = Long.toString(totalDownloaded/1000000000L) + " GB";
		}
		else{
			if(totalDownloaded > 1000000L){
				formatted = Long.toString(totalDownloaded/1000000L) + " MB";
			}
			else{
				if(totalDownloaded > 1000L){
				formatted = Long.toString(totalDownloaded/1000L) + " KB";
				}	
				else{
					formatted = Long.toString(totalDownloaded) + " bytes";
				}
			}
		}			
		return formatted;
	}
	
	/**
	 * Formats milliseconds as days, hours, minutes and seconds; each smaller unit is printed once
	 * a larger one is nonzero, and 0 gives an empty string. Example: 90061000 ms is 1 day plus
	 * 3661000 ms, which is 1 hour, 1 minute and 1 second.
	 */
	public static String getTimeString(long time)
	{
		
		int days = (int)(time / (1000 * 60 * 60 * 24));
		int hours = (int)(time % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
		int minutes = (int)(time%(1000 * 60 * 60) / (1000 * 60));
		int seconds = (int)(time % (1000 * 60 * 60) % (1000 * 60) / 1000);
		
		String ret = "";
		if(days > 0){
			switch(days)
			{
				case 1:
					ret += days + "д "; break;
				case 2:
				case 3:
				case 4:
					ret += days + "д "; break;
				default:
					ret += days + "д "; break;
			}
		}
		if(hours > 0 || days > 0)
		{
			switch(days)
			{
				case 1:
				case 21:
					 ret += hours + "ч "; break;
				case 2:
				case 3:
				case 4:
				case 22:
				case 23:
				case 24:
					ret += hours + "ч "; break;
				default:
					ret += hours + "ч "; break;
			}
		}
		if(minutes > 0 || hours > 0 || days > 0)
		{
			ret += minutes + "м ";
		}
		if(seconds > 0 || minutes > 0 || hours > 0|| days > 0)
		{
			ret += seconds + "с";
		}
		
		return ret;
	}

    /**
     * Reports the network state alone, without the Settings.USE_INTERNET switch that isOnline
     * checks.
     */
    public boolean hasOnline(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

	/**
	 * Gate used through Game.mDB by postLocation and downloadFile; it returns false when internet
	 * use is turned off in Settings even if a network is connected.
	 */
	public boolean isOnline() {
		if(!Settings.USE_INTERNET)return false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}

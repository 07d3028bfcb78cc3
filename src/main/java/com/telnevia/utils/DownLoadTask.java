/*
 * Downloads one URL into a local file on an AsyncTask background thread and reports to one
 * listener. doInBackground takes the URL and save path from its parameters and calls download,
 * which opens the output first, then gets a connection from createHttpConn, which follows
 * redirects. It then copies 4096-byte reads until the stream ends, an error occurs, or
 * stopDownload clears isRun from another thread. Progress and speed go out every five reads, plus
 * once for leftover reads, and downloadFinsh reports the result unless stopDownload was called.
 */
package com.telnevia.utils;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownLoadTask extends AsyncTask<String,Integer,String>{
	private ContentResolver contentResolver = null;
	private String downloadUrl = null;
	private String savePath = null;
	private OnDownloadListener downloadListener = null;
	private HttpURLConnection httpUrlConnection = null;
	/**
	 * Checked only between reads, so a read that is already blocked finishes before a stop takes
	 * effect.
	 */
	private volatile boolean isRun = true;
	/**
	 * Set by stopDownload; it suppresses the leftover progress report and the downloadFinsh call.
	 */
	private volatile boolean isAbnStop = false; //是否是异常停止
	public DownLoadTask(ContentResolver contentResolver){
		this.contentResolver = contentResolver;
		isRun = true;
		isAbnStop = false;
	}
	@Override
	protected String doInBackground(String... params) {
		boolean isSucc = false;
		try {
			// Fewer than two parameters throws here, and the catch below turns that into a failed
			// result.
			downloadUrl = params[0];
			savePath = params[1];
			isSucc = download();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception:"+e.toString());
			isSucc = false;
		}
		// A stop requested through stopDownload skips the finish callback, even though download
		// then returns true.
		if(downloadListener != null && !isAbnStop){
			downloadListener.downloadFinsh(isSucc);
		}	
		isAbnStop = false;
		return null;
	}
	public void addDownloadListener(OnDownloadListener downloadListener){
		this.downloadListener = downloadListener;
	}
	public void stopDownload(){
		isRun = false;
		isAbnStop = true;
	}
	/**
	 * Returns true when the stream ends, or the loop is stopped, with no error; a null argument,
	 * no connection, or any read, write or setup exception gives false.
	 */
	private boolean download(){
		boolean isSucc = true;
		if(downloadUrl == null || savePath == null){
			System.out.println("download-->downloadUrl||savePath is null");
			return false;
		}
		DataOutputStream dout = null;
		FileOutputStream fop = null;
		BufferedInputStream input = null;
		try{
			File file = new File(savePath);
			// A path that does not exist yet is written directly when its folder is writable.
			if(file.canWrite() || (!file.exists() && file.getAbsoluteFile().getParentFile().canWrite())){
				if(!file.exists()){
					file.createNewFile();					
				}
				fop = new FileOutputStream(file);
				dout = new DataOutputStream(fop);	
			}else{
				// Used with the ContentResolver when the path can't be written directly; fop stays
				// null here, so only dout is closed for this stream.
				MediaFile mfile = new MediaFile(contentResolver,file);
				dout = new DataOutputStream(mfile.write());
			}
			Map<String,String> headMap = createHeadParameter();
			httpUrlConnection = createHttpConn(downloadUrl,headMap);
			// The output was already opened, so an existing file has been truncated by
			// FileOutputStream even when this returns false.
			if(httpUrlConnection == null){
				System.out.println("download-->createHttpConn is null");
				return false;
			}
			// getContentLength gives -1 when the length is unknown, which makes every progress
			// value 0.
			long totalSize = httpUrlConnection.getContentLength();
			System.out.println("download totalSize:"+totalSize);
			long recvSize = 0;
			long recvSecDelay = 0;
			int speed = 0;
			int progress = 0;
			int bytesRead = -1;
			int delayCount = 0;
			input = new BufferedInputStream(httpUrlConnection.getInputStream());
			while(isRun){	
				byte[] data = new byte[4096];
				// Only the read is timed, not the write, so speed reflects time spent waiting on
				// the network.
				long startDelay = System.nanoTime();
				try{
					if((bytesRead = input.read(data)) == -1){					
						break;
					}
				}catch(IOException e){
					e.printStackTrace();
					System.out.println("Exception:"+e.toString());
					isSucc = false;
					break;
				}
				long diffDelay = System.nanoTime() - startDelay;
				recvSize += bytesRead;	
				recvSecDelay += diffDelay;	
				// report progress and speed (bits per second) every 5 reads
				if(++delayCount == 5){
					// Both totals are cumulative, so this is the average since the start: 20480
					// bytes over 500000000 ns of read time gives 8*20480/0.5 = 327680 bits per
					// second.
					speed = (int)((8L * recvSize)/(recvSecDelay/1000000000.0));
					progress = totalSize > 0 ? (int)((100L * recvSize)/totalSize) : 0;
					if(downloadListener != null){
						downloadListener.downloadProgress(progress,speed);
					}
					delayCount = 0;
				}
				if (null != dout){
					try{
						dout.write(data,0,bytesRead);
						dout.flush();
					}catch(IOException e){
						e.printStackTrace();
						System.out.println("Exception:"+e.toString());
						isSucc = false;
						break;
					}
				}
			}
			// One to four reads since the last report still get a final report; a count of 0 means
			// the last report already covers every byte.
			if(delayCount>0 && delayCount<5 && !isAbnStop){
				speed = (int)((8L * recvSize)/(recvSecDelay/1000000000.0));
				progress = totalSize > 0 ? (int)((100L * recvSize)/totalSize) : 0;
				if(downloadListener != null){
					downloadListener.downloadProgress(progress,speed);
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception:"+ex.toString());
			isSucc = false;
		}finally{
			try{
				if (null != httpUrlConnection) {
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}        			
				if (null != input) {
					input.close();
				}
				if (null != fop) {
					fop.close();
				}
				if (null != dout){					
					dout.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}			
		}	
		return isSucc;
	}
	private Map<String,String> createHeadParameter(){
		HashMap<String,String> headParameter = new HashMap<String, String>();
		headParameter.put("User-agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		headParameter.put("Connection", "Keep-Alive");
		// bytes=0- asks for the whole body from offset 0, and a 206 reply passes the 2xx check in
		// createHttpConn.
		headParameter.put("Range", "bytes=0-");
		return headParameter;
	} 
	/**
	 * Follows 3xx replies by re-requesting their Location URL until a 2xx arrives. It returns null
	 * for any other status, a missing or malformed Location or an I/O error.
	 */
	private HttpURLConnection createHttpConn(String spath,Map<String,String> headMap){	
		URL url = null;
		boolean isRedirect = false;
		HttpURLConnection httpUrlConnection = null;
		do{
			isRedirect = false;
			try {
				// A relative Location is resolved against the URL that answered with it.
				url = new URL(url, spath);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A bad URL ends the loop with a null connection, since the connection was cleared
				// after any earlier redirect.
				break;
			}
			httpUrlConnection = AppHttp.createHttpConn(url,"GET",headMap);
			if(httpUrlConnection == null)
				break;
			try {
				int httpCode = httpUrlConnection.getResponseCode();
				if(httpCode >= 300 && httpCode < 400){
					Map<String,List<String>> fields = httpUrlConnection.getHeaderFields();
					if(fields != null){
						spath = getRedirectUrl(fields);
						if(spath != null){
							isRedirect = true;
						}
					}
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}else if(httpCode >= 200 && httpCode <300){
					break;
				}else{
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}
			} catch (IOException e) {
				httpUrlConnection.disconnect();
				httpUrlConnection = null;
			}
		}while(isRedirect);
		return httpUrlConnection;
	}
	/**
	 * Returns the first Location value, or null when the header is absent; any exception, such as
	 * an empty value list, is swallowed and also gives null.
	 */
	private String getRedirectUrl(Map<String,List<String>> fields){
		String url = null;		
		try {
			Set<String> fieldkeys = fields.keySet();
			if(fieldkeys == null){
				return null;
			}				
			String realkey = getFieldKey(fieldkeys,"Location");
			if(realkey == null){				
				return null;
			}	
			List<String>  urls = fields.get(realkey);
			if(urls != null){
				url = urls.get(0);
			}			
		} catch (Exception e) {
		}
		return url;
	}	
	/**
	 * Returns the key as spelled in the map, because Map.get is case-sensitive; the null key that
	 * HttpURLConnection uses for the status line never matches.
	 */
	private String getFieldKey(Set<String> set,String field){
		String realkey = null;
		if(set != null){
			for(String key:set){
				if(field.equalsIgnoreCase(key)){
					realkey = key;
					break;
				}			
			}
		}		
		return realkey;
	} 
	/**
	 * Both callbacks run on the background thread, not the UI thread. Progress is a percentage (0
	 * when the server sends no length) and speed is in bits per second.
	 */
	public interface OnDownloadListener{
		public void downloadFinsh(boolean isSucc);
		public void downloadProgress(int progress,int speed);
	}
}

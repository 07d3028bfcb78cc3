/*
 * Asks an update server whether a newer build of a named product exists, then downloads the
 * package and verifies its MD5. checkUpdate runs the query on a new thread and, when an update
 * exists, stores version, link, size and hash in this instance. downloadFile only proceeds after
 * that, since it checks the status flag set by the query. Results reach the AppUpdateCallback
 * through a Handler, so callbacks run on the thread that created this object. A product name
 * ending in "bin" is downloaded into memory, one ending in "apk" into a private app file; reset
 * clears all stored state.
 */
package com.telnevia.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {

	private static final String TAG = "CheckUpdate";
	/**
	 * Every check request goes over plain HTTP to this fixed host and port; only the path and
	 * query vary. The 5 s connect timeout is also used for downloads.
	 */
	private static final String HOST = "updates.example";
	private static final int PORT = 80;
	private static final int CONNECT_TIMEOUT = 5000;
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NETWORK_DISABLE = 1;
	public static final int ERROR_SERVER_DISABLE = 2;
	public static final int ERROR_WRONG_URL = 3;
	/**
	 * A server "code" equal to this value (4) is what _checkUpdate treats as an update being
	 * available.
	 */
	public static final int ERROR_WRONG_JSONDATA = 4;
	
	public interface AppUpdateCallback {
		/**
		 * 检查升级时，网络错误的回调
		 */
		public void onCheckUpdateNetworkError();
		/**
		 * 不需要进行升级时的回调
		 */
		public void onDontNeedToUpdate();
		/**
		 * 需要进行升级时的回调
		 * @param name 产品名称
		 * @param version 新版本号
		 * @param updateContent 升级内容描述
		 * @param link 升级包下载链接
		 */
		public void onNeedToUpdate(String name, String version, String updateContent, String link);
		/**
		 * 检查升级时，判断收到的json数据出错的回调
		 */
		public void onJsonParseError();
		/**
		 * 开始下载升级包时的回调
		 * @param size 升级包文件的大小
		 */
		public void onStartDownloadingFile(int size);
		/**
		 * 下载升级包时的进度回调
		 * @param curSize 当前下载的大小
		 * @param totalSize 总的大小
		 */
		public void onDownloadingFile(int curSize, int totalSize);
		/**
		 * 下载升级包时，网络错误的回调
		 */
		public void onDownloadingNetworkError();
		/**
		 * 升级包下载完成的回调
		 */
		public void onDownloadFinished();
		/**
		 * 升级包文件校验错误
		 */
		public void onWrongHashError();
	}
	
	/**
	 * Set true only when the server reported an update. downloadFile refuses to start while it is
	 * false, and reset clears it.
	 */
	private boolean status = false;
	private String name = "";
	private String link = "";
	private String version = "";
	private String updateContent = "";
	/**
	 * fileSize and fileHash come from the server's reply. They are later compared with the
	 * download's Content-Length and with the computed MD5 hex string.
	 */
	private int fileSize = 0;
	private String fileHash = "";
	/**
	 * Written by the download thread and read by progress runnables only when they run, so a
	 * callback may see a later count than the one at post time.
	 */
	private int receivedSize = 0;
	/**
	 * Holds the whole package for "bin" products, sized from the length the server reports.
	 */
	private byte[] binData = null;
	/**
	 * A private file name, not a full path, for "apk" products; calcHashOfFile passes it to
	 * openFileInput.
	 */
	private String apkFilePath = "";
	
	private Context mContext = null;
	private AppUpdateCallback mCallback = null;
	/**
	 * Binds to the Looper of the constructing thread, so the constructor must run on a thread that
	 * has one; every callback is posted here.
	 */
	private Handler mHandler = new Handler();
	
	public CheckUpdate(Context pContext, AppUpdateCallback pCallback) {
		mContext = pContext;
		mCallback = pCallback;
	}
	
	/**
	 * 通过提供的url进行一次http get请求
	 * @param url
	 * @return 请求成功，则返回服务器回添的数据，
	 * 		   网络错误连接失败则返回null
	 */
	private String get(String url) {
		String result = "";
		try {
			
			// The url argument is only the path and query, appended to the fixed host and port.
			URL objectURL = new URL("http", HOST, PORT, url);
			URLConnection conn = objectURL.openConnection();
			
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// For an HTTP connection, header field 0 is the status line; asking for it makes the
			// connection send the request and read the response headers.
			Log.i(TAG, "get response status: " + conn.getHeaderField(0));
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			
			String line;
			// Lines are joined with no separator, so line breaks in the body are dropped before
			// JSON parsing.
			while ((line = in.readLine()) != null) {
				result += line;
			}
			in.close();
		} catch (MalformedURLException e) {
			// A malformed URL only logs and falls through, so an empty string is returned;
			// _checkUpdate then fails to parse it and reports a parse error.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure yields null, which _checkUpdate reports as a network error.
			return null;
		}
		
		Log.i(TAG, result);
		return result;
	}
	
	/**
	 * 通过提供的_name和_version，向服务器请求是否需要升级
	 * @param _name 应用名称
	 * @param _version 应用版本号
	 */
	private void _checkUpdate(final String _name, final String _version) {
		// Name and version are inserted into the query as given, without URL encoding.
		String result = get(String.format("/appUpdate/checkupdate/?name=%s&version=%s", _name, _version));
		if (result == null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onCheckUpdateNetworkError();
				}
			});
		} else {
			try {
				JSONObject jsonData = new JSONObject(result);
				// A reply with no "code" key, or with any code other than 4, counts as no update
				// needed.
				if (jsonData.has("code")) {
					if (jsonData.getInt("code") == ERROR_WRONG_JSONDATA) {
						// The fields are filled before posting because the posted runnable reads
						// them from the instance later. A missing key throws JSONException and
						// leads to the parse-error callback, possibly after status and some fields
						// are already set.
						status = true;
						name = _name;
						version = jsonData.getString("version");
						updateContent = jsonData.getString("update_content");
						link = jsonData.getString("link");
						fileSize = jsonData.getInt("file_size");
						fileHash = jsonData.getString("file_hash");
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCallback.onNeedToUpdate(name, version, updateContent, link);			
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCallback.onDontNeedToUpdate();
							}
						});
					}
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onDontNeedToUpdate();
						}
					});
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onJsonParseError();
					}
				});
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns to the state before any check, so downloadFile refuses until the next successful
	 * checkUpdate; context, callback and handler are kept.
	 */
	public void reset() {
		status = false;
		fileSize = 0;
		fileHash = "";
		binData = null;
		apkFilePath = "";
		name = "";
		version = "";
		updateContent = "";
		link = "";
		receivedSize = 0;
	}
	
	public byte[] getBinData() {
		return binData;
	}
	
	public String getApkFilePath() {
		return apkFilePath;
	}
	
	/**
	 * 开启后台线程请求服务器，判断是否需要升级
	 * @param name 产品名称
	 * @param version 产品版本号
	 */
	public void checkUpdate(final String name, final String version) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_checkUpdate(name, version);
			}
		}).start();
	}
	
	/**
	 * 开启后台线程去下载指定路径的文件
	 * @param link 文件下载路径
	 */
	public void downloadFile(final String link) {
		if (status == false) {
			Log.i(TAG, "not get download link, can't download file.");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					URL objectURL;
					byte[] buffer = new byte[2048];
					try {
						objectURL = new URL(link);
						URLConnection conn = objectURL.openConnection();
						conn.setConnectTimeout(CONNECT_TIMEOUT);
						conn.setRequestProperty("accept", "*/*");
						conn.setRequestProperty("connection", "Keep-Alive");
						conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
						Log.i(TAG, "get response status: " + conn.getHeaderField(0));
						// getContentLength gives -1 when the server sends no length. The download
						// continues only when the reported length equals file_size from the check;
						// otherwise the thread just logs and ends.
						final int totalSize = conn.getContentLength();
						if (totalSize != fileSize) {
							Log.i(TAG, "file size is different");
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mCallback.onStartDownloadingFile(totalSize);
								}
							});
							BufferedInputStream in = new BufferedInputStream(
									conn.getInputStream());
							
							int rs = 0;
							// The product name stored by the check picks the storage: suffix "bin"
							// keeps the bytes in binData, suffix "apk" writes a private file.
							if (getName().endsWith("bin")) {
								binData = new byte[totalSize];
								receivedSize = 0;
								while ((rs = in.read(buffer)) != -1) {
									System.arraycopy(buffer, 0, binData, receivedSize, rs);
		        					receivedSize += rs;
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onDownloadingFile(receivedSize, totalSize);
										}
									});
		        				}
		        				in.close();
		        				// On a hash mismatch, reset runs right away on this thread, so
		        				// binData is already cleared when the callback runs. On success,
		        				// reset runs inside the posted runnable after onDownloadFinished,
		        				// so the callback can still read getBinData or getApkFilePath.
		        				if (calcHashOfByteData() == false) {
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onWrongHashError();
										}
									});
		        					reset();
		        				} else {
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onDownloadFinished();
											reset();
										}
									});
		        				}
							} else if (getName().endsWith("apk")) {
								// The file name is the second underscore-separated part of the
								// product name plus ".apk": "cam_tool_apk" splits into cam, tool,
								// apk and gives tool.apk.
								String[] temp_name = name.split("_");
								temp_name[1] = temp_name[1] + ".apk";
								BufferedOutputStream out = new BufferedOutputStream(
										mContext.openFileOutput(temp_name[1], Context.MODE_PRIVATE));
								apkFilePath = temp_name[1];
								receivedSize = 0;
								while ((rs = in.read(buffer)) != -1) {
		        					out.write(buffer, 0, rs);
		        					receivedSize += rs;
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onDownloadingFile(receivedSize, totalSize);	
										}
									});
		        				}
		        				out.close();
		        				in.close();
		        				if (calcHashOfFile() == false) {
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onWrongHashError();						
										}
									});
		        					reset();
		        				} else {
		        					mHandler.post(new Runnable() {
										@Override
										public void run() {
											mCallback.onDownloadFinished();	
											reset();
										}
									});
		        				}
							} else {
								Log.i(TAG, "产品名称既不是xxx_bin，也不是xxx_apk，退出");
							}
				        }
					} catch (MalformedURLException e) {
						// Failures before or during the transfer post the network-error callback,
						// and reset runs after it on the handler's thread.
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCallback.onDownloadingNetworkError();
								reset();
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCallback.onDownloadingNetworkError();
								reset();
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Re-reads the saved file through a DigestInputStream and compares its lowercase hex MD5 with
	 * file_hash from the server. The comparison is case-sensitive, and any exception or an empty
	 * file name gives false.
	 */
	private boolean calcHashOfFile() {
		if (apkFilePath.isEmpty()) {
			return false;
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			FileInputStream is = mContext.openFileInput(apkFilePath);
			DigestInputStream dis = new DigestInputStream(is, md);
			
			byte[] tmp = new byte[2048];
			
			// reading the whole stream feeds it into the digest
			while (dis.read(tmp) != -1) {
				
			}
			dis.close();
			
			byte[] digest = md.digest();
			String result = "";
			
			// Each byte becomes two lowercase hex digits, so 16 bytes give 32 characters; a
			// negative byte such as -1 is formatted as ff.
			for (byte b : digest) {
				result += String.format("%02x", b);
			}
			
			Log.i(TAG, "hash: " + result + "\t" + fileHash);
			return result.equals(fileHash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Same check as calcHashOfFile, but over binData held in memory.
	 */
	private boolean calcHashOfByteData() {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			ByteArrayInputStream is = new ByteArrayInputStream(binData);
			DigestInputStream dis = new DigestInputStream(is, md);
			
			byte[] tmp = new byte[2048];
			
			// reading the whole stream feeds it into the digest
			while (dis.read(tmp) != -1) {
				
			}
			
			byte[] digest = md.digest();
			
			String result = "";
			
			for (byte b : digest) {
				result += String.format("%02x", b);
				Log.i(TAG, String.format("%02x", b));
			}
			
			Log.i(TAG, "hash: " + result + "\n" + fileHash);
			
			return result.equals(fileHash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

}

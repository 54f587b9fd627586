/*
 * Turns the upgrade engine's callbacks into Android dialogs. A version-check result becomes a
 * prompt chosen by network type and package size, download progress drives a horizontal progress
 * dialog, and MD5 verification shows a spinner. The constructor builds the two progress dialogs on
 * the UI thread, and the callbacks reuse them. The custom business callback and the mobile-data
 * threshold are static, so every instance shares them. Accepting a prompt first notifies the
 * custom callback and then passes this object to UpgradeUtility.startUpdate, so the same instance
 * receives the download and MD5 callbacks that follow; failure dialogs lead back into startUpdate
 * or InitUpgradeAsync.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import org.apache.log4j.Logger;

/**
 * 升级SDK回调实现类
 * onSetUpgradeCallbackInterface接口实现类，可配置业务自定义更新回调GApkUpdateCustomCallback。
 * 注：统一使用AlertDialog显示提示
 */
public class AutoUpgradeCallback implements UpgradeCallback {

	//业务自定义更新回调接口
	private static GApkUpdateCustomCallback sm_customCallback = null;
	//最大移动网络下载值，如果超过这个值，就弹框提示。（单位：M）,默认10M
	private static int sm_nMobileDownloadThreshold = 10;
	
    /**
     * Shown between onMD5CheckStart and onMD5CheckFinish; it is assigned only inside the
     * constructor's UI-thread runnable.
     */
    private ProgressDialog md5CheckDialog;
    /**
     * Reused for every download attempt; onDownloadStart resets it to 0 of 100 before showing it.
     */
    private ProgressDialog downloadDialog;
    /**
     * Parent of every dialog built here, and passed again to InitUpgradeAsync when a version check
     * is rerun.
     */
    private Context myContext = null;           //所在的activity
	private Logger myLog  = null;       //内部Log打印使用
	
	//更新网络状态、进度、工具类
	private int nNetworkStatus = 0;  //1:wifi  2：移动
	/**
	 * Highest percentage shown so far. onDownloadChange only moves it forward, while
	 * onDownloadStart and onDownloadCancel put it back to 0.
	 */
	private int nDownloadProgress = 0;
	/**
	 * Every confirm and retry button restarts the download through this object's startUpdate.
	 */
	private UpgradeUtility myUpgradeUtils = null;
	
	
	/**
	 * networkStatus picks the prompt branch in the onUpgradeInfoResult methods: 1 is Wi-Fi and 2
	 * is mobile.
	 */
	public AutoUpgradeCallback(Context context, UpgradeUtility mUntil,int networkStatus){
		myContext = context;
		this.myUpgradeUtils = mUntil;
		this.nNetworkStatus = networkStatus;
		
		//在UI线程中实例化以下变量
		if(myContext != null && (myContext instanceof Activity))
		{
			// The dialogs are created only when the context is an Activity, and the download and
			// MD5 callbacks use them without a null check.
			Activity act = (Activity)myContext;
			// runOnUiThread runs the block at once when already on the UI thread; otherwise it
			// posts it, so the dialogs may be assigned after the constructor returns.
			act.runOnUiThread(new Runnable() {
  		      public void run() 
  		      {
  		    	  Log.i("constructor thread", String.valueOf(Thread.currentThread().getId()));
  		    	  
  		    	md5CheckDialog = new ProgressDialog(myContext);
  				//换成旋转的等待
  				md5CheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  				
  				downloadDialog = new ProgressDialog(myContext);
  				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
  		      }
  		   });
		}
	}
	
    // 文件大小格式处理：小于1M时返回整数，否则按M返回带小数点的字符串
    private static String getPrintSize(int size) 
    {
        //bytes
        if (size < 1024)
        {
            // Values under 1024 bytes, and then under 1024 KB, come back with no dot. For example,
            // 2048 bytes gives "2", which callers read as 0 M.
            return String.valueOf(size);
        }
        size = size / 1024;
        //kb
        if (size < 1024)
        {
            return String.valueOf(size);
        }
        size = size / 1024;
        //M
        if (size < 1024)
        {
        	// size is already whole M after the integer divisions, so size%100 is always 0. For
        	// example, 5,000,000 bytes gives 4882 KB, then 4 M, then 400, then "4.0".
        	size = size*100;
            return String.valueOf(size/100)+"."+String.valueOf(size%100);
        }
        else
        {
        	// From 1024 MB up, the value stays in M as well, because callers read the whole part as
        	// M. For example, 1536 MB gives "1536.0".
        	size = size*100;
            return String.valueOf(size/100)+"."+String.valueOf(size % 100);
        }
    }

    /**
     * 增加设置业务自定义更新回调接口类
     * @param mCallback
     */
    protected static void setCustomCallback(GApkUpdateCustomCallback mCallback)
    {
    	// Static, so it replaces the callback for every instance; null stops all business
    	// notifications.
    	sm_customCallback = mCallback;
    }
    
    /**
     * 设置移动网络中，下载的阀值(最大值),单位M。
     * 业务根据项目包大小自已确认该值
     * @param MaxValue
     */
    protected static void setMobileDownloadMaxValue(int MaxValue)
    {
    	// The result handlers compare with >=, so a package of exactly this many M still gets the
    	// mobile-data branch.
    	AutoUpgradeCallback.sm_nMobileDownloadThreshold = MaxValue;
    }
    
    public Logger getLogger() 
    {
    	// Created on first use and kept for the life of the instance.
    	if(myLog == null)
    	{
            myLog = Logger.getLogger(AutoUpgradeCallback.class);
    	}
        return myLog;
    }
    
	@Override
	public void onDownloadCancel() 
	{
		getLogger().error("onDownloadCancel");
        downloadDialog.dismiss();
        // Reset so that the next download starts counting from zero.
        nDownloadProgress = 0;
	}

	@Override
	public void onDownloadChange(long downloadSize, long pakageSize) // pakageSize：bytes为单位的大小。
	{
		getLogger().debug("onDownloadChange，progress["+downloadSize+"],total["+pakageSize+"]");
    	//取整
    	int nValue = (int)(((float)downloadSize / (float)pakageSize)*100); 
        // Lower values are ignored so the bar never moves backwards.
        if(nValue >= this.nDownloadProgress)
        {
        	this.nDownloadProgress = nValue;
        	downloadDialog.setProgress(nValue); 
        }
	}

	@Override
	public void onDownloadFinish(boolean success, String errorString) 
	{
		getLogger().error("onDownloadFinish，success["+success+"],message["+errorString+"]");	
		if (!success)
    	{
        	// Retry calls startUpdate again with this instance, so the new attempt reports to the
        	// same dialogs. Because the dialog is not cancelable, the button is the only way out.
        	new AlertDialog.Builder(myContext).setTitle("文件下载出错").setMessage(errorString).setCancelable(false).setPositiveButton("重试", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
                }
                }).setCancelable(false).show();    		
    	}
    	else
    	{
    		this.nDownloadProgress = 100;
    		downloadDialog.setProgress(100);          	
    	}

        // Runs on both paths, so the progress dialog closes whether or not the error prompt
        // appears.
        downloadDialog.dismiss();
	}

	@Override
	public void onDownloadStart() 
	{
		getLogger().debug("onDownloadStart");	
    	this.nDownloadProgress = 0;      // 进度条关闭再打开的时候，进度也开始为0
    	downloadDialog.setCancelable(false);
    	downloadDialog.setMax(100);      // 进度条最大值
    	downloadDialog.setProgress(0);
    	
    	downloadDialog.setTitle("正在更新，请稍等");
    	downloadDialog.show();
	}

	@Override
	public void onError(String errorString) 
	{
		getLogger().error("onError，message["+errorString+"]");	
    	// The OK button only closes the dialog; no retry and no business callback follow.
    	new AlertDialog.Builder(myContext).setTitle("文件验证出错").setMessage(errorString).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
            }).setCancelable(false).show();
	}

	@Override
	public void onMD5CheckFinish(boolean success, String errorString) 
	{
		getLogger().error("onMD5CheckFinish，success["+success+"],message["+errorString+"]");	
    	// Dismissed before the retry prompt is built, so the spinner is gone on both the success
    	// and the failure path.
    	md5CheckDialog.dismiss();

    	if (!success)
    	{
        	new AlertDialog.Builder(myContext).setTitle("文件验证出错").setMessage(errorString).setCancelable(false).setPositiveButton("重试", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// Retry restarts the whole update through startUpdate, not just the check.
                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
                }
                }).setCancelable(false).show();    		
    	}//end if
	}

	@Override
	public void onMD5CheckStart() 
	{
		getLogger().debug("onMD5CheckStart");
		md5CheckDialog.setTitle("MD5文件校验中");
		md5CheckDialog.setMessage("正在检查已经下载完成的文件，请稍等！");

		md5CheckDialog.show();
	}

	@Override
	public void onResetDownload(String errorString) 
	{
		// Only logged; no dialog or progress state changes here.
		getLogger().error("onResetDownload，message["+errorString+"]");
	}
	
	//实现自定义及时回调接口
    public void onSetUpgradeByVerCtrlCallbackInterface(GApkUpdateCustomCallback callbackInterface)
	{
		// Both interface setters write the same static field, so whichever runs last wins for all
		// instances.
		setCustomCallback(callbackInterface); 
	}

	//实现自定义及时回调接口
    public void onSetUpgradeCallbackInterface(GApkUpdateCustomCallback callbackInterface)
	{
		setCustomCallback(callbackInterface); 
	}

	/**
	 * @name onUpgradeInfoResult
	 * @param result 结果（0：无需更新，1：需要更新，其它：出错）
	 * @param message 版本信息，需要更新时“:”后为下载地址
	 * @return void
	 */
	@Override
	public void onUpgradeInfoResult(int result, String message) 
	{
		//回调结果显示
		if(result == 0)
		{
			//最新版本，其他处理
			
			if(sm_customCallback != null)
			{
				sm_customCallback.onNotNeedUpate();
			}
		}
		else if(result == 1)
		{
			//有新版本，展示需要下载的状态，启动下载服务。
			/**
			 * 需要更新，根据网络状态进行不同的提示。
			 * 1.Wifi，提示更新
			 * 2.移动下，文件大小小于阀值，直接提示更新
			 * 3.移动下，文件大小不小于阀值，提示确认处于WiFi环境或继续下载
			 */

			String strDownloadUrl = message.substring(message.indexOf(":")+1);
			// The download URL is everything after the first colon of message, or the whole
			// message if it has none. The size comes from the static UpgradeUtility.m_pakSize, not
			// from message, cast to int bytes.
			int nSize = (int) UpgradeUtility.m_pakSize;
			
			String strSize = getPrintSize(nSize);
			//不足1M时没有小数点，按0M处理
			int nDot = strSize.indexOf(".");
			// Keeps only the whole-M part: 15,728,640 bytes gives "15.0" and so 15. Any size under
			// 1 M has no dot and becomes 0, which falls below any positive threshold.
			int nFinalSize = nDot < 0 ? 0 : (int)Long.parseLong(strSize.substring(0, nDot));
			
		    getLogger().debug("onNeedUpate is :" + strDownloadUrl + "," + nSize);
			//根据网络状态处理
			if(nNetworkStatus == 1)
			{
				//Wifi，直接提示更新
	        	new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                	//通知客户端发现有更新，可以下载
	                	if(sm_customCallback != null)
	    				{
	    					// The business callback is told first, with the size in whole M, and
	    					// then the download starts.
	    					sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
	    				}

	                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
	                }
	                }).setCancelable(false).show();
			}
			
			// A separate if rather than else-if, so a status other than 1 or 2 shows no prompt and
			// starts nothing.
			if(nNetworkStatus == 2)
			{
				//移动网络，需要设置阀值，超过阀值在启动提示一次
				if(nFinalSize >= sm_nMobileDownloadThreshold)
				{
					// With the default threshold of 10, a 10 M package lands here; a 9 M package
					// goes to the plain prompt below.
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("当前您处于移动网络，更新内容大于"+sm_nMobileDownloadThreshold+"M,请确认处于WiFi环境下或点击下载").setPositiveButton("土豪任性下载", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	//通知客户端发现有更新，可以下载
		                	if(sm_customCallback != null)
		                	{
		                    	sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
		                	}

		                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
		                }
		                }).setCancelable(false).show();
				}
				else
				{
					//移动网络，小于设置阀值，直接加提示
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	//通知客户端发现有更新，可以下载
		                	if(sm_customCallback != null)
		    				{
		    					sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
		    				}
		                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
		                }
		                }).setCancelable(false).show();
				}
			}
		}
		else
		{
			// The OK button reports result and message to the business callback and does not
			// retry.
			new AlertDialog.Builder(myContext).setTitle("执行更新操作出错").setMessage("错误类型："+"["+result+"],错误消息["+message+"]")
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	//通知游戏客户端更新出错
                	if(sm_customCallback != null)
        			{
                		sm_customCallback.onUpdateError(result, message);
        			}
                }
                }).setCancelable(false).show();
		}
	}

	/**
	 * Same flow as onUpgradeInfoResult, except that the result is logged before branching.
	 */
	public void onUpgradeInfoResultWithUI(int result, String message, int strategy) 
	{
		getLogger().error("onUpgradeInfoResult:result["+result+"],message["+message+"]");
		//回调结果显示
		if(result == 0)
		{
			if(sm_customCallback != null)
			{
				sm_customCallback.onNotNeedUpate();
			}
		}
		else if(result == 1)
		{
			//有新版本，展示需要下载的状态，启动下载服务。
			/**
			 * 需要更新，根据网络状态进行不同的提示。
			 * 1.Wifi，提示更新
			 * 2.移动下，文件大小小于阀值，直接提示更新
			 * 3.移动下，文件大小不小于阀值，提示确认处于WiFi环境或继续下载
			 */
			
			final String strDownloadUrl = message.substring(message.indexOf(":")+1);
			final int nSize = (int) UpgradeUtility.m_pakSize;
			
			String strSize = getPrintSize(nSize);
			//不足1M时没有小数点，按0M处理
			int nDot = strSize.indexOf(".");
			final int nFinalSize = nDot < 0 ? 0 : (int)Long.parseLong(strSize.substring(0, nDot));
			
		    getLogger().debug("onNeedUpate is :" + strDownloadUrl + "," + nSize);
			//根据网络状态处理
			if(nNetworkStatus == 1)
			{
				//Wifi，直接提示更新
	        	new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                	//通知客户端发现有更新，可以下载
	                	if(sm_customCallback != null)
	    				{
	    					sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
	    				}

	                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
	                }
	                }).setCancelable(false).show();
			}
			
			// As in onUpgradeInfoResult, statuses other than 1 and 2 end here with no prompt.
			if(nNetworkStatus == 2)
			{
				//移动网络，需要设置阀值，超过阀值在启动提示一次
				if(nFinalSize >= sm_nMobileDownloadThreshold)
				{
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("当前您处于移动网络，更新内容大于"+sm_nMobileDownloadThreshold+"M,请确认处于WiFi环境下或点击下载").setPositiveButton("土豪任性下载", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	//通知客户端发现有更新，可以下载
		                	if(sm_customCallback != null)
		                	{
		                    	sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
		                	}

		                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
		                }
		                }).setCancelable(false).show();
				}
				else
				{
					//移动网络，小于设置阀值，直接加提示
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	//通知客户端发现有更新，可以下载
		                	if(sm_customCallback != null)
		    				{
		    					sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
		    				}
		                	myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
		                }
		                }).setCancelable(false).show();
				}
			}
		}
		else
		{
			new AlertDialog.Builder(myContext).setTitle("执行更新操作出错").setMessage("错误类型："+"["+result+"],错误消息["+message+"]")
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
					
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	//通知游戏客户端更新出错
                	if(sm_customCallback != null)
        			{
                		sm_customCallback.onUpdateError(result, message);
        			}
                }
                }).setCancelable(false).show();
			
		}
	}

	/**
	 * Differs from the other two result handlers in three places: the status checks form one
	 * else-if chain, a small mobile download starts without asking, and the error button reruns
	 * the version check.
	 */
	public void onUpgradeInfoResultWithVersion(int result, String message,
			int version) {
						
			if (result == 0) {

				// 最新版本，其他处理
				if (sm_customCallback != null) {
					sm_customCallback.onNotNeedUpate();
				}
			} else if (result == 1) {
				// 有新版本，展示需要下载的状态，启动下载服务。
				/**
				 * 需要更新，根据网络状态进行不同的提示。
				 * 1.Wifi，提示更新
				 * 2.移动下，文件大小不小于阀值，提示是否更新下载；小于阀值不提示
				 * 3.非移动网络，提示更新
				 */

				final String strDownloadUrl = message.substring(message
						.indexOf(":") + 1);
				final int nSize = (int) UpgradeUtility.m_pakSize;

				String strSize = getPrintSize(nSize);
				// 不足1M时没有小数点，按0M处理
				int nDot = strSize.indexOf(".");
				final int nFinalSize = nDot < 0 ? 0 : (int) Long.parseLong(strSize.substring(0,nDot));

				getLogger().debug("onNeedUpate is :" + strDownloadUrl + ","+ nSize);
				// 根据网络状态处理
				if (nNetworkStatus == 1) {
					// Wifi，直接提示更新
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// 通知客户端发现有更新，可以下载
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(
														strDownloadUrl,nFinalSize);
											}
											myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
										}
									}).setCancelable(false).show();
				}

				// Wi-Fi is told above; the else below is for networks that are neither Wi-Fi nor mobile.
				else if (nNetworkStatus == 2) {
					// 移动网络，超过阀值时提示是否更新
					if (nFinalSize >= sm_nMobileDownloadThreshold) {
						// Unlike the other handlers, this text states neither the size nor the
						// threshold.
						new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("当前处于移动网络是否更新?").setPositiveButton("土豪任性下载",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 通知客户端发现有更新，可以下载
												if (sm_customCallback != null) {
													sm_customCallback.onNeedUpate(
																					strDownloadUrl,nFinalSize);
												}
												myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
											}
										}).setCancelable(false).show();
					} else {
						// 小于阀值不提示，直接更新
						if (sm_customCallback != null) {
							// No dialog here, so the business callback and startUpdate run
							// directly inside this method.
							sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
						}
						myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
					}
				}
				else 
				{
					// 非移动网络，提示更新
					new AlertDialog.Builder(myContext).setTitle("更新结果检测：").setMessage("发现新版本，请点击确定更新。").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										// Any status other than 1 or 2, including 0, gets the
										// plain confirm prompt.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// 通知客户端发现有更新，可以下载
											if (sm_customCallback != null) {
												sm_customCallback.onNeedUpate(strDownloadUrl,nFinalSize);
											}
											myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
									}
							}).setCancelable(false).show();
				}
			} else {
				new AlertDialog.Builder(myContext).setTitle("执行更新操作出错").setMessage("错误类型：" + result+ "],错误消息[" + message + "]")
						.setCancelable(false).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int whichButton) {
							// 通知游戏客户端更新出错
							if (sm_customCallback != null) {
								sm_customCallback.onUpdateError(result,message);
							}
							// 重新检测更新
							myUpgradeUtils.InitUpgradeAsync(myContext,AutoUpgradeCallback.this);
					}
				}).setCancelable(false).show();
			}

	}
}

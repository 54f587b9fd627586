package extension.ShengQu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralbelio.gameplus.upgrade.UpgradeCallback;
import com.ralbelio.gameplus.upgrade.UpgradeUtility;
import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.IGHomeApi;

import java.util.HashMap;
import java.util.Map;

import klb.android.GameEngine.GameEngineActivity;
import klb.android.GameEngine.PFInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GHomeExtension {

	private static GHomeExtension _instance = null;

	//Ghome Login Results
	public boolean b_Dologin = false;
	public boolean b_Logined = false;
	public boolean b_LoginCallBack = false;
	public int ghomeLoginCode = -1;
	public String ghomeLoginMsg = "";
	public Map<String, String> ghomeLoginData;

	private boolean bGhomeInited = false;//标识是否完成初始化
	public boolean IsGhomeInited() {
		return bGhomeInited;
	}

	private boolean bUpgadeFinished = false;
	public boolean IsUpgadeFinished() {
		return bUpgadeFinished;
	}

	public native void logined(int code, String msg, String ticket, String userId);
    public native void logouted();

	private static class MyCallback implements UpgradeCallback {
		private int lastShow = 0;
		private ProgressDialog ringProgressDialog;
		Context myContext;
		private static final String TAG = "MYCALLBACK";
		public MyCallback(Context context) {
			myContext = context;
			ringProgressDialog = new ProgressDialog(myContext);
			ringProgressDialog.setCanceledOnTouchOutside(false);
		}
		@Override
		public void onMD5CheckFinish(boolean isCorrect, String debugMessage) {
			ringProgressDialog.dismiss();
		}

		@Override
		public void onUpgradeInfoResult(int resultCode, String packageInfo) {
		}

		@Override
		public void onResetDownload(String message) {
		}

		@Override
		public void onMD5CheckStart() {
			ringProgressDialog.setTitle("MD5文件检查");
			ringProgressDialog.setMessage("正在检查已下载文件MD5");
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ringProgressDialog.show();
		}

		@Override
		public void onDownloadFinish(boolean result, String message) {
			ringProgressDialog.dismiss();
			Toast.makeText(myContext, "下载结果[" + result + "],信息[" + message + "]", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onDownloadCancel() {
		}

		@Override
		public void onDownloadChange(long complete, long total) {
			final int currentShow = (int) complete * 10 / (int) total;
			if (currentShow > lastShow) {
				lastShow = currentShow;
			}
			ringProgressDialog.setMax((int) total);
			ringProgressDialog.setProgress((int) complete);
			ringProgressDialog.show();
		}

		@Override
		public void onDownloadStart() {
			Toast.makeText(myContext, "下载开始", Toast.LENGTH_SHORT).show();
			lastShow = 0;
			ringProgressDialog.setMessage("正在下载");
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ringProgressDialog.show();
		}

		@Override
		public void onError(String message) {
			Toast.makeText(myContext, "错误信息[" + message + "]", Toast.LENGTH_SHORT).show();
		}
	}

	public static void afterOnCreate(Activity activity, Bundle bundle) {
        // 调用 GHome 的 create 函数
        GHome.getInstance().create(activity);
        //隐私协议
		getInstance().InitPrivacyAgreement();

	//sdg升级操作
		UpgradeUtility.setMainActivity(activity);
		try 
		{
			SDGUpdate();
		} 
		catch (Exception e) 
		{
			WorkAfterSDGUpdate();
		}
	}

	public static void beforeOnDestroy() {
        // 调用 GHome 的 destroy 函数
        GHome.getInstance().destroy(PFInterface.getActivity());

    }

	public static void afterOnPause() {
        // 调用 GHome 的 pause 函数
        GHome.getInstance().pause(PFInterface.getActivity());

    }

	public static void afterOnResume(Activity activity) {
        // 调用 GHome 的 resume 函数
        GHome.getInstance().resume(activity);
		//是否在登录中
		if(getInstance().b_Dologin == true && getInstance().b_Logined == false)
		{
			Log.d("login", "reset login can click");
		}
    }

	public static void beforeDispatchKeyEvent(KeyEvent keyEvent) {
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            final Activity activity = PFInterface.getActivity();
            GHome.getInstance().doExtend(activity, 1005, null, new IGHomeApi.Callback() {
                @Override
                public void callback(int code, String msg, Map<String, String> map) {
                    if(code == 0) {
                        activity.finish();
                        System.exit(0);
                    }
                    if(code == -10869613) {
                        PFInterface.getInstance().inputDeviceKey(1, '\u0003');
                    }
                }
            });
        }
    }

	public static boolean beforeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 调用 GHome 的 onActivityResult 函数
        GHome.getInstance().onActivityResult(activity, requestCode, resultCode, data);
		UpgradeUtility.onActivityResult(activity, requestCode, resultCode, data);
		return false;
    }

	public static void afterOnStart() {
		GHome.getInstance().start(PFInterface.getInstance().getActivity());
	}

	public static void afterOnStop() {
		GHome.getInstance().stop(PFInterface.getInstance().getActivity());
	}

	public static void afterOnRestart() {
		GHome.getInstance().restart(PFInterface.getInstance().getActivity());
	}

	public static void afterOnApplicationCreate(Application application) {
    }

	public static void GetProducts(final String nothing) {
		GHome.getInstance().getProductConfig(PFInterface.getInstance().getContext(), new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String msg, Map<String, String> map) {
				if (code == 0) {
					try {
						JSONObject rootObj = new JSONObject(map.get("data"));
						JSONArray array = rootObj.getJSONArray("message");
                        float[] tmpfloats = new float[array.length()];
                        String[] tmpproducts = new  String[array.length()];
                        int productPriceIndex = 0;
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							if (obj.getInt("type") != 0 && obj.getInt("type") != 2) {
								continue;
							}
							String id = obj.getString("product_code");
							String title = obj.getString("item_name");
							String description = obj.getString("item_name");
							String price = obj.getString("money");
                            float fprice = Float.parseFloat(price);

                            String product = String.format(
									"{\"id\":\"%s\",\"title\":\"%s\",\"description\":\"%s\",\"price\":\"%s\"}",
									id, title, description, price
							);
                            // 按价格升序插入
                            int insertindex = 0;
                            while(productPriceIndex > insertindex)
                            {
                                if(tmpfloats[insertindex] >=  fprice)
                                {
                                    break;
                                }
                                insertindex += 1;
                            }
                            for(int j=productPriceIndex;j>insertindex;--j)
                            {
                                tmpfloats[j] = tmpfloats[j-1];
                                tmpproducts[j] = tmpproducts[j-1];
                            }
                            tmpfloats[insertindex] = fprice;
                            tmpproducts[insertindex] = product;
                            productPriceIndex += 1;
						}
                        String productinfo = "[";
						for(int i=0;i<productPriceIndex;++i)
						{
							if(i != 0) productinfo += ",";
							productinfo += tmpproducts[i];
						}
						productinfo += "]";
						PFInterface.getInstance().clientControlEvent(1, 0, productinfo, "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void GhomeInited(){
		bGhomeInited = true;
	}

	public void InitGHome() {
		final GameEngineActivity self = PFInterface.getInstance().getActivity();

		GHome.getInstance().initialize(self, "YOUR_GHOME_APP_ID", new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String msg, Map<String, String> map) {
	            //初始化完成
				GHomeExtension.this.GhomeInited();

				Log.d("LoveLive!",code+msg);
				if(code == 0)
					Log.v("gh","ghome init success");
				if(code == 1 || code == 4) {
					GHome.getInstance().logout(self, new IGHomeApi.Callback() {
						@Override
						public void callback(int code, String msg, Map<String, String> map) {
							if (code == 0) {
								getInstance().b_Logined = false;
								Log.v("gh","ghome init need logout");
								getInstance().logouted();
							}
						}
					});
				}
				if(code == 3)
				{
					Log.v("gh","ghome init account changed");
					getInstance().logouted();
					getInstance().b_Logined = false;
				}
				if(code == 5)
				{
					Log.v("gh","chanel call exit");
					self.finish();
					System.exit(0);
				}
			}
		});

		Log.v("gh","ghome init after");
	}

	public void InitPrivacyAgreement(){
		final GameEngineActivity activity = PFInterface.getActivity();
		GHome.getInstance().doPrivacyAgreement(activity, "YOUR_GHOME_APP_ID", new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String s, Map<String, String> map) {
				if (code == 0) {
					getInstance().InitGHome();
				} else {
					activity.finish();
					System.exit(0);
				}
			}
		});
	}

	public boolean IsGhomeLoginCallBack(){
		return b_LoginCallBack;
	}
	public void doGhomeLoginCallBack() {
		int code = ghomeLoginCode;
		String msg = ghomeLoginMsg;

		Map<String, String> map = ghomeLoginData;
		GHomeExtension.getInstance().b_Dologin = false;
		getInstance().b_LoginCallBack = false;
		if (code == 0) {
			Log.v("gp", "login successed " + msg + " userid " + map.get("userid"));
			GHomeExtension.getInstance().logined(code, msg, map.get("ticket"), map.get("userid"));
			GHomeExtension.getInstance().b_Logined = true;
			GHome.getInstance().loginArea(PFInterface.getInstance().getContext(), "1", "");
			GHome.getInstance().showFloatIcon(PFInterface.getInstance().getContext(), true, 0);
			Map<String, String> params = new HashMap<String, String>();
			GHome.getInstance().doExtend(PFInterface.getInstance().getContext(), 1008, params, new IGHomeApi.Callback() {
				@Override
				public void callback(int i, String s, Map<String, String> map) {

				}
			});
		} else {
			if (code == -100) {
				Log.v("gp", "login canceled " + msg);
			} else if (code == -10869611) {
				Log.v("gp", "should reinit " + msg);
				getInstance().InitGHome();
			}
			Log.v("gp", "login failed");
			getInstance().logined(code, "", "", "");
		}
	}

	public static void Login(){
		Log.v("gp", "ghome login");
		PFInterface.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().b_Dologin = true;
				GHome.getInstance().login(PFInterface.getInstance().getContext(), new IGHomeApi.Callback() {
					public void callback(int code, String msg, Map<String, String> map) {
						if(!getInstance().b_Logined){
							getInstance().ghomeLoginCode = code;
							getInstance().ghomeLoginMsg = msg;
							getInstance().ghomeLoginData = map;
							getInstance().b_LoginCallBack = true;

							getInstance().b_Dologin = false;
						}
					}
				});
			}
		});
	}


	public static void GHomeExData(String data) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("ucAction", "loginGameRole");
		map.put("data", data);
		GHome.getInstance().doExtend(PFInterface.getInstance().getContext(), 1003, map, new IGHomeApi.Callback() {
			@Override
			public void callback(int i, String s, Map<String, String> map) {

			}
		});
	}

	public static void WrittenOff() {
		GHome.getInstance().writtenOff(PFInterface.getInstance().getContext(), new IGHomeApi.Callback() {
			@Override
			public void callback(int i, String s, Map<String, String> map) {
				if(i == 0) {
					getInstance().b_Logined = false;
					getInstance().logouted();
					GHome.getInstance().showFloatIcon(PFInterface.getInstance().getContext(), false, 0);

				}

			}
		});
	}

	public static void Logout() {
		GHome.getInstance().logout(PFInterface.getInstance().getContext(), new IGHomeApi.Callback() {
			@Override
			public void callback(int i, String s, Map<String, String> map) {
				if(i == 0) {
					getInstance().b_Logined = false;
					getInstance().logouted();
					GHome.getInstance().showFloatIcon(PFInterface.getInstance().getContext(), false, 0);

				}
			}
		});
	}

	public static double getUNIXTimeNow() {
		return System.currentTimeMillis() / 1000.0;
	}

	public static GHomeExtension getInstance() {
		if (_instance == null)
			_instance = new GHomeExtension();
		return _instance;
	}

	public static void BuyItem(final String productId, final String pondId)
	{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(PFInterface.getInstance().getContext(),
						Manifest.permission.READ_PHONE_STATE);
				if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(PFInterface.getInstance().getContext(),
							new String[]{Manifest.permission.READ_PHONE_STATE},
							0);
					PFInterface.getInstance().clientControlEvent(5, 0, productId, "0");
					return;
				}
			}
			PFInterface.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GHome.getInstance().pay(PFInterface.getInstance().getContext(),
							"",
							"1",
							pondId,
							productId,
							"1",
							new IGHomeApi.Callback() {
								public void callback(int i, String s, Map<String, String> map) {
									if (i == 0) {
										// 购买成功
										PFInterface.getInstance().clientControlEvent(3, 0, productId, "{ \"response_data\":{\"transactionIdentifier\":\"transactionId\", \"data\":\"data\"},\"transactionIdentifier\":\"transactionId\",\"data\":\"data\",\"status_code\" : 200}");

									} else {
										// 购买失败
										PFInterface.getInstance().clientControlEvent(5, 0, productId, "0");
									}
								}
							}
					);
					Log.v("gp", "call pay in game in ui thread" + productId + " area " + pondId);
				}
			});
	}



	public static void ClearGHomeLoginFlag()
	{
		getInstance().b_Logined = false;
	}

	private static void WorkAfterSDGUpdate() {
		getInstance().bUpgadeFinished = true;
	}

	private static int SDGUpdate() {
		Activity activity = PFInterface.getInstance().getContext();
		UpgradeUtility upgrade = new UpgradeUtility();
		final MyCallback myCallback = new MyCallback(activity);
		boolean isForce = true;
		final int networkStatusCode = upgrade.checkNetworkStatus(activity, isForce);

		if (networkStatusCode > 0) {
			//初始化
			final int type = upgrade.InitUpgrade(PFInterface.getInstance().getContext(),6000);
			if (type != 0) {
				String toastText = null;
				if (type < 3) {
					//升级类型,1强制升级,2选择性升级
					AlertDialog.Builder dialogBuilder;

					if (type == 1) {
						if (networkStatusCode == 2) {
							dialogBuilder = new AlertDialog.Builder(activity)
									.setTitle("您正在使用移动网络")
									.setMessage("确认在移动网络环境下更新？")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											WorkAfterSDGUpdate();
										}
									});
						} else if (networkStatusCode == 1) {
							dialogBuilder = new AlertDialog.Builder(activity)
									.setTitle("软件更新")
									.setMessage("发现新版本，请更新。");
						} else
							return type;
					} else if (type == 2) {
						if (networkStatusCode == 2) {
							dialogBuilder = new AlertDialog.Builder(activity)
									.setTitle("软件更新")
									.setMessage("发现新版本，是否更新？")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											WorkAfterSDGUpdate();
										}
									});
						} else if (networkStatusCode == 1) {
							dialogBuilder = new AlertDialog.Builder(activity)
									.setTitle("软件更新")
									.setMessage("发现新版本，是否更新？")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											WorkAfterSDGUpdate();
										}
									});
						} else
						{
							return type;
						}
					} else
						return type;
					dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (type == 1 && networkStatusCode == 1) {
								Log.v("Cpp", "in ok");
							}
							UpgradeUtility.startUpdate(myCallback);
						}
					}).show();
					return type;
				} else {
					// 错误号,4访问升级接口网络出错 5内部错误（JSON格式转换出错） 6获取渠道打包信息失败 7SD卡不可用
					switch (type) {
						case 4:
							toastText = "内部错误（访问升级接口网络出错）";
							Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
							break;
						case 5:
							toastText = "内部错误（JSON格式转换出错）";
							Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
							break;
						case 6:
							toastText = "获取渠道打包信息失败";
							Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
							break;
						case 3:
						default:
							break;
						case 7:
							toastText = "SD卡不可用";
							Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
			WorkAfterSDGUpdate();
			return type;
		}
		Toast.makeText(activity, "您的网络好像有点问题。", Toast.LENGTH_SHORT).show();
		WorkAfterSDGUpdate();
		return -1;
	}


}

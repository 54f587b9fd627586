/*
 * Holds GHome initialization until the READ_PHONE_STATE permission is settled. Start initializes
 * GHome at once when every listed permission is held; otherwise it asks for them, and the result
 * handler forwards the outcome to GHome and then starts initialization once the request made with
 * basePermission comes back.
 */
package extension.ShengQu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velrizo.sdk.GHome;

public class PermissionCheck {

    /**
     * Request code passed to requestPermissions; InitGHome runs only when this same code is
     * returned, so changing it on one side alone stops initialization.
     */
    public final static int basePermission = 74563695;

    public static String[] appPermissionsList = {
            "android.permission.READ_PHONE_STATE",
    };
    public static void Start(Context context)
    {
        if (lacksPermissions(context)) // 必要权限缺失 请求必要权限
        {
            RequestAppPermissions(context);
        }
        else
        {
            GHomeExtension.getInstance().InitGHome();
        }
    }

    public static void RequestAppPermissions(Context context)
    {
        // Throws ClassCastException if the Context passed in is not an Activity.
        Activity activity = (Activity)context;
        if(lacksPermissions(context))//权限不足 请求
        {
            ActivityCompat.requestPermissions(activity, appPermissionsList, basePermission);
        }
        else
        {
            //权限足够
            Log.i("Permissions", "appPermissionsList: 权限已经获得");
        }
    }

    // 判断是否缺少权限 逐一检查列表中的权限是否都已获得
    private static boolean lacksPermission(Context context, String permission) {

        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    public static boolean lacksPermissions(Context context) {
        for (String permission : appPermissionsList) {
            if (lacksPermission(context, permission)) {
                // Returns at the first missing permission; with an empty list the method returns
                // false, so Start goes straight to InitGHome.
                return true;
            }
        }
        return false;
    }

    /* 用户权限处理
    无论授权结果如何, 均初始化GHome
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // GHome receives every permission result, whatever the request code, before this class
        // reacts to it.
        GHome.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

        switch (requestCode) {
            case basePermission:
                GHomeExtension.getInstance().InitGHome();
                break;
        }
    }


}

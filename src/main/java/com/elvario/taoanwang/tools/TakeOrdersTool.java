/*
 * Turns order taking on and off by saving the flag through SharedPreferenceTool and starting or
 * stopping LocService in the same step. It also handles logout and checks whether LocService is
 * running. autoStartOrStopTakeOrders brings the service back in line with the saved state, running
 * it only when order taking is on and an access token exists.
 */
package com.elvario.taoanwang.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.services.LocService;

public class TakeOrdersTool {

    /**
     * This must equal LocService's fully qualified class name, because the running check compares
     * it as a string.
     */
    private static final String LOC_SERVICE_NAME = "com.elvario.taoanwang.services.LocService";

    public static void startTakeOrders (Context context){
        SharedPreferenceTool.setTakeOrders(context.getApplicationContext(), true);
        context.startService(new Intent(context, LocService.class));
    }

    public static void stopTakeOrders(Context context){

        SharedPreferenceTool.setTakeOrders(context.getApplicationContext(), false);
        context.stopService(new Intent(context,LocService.class));

    }

    public static void logOut(Context context){

        // Clearing the access token also keeps autoStartOrStopTakeOrders from restarting the
        // service, even though the take-order flag keeps its value.
        SharedPreferenceTool.saveAccessToken(context, null);
        SharedPreferenceTool.saveRefreshToken(context, null);
        SharedPreferenceTool.saveVerified(context, false);
        context.stopService(new Intent(context,LocService.class));

        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so Back cannot
        // return to logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void autoStartOrStopTakeOrders(Context context){
        if(SharedPreferenceTool.isTakeOrders(context) && SharedPreferenceTool.getAccessToken(context) != null){
            startTakeOrders(context);
        }else{
            stopTakeOrders(context);
        }
    }



    //判断定位服务是否在运行
    public static boolean isLocServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LOC_SERVICE_NAME.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }


}

/*
 * Builds notifications through one NotificationManager that is cached from the first Context
 * passed in and shared by both overloads. One overload sets up a persistent notification that
 * reopens the caller's class and returns the builder for the caller to post. The other overload
 * builds a dismissable notification, attaches an optional tap target and posts it at once. Both
 * register a high-importance channel on O and later, and use builder priority on older releases.
 */
package com.ixlerex.pluginamap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotifyUtils {

    private static final String defaultChannel_ID="default_channel_id";
    private static final String defaultChannel_Name="default_channel_name";

    /**
     * This is filled on the first call to either overload and reused afterwards, so later calls
     * never query the system service again.
     */
    private static NotificationManager mNotificationManager;

    /**
     * 构建一个常驻通知
     * smallIcon取自应用图标
     */
    public static NotificationCompat.Builder buildNotify(Context context, String title, String body, String channelId, String channelName) {
        if (mNotificationManager==null)
            mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        //创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Re-registering an existing channel id keeps the importance it was first created
            // with, so repeated calls leave that setting unchanged.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            // Channels do not exist before O, so priority on the builder stands in for channel
            // importance.
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // A tap fires an Intent aimed at the runtime class of the given context.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()), PendingIntent.FLAG_IMMUTABLE);


        builder
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getAppIconResId(context))
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false) //是否在执行点击动作后自动删除通知
                .setOngoing(true)   //通知是否还在继续
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .build();
        // The configured builder is returned and nothing is posted here, so the caller chooses
        // when to post it and under which id.
        return builder;
    }

    private static int getAppIconResId(Context context){
        // getIdentifier returns 0 when the package has no drawable named icon, and that case falls
        // back to ic_small_logo.
        int icon=context.getResources().getIdentifier("icon","drawable",context.getPackageName());
        if(icon==0){
            //找不到名为icon的drawable时使用默认图标
            return R.drawable.ic_small_logo ;
        }else{
            return icon;
        }
    }

    /**
     * 自定义一个通知并立即发送
     * smallIcon需調用者提供
     * target非空时点击通知跳转至target
     */
    public static Notification buildNotify(Context context, int smallIcon, String title, String body, int index, Class<?> target) {
        if (mNotificationManager==null)
            mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, defaultChannel_ID);
        //创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(defaultChannel_ID, defaultChannel_Name, importance);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // Auto-cancel together with a non-ongoing state lets the user dismiss this notification,
        // unlike the one built by the other overload.
        Notification notification = builder
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true) //是否在执行点击动作后自动删除通知
                .setOngoing(false)   //通知是否还在继续
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .build();
        // contentIntent is set on the finished Notification rather than the builder, and it must
        // be assigned before notify below so that the tap action is posted with it.
        if(target!=null){
            Intent intent = new Intent(context, target);
            //在新的、清空的任务栈中打开
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //设置点击跳转信息; FLAG_IMMUTABLE is required when targeting Android 12 and above
            notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Posting with an index that is already showing replaces that notification instead of
        // adding another.
        mNotificationManager.notify(index,notification);
        return notification;
    }

}

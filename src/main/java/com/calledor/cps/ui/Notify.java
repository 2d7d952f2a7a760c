/*
 * Posts, updates and cancels status-bar notifications, and routes taps on them back to
 * per-notification callbacks. Each notification's content intent is a broadcast carrying its id.
 * The ActionReceiver registered by register looks that id up in the static map filled by add, mod
 * and progress, then calls the stored FinishListener. Because the map and the receivers are
 * static, one register call serves every Notify instance, and it must come before the first add,
 * mod or progress. add draws ids from a shared counter, while mod, progress and remove take an id
 * from the caller.
 */
package com.calledor.cps.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calledor.cps.MainReceiver;
import com.calledor.cps.asm.PrivateInfoHandler;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.util.FinishListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用该类来设置Notify;
 */
public class Notify {

    /**
     * Regular notifications go into this channel, which getNotificationManager creates with high
     * importance on Android 8.0 and later.
     */
    public static final String CHANNEL_ID = "com.kachabao.servicepractice";
    public static final String CHANNEL_NAME = "com.kachabao service";

    /**
     * Per-id record kept until remove; only handler is read when a tap arrives.
     */
    private static class NotifyInfo {
        public Context context;
        public FinishListener<Object> handler;
    }

    private Context m_context;
    private static ActionReceiver sReceiver;
    private static MainReceiver sMainReceiver;
    private static Map<Integer, NotifyInfo> ms_notifyInfo;
    /**
     * Shared across all instances and never reset: the first add returns 20010001, the next
     * 20010002, and so on.
     */
    private static int ms_id = 20010001;

    /**
     * 注册通知点击广播和通知监听广播
     * @param context 上下文
     */
    public static void register(Context context) {
        // register must run before add, mod, progress or any click arrives, because this map is
        // created here. Calling register again drops all stored callbacks and the receivers of the
        // earlier call.
        unregister(context);
        ms_notifyInfo = new HashMap<>();

        //监听通知广播
        sReceiver = new ActionReceiver();
        IntentFilter ift = new IntentFilter();
        PrivateInfoHandler.addAction(ift, Constant.ACTION_NOTIFY);
        // Registering on the application context ties the receiver to the app rather than to the
        // Activity or Service passed in, and unregister removes it through the same context.
        context.getApplicationContext().registerReceiver(sReceiver, ift);

        //监听通知监听服务广播
        IntentFilter mainFilter = new IntentFilter();
        // A second receiver, for the notification listener service action, is registered through
        // the same helper; its handling lives in MainReceiver.
        PrivateInfoHandler.addAction(mainFilter, "android.service.notification.NotificationListenerService");

        sMainReceiver = new MainReceiver();
        context.getApplicationContext().registerReceiver(sMainReceiver, mainFilter);
    }

    /**
     * 反注册内置广播
     * @param context 上下文
     */
    public static void unregister(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so only receivers from an earlier register are removed and the fields are
        // then cleared; a second unregister does nothing.
        if (sReceiver != null) context.getApplicationContext().unregisterReceiver(sReceiver);
        if (sMainReceiver != null) context.getApplicationContext().unregisterReceiver(sMainReceiver);
        sReceiver = null;
        sMainReceiver = null;
    }

    /**
     * 从外部传入context进行构造
     * @param context 上下文
     */
    public Notify(Context context) {
        m_context = context;
    }

    private NotificationManager getNotificationManager() {
        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26); on older versions the manager is returned
        // as it is and the builder ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            //判断该通道是否已经存在,如果存在不用创建
            if (channel == null) {
                //创建通道,并设置重要性
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                //将该通道于NotificationManager进行绑定
                notificationManager.createNotificationChannel(channel);
            }
        }
        return notificationManager;
    }

    /**
     * Builds the notification with the application icon as its small icon and attaches a broadcast
     * PendingIntent whose request code is the notification id. Distinct ids therefore get distinct
     * PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted
     * again.
     */
    private Notification createNotify(String channelId, int id, String title, String content, int progress, FinishListener<Object> handler) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, channelId);
        int smallIconId = m_context.getApplicationInfo().icon;
        builder.setContentTitle(title).setSmallIcon(smallIconId).setContentText(content);
        // progress is on a 0–100 scale: 40 shows a bar 40% full, while any negative value leaves
        // the bar out.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }

        Intent notifyIntent = new Intent(Constant.ACTION_NOTIFY);
        notifyIntent.putExtra("id", id);
        builder.setContentIntent(PendingIntent.getBroadcast(m_context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /**
     * 增加一个Notify到通知栏
     * @param title 通知标题
     * @param content 通知内容
     * @param progress 进度，小于0时不显示进度条
     * @param handler 点击通知时的回调
     * @return id 通知id
     */
    public int add(String title, String content, int progress, FinishListener<Object> handler) {
        int id = ms_id++;

        //获取通知对象
        Notification n = createNotify(CHANNEL_ID, id, title, content, progress, handler);

        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.handler = handler;
        notifyInfo.context = m_context;

        // The callback is stored before notify, so a tap never arrives for an id that is missing
        // from the map; ms_notifyInfo is null until register has run.
        ms_notifyInfo.put(id, notifyInfo);

        NotificationManager notificationManager = getNotificationManager();
        notificationManager.notify(id, n);

        return id;
    }

    /**
     * Replaces the notification and the callback under an existing id; posting again with the same
     * id makes the system update the shown notification in place.
     */
    public void mod(int id, String title, String content, int progress, FinishListener<Object> handler) {
        //获取通知对象
        Notification n = createNotify(CHANNEL_ID, id, title, content, progress, handler);

        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.handler = handler;
        notifyInfo.context = m_context;

        ms_notifyInfo.put(id, notifyInfo);

        NotificationManager notificationManager = getNotificationManager();
        notificationManager.notify(id, n);
    }

    /**
     * 移除通知
     * @param id 通知id
     */
    public void remove(int id) {
        NotificationManager mNotifyMgr = getNotificationManager();

        mNotifyMgr.cancel(id);
        // Once the entry is dropped, a broadcast still carrying this id finds no record and
        // ActionReceiver ignores it.
        ms_notifyInfo.remove(id);
    }


    /**
     * 在下载通道创建后显示带进度的通知
     * @param id 通知id
     * @param title 通知标题
     * @param content 通知内容
     * @param progress 进度，小于0时不显示进度条
     * @param handler 点击通知时的回调
     */
    public void progress(int id, String title, String content, int progress, FinishListener<Object> handler) {
        // Uses a separate low-importance download channel instead of getNotificationManager, so
        // progress updates post without sound.
        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("com.kachabao.download");
            //判断该通道是否已经存在,如果存在不用创建
            if (channel == null) {
                //创建通道,并设置重要性
                channel = new NotificationChannel("com.kachabao.download", "Download kachabao", NotificationManager.IMPORTANCE_LOW);
                //将该通道于NotificationManager进行绑定
                notificationManager.createNotificationChannel(channel);
            }
        }

        //获取通知对象
        Notification n = createNotify("com.kachabao.download", id, title, content, progress, handler);
        // Only-alert-once means repeated updates under the same id alert at most the first time;
        // this assignment replaces any flags the builder set.
        n.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.handler = handler;
        notifyInfo.context = m_context;

        ms_notifyInfo.put(id, notifyInfo);

        notificationManager.notify(id, n);
    }

    private static class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An id missing from the intent defaults to 0; counter ids start at 20010001, so such
            // a broadcast matches nothing unless 0 was passed to mod or progress.
            int id = intent.getIntExtra("id", 0);
            NotifyInfo notifyInfo = ms_notifyInfo.get(id);
            if (notifyInfo == null) {
                return;
            }

            // The callback gets fixed arguments (0, an empty string and null), so the notification
            // that was tapped is known only by which handler was stored for it.
            notifyInfo.handler.onFinish(0, "", null);
        }
    }
}

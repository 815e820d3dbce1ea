package com.elbedor.android.lib.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.NotValidBeforeOrAfterDiscount;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.ui.activities.IAPActivity;

/**
 * Started by the discount alarm some hours before a discount ends: reminds the user of it, then sets
 * the alarm for the discount that ends next.
 */
public class DiscountReminderService extends Service {

    private static final int NOTIFICATION_ID = 0x30000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (iapHandler != null && intent != null && "NOTIFY_DISCOUNT".equals(intent.getAction()) && intent.hasExtra("EXTRA_PRODUCT")) {
            ElbedorProduct product = ElbedorProduct.values()[intent.getIntExtra("EXTRA_PRODUCT", 0)];
            Discount discount = iapHandler.findDiscount(product, intent.getStringExtra("EXTRA_DISCOUNT_ID"));
            long minTimeLeft = 0;
            if (discount != null && discount.isValid() && !product.isUnlocked()) {
                String regularProductId = iapHandler.getRegularProductIdForProduct(product);
                PendingIntent open = PendingIntent.getActivity(this, 0,
                        IAPActivity.getIntentForProduct(this, product, "discount_notification", null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager.getInstance(this).notify(NOTIFICATION_ID, NotificationManager.build(this, NotificationManager.NotificationChannelSpec.PROMOTIONS)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(getString(product.getNameResId()))
                        .setContentText(discount.getNotificationText(this, iapHandler, regularProductId))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build());
            }
            if (discount instanceof NotValidBeforeOrAfterDiscount) {
                minTimeLeft = ((NotValidBeforeOrAfterDiscount) discount).getNotValidAfter().getTime() - System.currentTimeMillis() + 1;
            }
            iapHandler.scheduleDiscountAlarm(this, minTimeLeft);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

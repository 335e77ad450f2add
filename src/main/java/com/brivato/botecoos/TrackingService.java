/*
 * Foreground service that shares the device location for one delivery with the store server.
 * onStartCommand accepts the server, cookie and delivery only when stored preferences enable that
 * same delivery, then posts a notification with a stop action, schedules a 20-second status poll
 * and registers location updates. Fixes are rate-limited and uploaded on the single worker thread.
 * An inactive delivery, an authentication failure, expired validation or the stop action calls
 * stopSharing, which clears the preference and stops the service, and onDestroy queues a DELETE
 * for the delivery.
 */
package com.brivato.botecoos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    /**
     * Because there is a single thread, the poll, the uploads and the final DELETE run one at a
     * time in submission order.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * These fields are volatile because the worker reads them while onStartCommand may replace
     * them.
     */
    private LocationManager manager; private volatile String server, cookie, delivery;
    /**
     * lastVerified holds elapsedRealtime milliseconds. monitoring keeps the poll scheduled once
     * per instance.
     */
    private long lastSent = 0; private volatile long lastVerified = 0; private volatile boolean stopped = false; private boolean monitoring=false;

    static String request(String server,String path,String method,String cookie,String json) throws Exception {
        // Redirects are not followed, and both timeouts are 8 s. A null cookie is sent as an empty
        // Cookie header.
        HttpURLConnection c=(HttpURLConnection)new URL(server+path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestMethod(method); c.setRequestProperty("X-BW-Request","1"); c.setRequestProperty("Cookie", cookie==null?"":cookie); c.setRequestProperty("Content-Type","application/json");
        // A status of 400 or more throws IOException with the message HTTP plus the status, which
        // callers compare as text. A body over 2,000,000 bytes also throws.
        try { if(json!=null){ c.setDoOutput(true); try(OutputStream out=c.getOutputStream()){ out.write(json.getBytes(StandardCharsets.UTF_8)); } } int status=c.getResponseCode(); if(status>=400) throw new IOException("HTTP "+status); try(InputStream in=c.getInputStream(); ByteArrayOutputStream buffer=new ByteArrayOutputStream()){ byte[] data=new byte[8192]; int read; while((read=in.read(data))!=-1){ buffer.write(data,0,read); if(buffer.size()>2_000_000) throw new IOException("Resposta acima do limite"); } return buffer.toString("UTF-8"); } } finally { c.disconnect(); }
    }

    @Override public int onStartCommand(Intent intent,int flags,int id){
        // A null intent or the notification's STOP action ends sharing.
        if(intent==null || "STOP".equals(intent.getAction())) { stopSharing(); return START_NOT_STICKY; }
        String nextServer=intent.getStringExtra("server"), nextCookie=intent.getStringExtra("cookie"), nextDelivery=intent.getStringExtra("delivery");
        // Starts only when the stored preference is enabled and names the same delivery as the
        // intent. A refused request keeps the fields of a delivery already shared, so the stop
        // clears and deletes that one.
        android.content.SharedPreferences status=getSharedPreferences("delivery_tracking",MODE_PRIVATE); if(nextServer==null||nextCookie==null||nextDelivery==null||!status.getBoolean("enabled",false)||!nextDelivery.equals(status.getString("delivery",null))){ if(delivery==null){ server=nextServer; cookie=nextCookie; delivery=nextDelivery; } stopSharing(); return START_NOT_STICKY; }
        this.server=nextServer; this.cookie=nextCookie; this.delivery=nextDelivery;
        // A start counts as a fresh verification, so the 120 s expiry is measured from here.
        lastVerified=android.os.SystemClock.elapsedRealtime();
        NotificationManager notifications=getSystemService(NotificationManager.class); NotificationChannel channel=new NotificationChannel("delivery-location","Localização da entrega",NotificationManager.IMPORTANCE_LOW); notifications.createNotificationChannel(channel);
        // Request codes 1 and 2 keep the open and stop pending intents distinct.
        PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent stop=PendingIntent.getService(this,2,new Intent(this,TrackingService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(this,"delivery-location").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("BotecoOS · localização desta entrega").setContentText("Continua ao usar Mapas. Toque em Parar para interromper.").setContentIntent(open).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,"Parar",stop).build()).setOngoing(true).build(); startForeground(42,notification);
        // Runs at once, then 20 s after each run finishes. Later starts only swap the fields the
        // loop reads. An inactive delivery stops sharing, as does a 401, a 403, or more than 120 s
        // without a successful check; other errors are tolerated.
        this.manager=getSystemService(LocationManager.class); if(!monitoring){ monitoring=true; worker.scheduleWithFixedDelay(()-> { if(!stopped) try { JSONObject state=new JSONObject(request(server,"/api/delivery/location?deliveryId="+java.net.URLEncoder.encode(delivery,"UTF-8"),"GET",cookie,null)); if(!state.getBoolean("active")) stopSharing(); else lastVerified=android.os.SystemClock.elapsedRealtime(); } catch(Exception error){ if(TrackingPolicy.authenticationFailed(error.getMessage()) || TrackingPolicy.validationExpired(android.os.SystemClock.elapsedRealtime(), lastVerified)) stopSharing(); } },0,20,TimeUnit.SECONDS); }
        // GPS is registered only with fine-location permission. A SecurityException from either
        // provider stops sharing. Updates come at most every 10 s or 5 m.
        try { if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10_000,5,this); if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10_000,5,this); } catch(SecurityException error){ stopSharing(); }
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location location){
        if(stopped) return;
        // Checking on each fix makes stale validation stop sharing without waiting for the next
        // poll.
        if(TrackingPolicy.validationExpired(android.os.SystemClock.elapsedRealtime(), lastVerified)){ stopSharing(); return; }
        // At most one upload per 10 s of wall-clock time, and fixes older than 60 s are dropped.
        // lastSent is set before the upload, so a failed post still waits 10 s.
        if(System.currentTimeMillis()-lastSent<10_000 || System.currentTimeMillis()-location.getTime()>60_000) return; lastSent=System.currentTimeMillis();
        // Snapshots the fields so that a later onStartCommand cannot change the target of this
        // upload.
        String currentServer=server,currentCookie=cookie,currentDelivery=delivery;
        // The preference is read again on the worker, because it may have been disabled or
        // switched after the fix arrived. A 401, 403 or 422 stops sharing.
        worker.execute(()->{ android.content.SharedPreferences status=getSharedPreferences("delivery_tracking",MODE_PRIVATE); if(!TrackingPolicy.canUpload(stopped,status.getBoolean("enabled",false),currentDelivery,status.getString("delivery",null))) return; try { request(currentServer,"/api/delivery/location","POST",currentCookie,new JSONObject().put("deliveryId",currentDelivery).put("latitude",location.getLatitude()).put("longitude",location.getLongitude()).put("accuracy",location.getAccuracy()).toString()); } catch(Exception error){ String message=error.getMessage(); if(TrackingPolicy.authenticationFailed(message)||"HTTP 422".equals(message)) stopSharing(); } });
    }

    @Override public void onStatusChanged(String provider,int status,Bundle extras){} @Override public void onProviderEnabled(String provider){} @Override public void onProviderDisabled(String provider){}

    /**
     * The preference is cleared only when it still names this delivery, or when none was set, so a
     * stale service does not disable a newer delivery.
     */
    private void stopSharing(){ stopped=true; if(delivery==null || delivery.equals(getSharedPreferences("delivery_tracking",MODE_PRIVATE).getString("delivery",null))) getSharedPreferences("delivery_tracking",MODE_PRIVATE).edit().putBoolean("enabled",false).remove("delivery").apply(); stopSelf(); }

    /**
     * stopped is set first so queued uploads and the poll skip their work. The DELETE task keeps
     * its own copy of the cookie, so clearing the field does not affect it, and shutdown still
     * lets it run.
     */
    @Override public void onDestroy(){ stopped=true; if(manager!=null) manager.removeUpdates(this); String currentServer=server,currentCookie=cookie,currentDelivery=delivery; if(currentServer!=null&&currentDelivery!=null) worker.execute(()-> { try { request(currentServer,"/api/delivery/location","DELETE",currentCookie,new JSONObject().put("deliveryId",currentDelivery).toString()); } catch(Exception ignored){} }); worker.shutdown(); cookie=null; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent){ return null; }
}

package org.piwik.sdk.dispatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.Piwik;
import org.piwik.sdk.dispatcher.PacketEntryContract.PacketEntry;

import timber.log.Timber;

/**
 * OfflineDispatcher submits and processes events, can quickly batch events.
 */
public class OfflineDispatcher {
    /**
     * Offline packets are sent only over Wi-Fi, so a cellular connection still counts as offline
     * here.
     */
    private static final String LOGGER_TAG = "PIWIK:Dispatcher";
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final long DEFAULT_DISPATCH_INTERVAL = 2 * 60 * 1000;
    /**
     * Checked against the row count plus the packets written since that count was taken; once
     * over, new packets are dropped and not queued.
     */
    private static final int MAX_STORED_PACKAGES = 5000; //value for max stored packages in db
    private SQLiteDatabase db = null; //db instance for storing packets

    private final Piwik mPiwik;
    private final URL mApiUrl;
    private final String mAuthToken;
    private final BlockingQueue<String> mDispatchQueue = new LinkedBlockingQueue<>();
    private final Object mThreadControl = new Object();
    private final Semaphore mSleepToken = new Semaphore(0);
    private List<Packet> mDryRunOutput = Collections.synchronizedList(new ArrayList<Packet>());
    private volatile int mTimeOut = DEFAULT_CONNECTION_TIMEOUT;
    private volatile boolean mRunning = false;
    private volatile long mDispatchInterval = DEFAULT_DISPATCH_INTERVAL;
    private Integer nrOfStoredPackets = null; // counter for stored packets
    private int newStoredPackages = 0; //temporarily counter for packages which are stored after last stored packets interval request

    public OfflineDispatcher(Piwik piwik, URL url, String authToken) {
        mPiwik = piwik;
        mApiUrl = url;
        mAuthToken = authToken;
    }

    /**
     * Opens the database on first use and keeps it open for the dispatcher's lifetime.
     */
    private SQLiteDatabase getDb() {
        if (db == null) {
            final PacketStoreDbHelper packetStoreDbHelper = new PacketStoreDbHelper(mPiwik.getContext());
            db = packetStoreDbHelper.getWritableDatabase();
        }
        return db;
    }

    /**
     * return the number of count stored packets
     *
     * @return int packages sum
     */
    protected int getNrOfStoredPackets() {
        // COUNT(*) always yields exactly one row, even on an empty table, so moveToFirst and
        // getInt(0) need no empty check.
        Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM " + PacketEntry.TABLE_NAME, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        nrOfStoredPackets = count;
        // The count includes every packet stored so far, so the count of newer ones starts again.
        newStoredPackages = 0;
        return nrOfStoredPackets;
    }

    /**
     * write packets to database
     *
     * @param packet the packet
     */
    protected void writePacketToDb(@NonNull Packet packet) {
        // check if data is available and nr of packages for storing is not reached
        if (packet.getTargetURL() != null) {
            //only store packages when max nr of packages are not reached
            int currentStoredPackages = getNrOfStoredPackets();
            // Packets without a JSON body, which are GET requests, are stored with a null packet.
            if ((currentStoredPackages + newStoredPackages) <= MAX_STORED_PACKAGES) {
                //increase newly stored packates counter
                newStoredPackages++;
                // Create a new object with values for all columns.
                ContentValues values = new ContentValues();
                values.put(PacketEntry.COLUMN_NAME_TIMESTAMP, packet.getTimeStamp());
                values.put(PacketEntry.COLUMN_NAME_TARGETURL, packet.getTargetURL().toString());
                values.put(PacketEntry.COLUMN_NAME_PACKET, packet.getJSONObject() == null ? null : packet.getJSONObject().toString());
                // Insert the new row, returning the primary key value of the new row
                getDb().insert(PacketEntry.TABLE_NAME, null, values);
                Timber.tag(LOGGER_TAG).d("Stored package in db");
            } else {
                Timber.tag(LOGGER_TAG).d("Don't store packets max limit reached");
            }
        }
    }

    /**
     * remove a packet by item id
     *
     * @param itemId the item id
     */
    protected void removePacket(long itemId) {
        // Define 'where' part of query.
        String selection = BaseColumns._ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(itemId)};
        getDb().delete(PacketEntry.TABLE_NAME, selection, selectionArgs);
    }


    /**
     * read the next packet from database
     *
     * @return the packet if present
     */
    protected Packet getNextPacket() {
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                PacketEntryContract.PacketEntry.COLUMN_NAME_TIMESTAMP,
                PacketEntryContract.PacketEntry.COLUMN_NAME_TARGETURL,
                PacketEntryContract.PacketEntry.COLUMN_NAME_PACKET
        };
        // No sort order is given, so which stored row comes back first is up to SQLite.
        Cursor cursor = getDb().query(
                PacketEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                null,                                     // The columns for the WHERE clause
                null,                                     // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        // check if there are stored rows in database
        if (cursor.moveToFirst()) {
            long dbRowId = cursor.getLong(
                    cursor.getColumnIndexOrThrow(PacketEntry._ID)
            );
            final String targetUrl = cursor.getString(cursor.getColumnIndexOrThrow(PacketEntry.COLUMN_NAME_TARGETURL));
            final long timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(PacketEntry.COLUMN_NAME_TIMESTAMP));
            final String packetJSON = cursor.getString(cursor.getColumnIndexOrThrow(PacketEntry.COLUMN_NAME_PACKET));
            // A row whose URL or JSON no longer parses is deleted and this call returns null. That
            // ends the current send pass even if other rows remain.
            try {
                final JSONObject jsonObject = packetJSON == null ? null : new JSONObject(packetJSON);
                final URL targetURL = new URL(targetUrl);
                cursor.close();
                return new Packet(targetURL, jsonObject, timeStamp, dbRowId);
            } catch (MalformedURLException | JSONException e) {
                //cleanup entry
                removePacket(dbRowId);
            }
        }
        cursor.close();
        return null;
    }

    public int getConnectionTimeOut() {
        return mTimeOut;
    }

    public void setConnectionTimeOut(int timeOut) {
        this.mTimeOut = timeOut;
    }

    /**
     * Sets the time to wait after dispatching requests to the piwik server.
     * NOTE: Starts cycling even if there are no events to dispatch.
     *
     * @param dispatchInterval the interval in milliseconds or -1 to disable cycling.
     */
    public void setDispatchInterval(long dispatchInterval) {
        mDispatchInterval = dispatchInterval;
        // Only -1 skips the launch. A running loop is not stopped here; it exits after its next
        // pass because the interval is then negative.
        if (mDispatchInterval != -1) {
            launch();
        }
    }

    /**
     * @see #setDispatchInterval(long)
     */
    public long getDispatchInterval() {
        return mDispatchInterval;
    }

    /**
     * Launches/restarts the dispatch thread.
     *
     * @return true if a new Thread was started.
     */
    private boolean launch() {
        boolean result;
        // Setting mRunning under the same lock the loop uses to stop means at most one dispatch
        // thread runs. It also means a launch during shutdown either sees the old thread or starts
        // a new one.
        synchronized (mThreadControl) {
            if (!mRunning) {
                mRunning = true;
                new Thread(mLoop).start();
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Unleashes the Cat Dispatch Manager on our minions.
     *
     * @return true if a new Cat Dispatch Manager was launched.
     * @see #setDispatchInterval(long)
     * @see #submit(String)
     */
    public boolean forceDispatch() {
        boolean result;
        if (!launch()) {
            // Already running so wake it up to process immediately
            mSleepToken.release();
            result = false;
        } else {
            // New thread so will already start processing
            mSleepToken.release();
            result = true;
        }
        return result;
    }

    /**
     * Submit a URL to be dispatched to a Piwik server with the next batch of events.
     *
     * @param url the url
     */
    public void submit(String url) {
        // The URL is queued even when cycling is disabled; it waits for forceDispatch.
        mDispatchQueue.add(url);
        if (mDispatchInterval != -1) {
            launch();
        }
    }

    private Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mRunning) {
                try {
                    // Waits up to the interval or until forceDispatch releases a permit. A
                    // negative interval returns immediately, giving one pass before the loop
                    // stops.
                    mSleepToken.tryAcquire(mDispatchInterval, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Timber.tag(LOGGER_TAG).d("Process events in interval");
                //send stored packets every dispatch interval
                boolean nothingStored = !sendStoredPacket();

                //send new packets
                int events = 0;
                List<String> eventUrls = new ArrayList<>();
                mDispatchQueue.drainTo(eventUrls);
                Timber.tag(LOGGER_TAG).d("Drained %s events.", eventUrls.size());

                TrackerBulkURLWrapper wrapper = new TrackerBulkURLWrapper(mApiUrl, eventUrls, mAuthToken);

                for (TrackerBulkURLWrapper.Page page : wrapper) {
                    // Pages with several events go as one JSON POST to the bulk API URL. A single
                    // event is sent as a GET of its own URL.
                    if (page.elementsCount() > 1) {
                        JSONObject json = wrapper.getEvents(page);
                        if (json != null) {
                            if (dispatch(new Packet(wrapper.getApiUrl(), json))) {
                                // Counts every event in the page, not the one request.
                                events += page.elementsCount();
                            }
                        }
                    } else {
                        URL targetURL = wrapper.getEventUrl(page);
                        if (targetURL != null && dispatch(new Packet(targetURL))) {
                            events++;
                        }
                    }
                }
                Timber.tag(LOGGER_TAG).d("Dispatched %s events.", events);

                synchronized (mThreadControl) {
                    // The loop keeps cycling while events are still queued or stored rows remain,
                    // which needs Wi-Fi, and the interval is non-negative. Otherwise it stops
                    // until the next submit, forceDispatch or interval change.
                    boolean noMoreStuff = (mDispatchQueue.isEmpty() && nothingStored) || mDispatchInterval < 0;
                    if (noMoreStuff) {
                        Timber.tag(LOGGER_TAG).d("Stop cycling, wait for new events");
                        mRunning = false;
                        break;
                    }
                }
            }
        }
    };

    /**
     * Returns true only when on Wi-Fi and rows remain after this pass. A false return stops the
     * dispatch loop.
     */
    public boolean sendStoredPacket() {
        //try to send stored packets
        if (hasWifiConnection()) {
            //limit pro dispatch attemp
            int sendLimit = 10;
            //read Packet from db and delete it once sent
            for (int i = 0; i <= sendLimit; i++) {
                Packet packet = getNextPacket();
                if (packet == null) {
                    break;
                }
                try {
                    // A row is deleted only after postPacket returns without an IOException. A
                    // non-200/204 answer still deletes it.
                    postPacket(packet);
                    removePacket(packet.getId());
                } catch (IOException io) {
                    Timber.tag(LOGGER_TAG).e(io, "IOException");
                    // The row stays for the next pass, rather than being fetched again at once.
                    break;
                }
            }
            int remaining = getNrOfStoredPackets();
            Timber.tag(LOGGER_TAG).d("Sended stored packets, remaining %s", remaining);
            if (remaining > 0) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    public boolean dispatch(@NonNull Packet packet) {
        boolean result = false;
        // An empty JSON object is rejected, while a null JSON object means a plain GET.
        if (packet.getTargetURL() != null && (packet.getJSONObject() == null || packet.getJSONObject().length() != 0)) {
            if (mPiwik.isDryRun()) {
                mDryRunOutput.add(packet);
                Timber.tag(LOGGER_TAG).d("DryRun, stored HttpRequest, now %s.", mDryRunOutput.size());
                result = true;
            } else {
                // Leaving dry-run mode discards the packets collected while it was on.
                if (!mDryRunOutput.isEmpty()) {
                    mDryRunOutput.clear();
                }
                try {
                    //check Wi-Fi connection
                    if (hasWifiConnection()) {
                        // A server answer other than 200 or 204 returns false and the packet is
                        // not stored.
                        result = postPacket(packet);
                    } else {
                        // The packet is reported as sent so the caller counts it. From then on it
                        // lives in the database and is retried by sendStoredPacket.
                        writePacketToDb(packet);
                        //say the packet was send to prevent the dispatcher to call send a new packet
                        result = true;
                    }
                } catch (Exception e) {
                    // Broad but the subtypes don't matter
                    Timber.tag(LOGGER_TAG).w(e, "Cannot send request");
                    //store in db
                    writePacketToDb(packet);
                    //say the packet was send to prevent the dispatcher to call send a new packet
                    result = true;
                }


            }
        }
        return result;
    }

    public boolean hasWifiConnection() {
        // Requires the ACCESS_NETWORK_STATE permission for getActiveNetworkInfo.
        ConnectivityManager cm = (ConnectivityManager) mPiwik.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean isWiFi = isConnected && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        return isWiFi;
    }


    /**
     * post the packet/request into the interwebs
     *
     * @param packet the packet
     * @return true if the response is a active server accepted post request
     * false in all other states
     * @throws IOException
     */
    private boolean postPacket(@NonNull Packet packet) throws IOException {
        boolean result = false;
        // The timeout applies separately to connecting and to reading the response.
        HttpURLConnection urlConnection = (HttpURLConnection) packet.getTargetURL().openConnection();
        urlConnection.setConnectTimeout(mTimeOut);
        urlConnection.setReadTimeout(mTimeOut);
        if (packet.getJSONObject() != null) {
            // Setting doOutput makes HttpURLConnection send a POST with the JSON as its UTF-8
            // body.
            urlConnection.setDoOutput(true); // Triggers POST.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            try {
                writer.write(packet.getJSONObject().toString());

                writer.flush();
            } finally {
                writer.close();
            }
        } else {
            urlConnection.setDoOutput(false); // Triggers GET.
        }
        // Sends the request if not yet sent. A connection failure surfaces here or at
        // getOutputStream as an IOException.
        int statusCode = urlConnection.getResponseCode();
        Timber.tag(LOGGER_TAG).d("status code %s", statusCode);
        if (statusCode == 204 || statusCode == 200) {
            result = true;
        }
        urlConnection.disconnect();

        return result;
    }


    public static String urlEncodeUTF8(String s) {
        String result = "";
        try {
            // URLEncoder writes spaces as '+', which are swapped for %20. For example, "a b"
            // becomes "a%20b". A null input is caught below and yields "".
            result = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException uee) {
            Timber.tag(LOGGER_TAG).e(uee, "Cannot encode %s", s);
        } catch (NullPointerException npe) {
            // graceful catch of npe, ignore result and data
        }
        return result;
    }

    public static String urlEncodeUTF8(Map<String, String> map) {
        // Builds "?k1=v1&k2=v2" and cuts the trailing '&'. For example, {a: "b c"} gives
        // "?a=b%20c". An empty map gives "", because the lone '?' is cut.
        StringBuilder sb = new StringBuilder(100);
        sb.append('?');
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(urlEncodeUTF8(entry.getKey()));
            sb.append('=');
            sb.append(urlEncodeUTF8(entry.getValue()));
            sb.append('&');
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Returns the live synchronized list, so it is cleared in place when dry run is switched off.
     */
    public List<Packet> getDryRunOutput() {
        return mDryRunOutput;
    }
}

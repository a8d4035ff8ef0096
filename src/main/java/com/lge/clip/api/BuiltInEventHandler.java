/*
 * Reacts to built-in device events. It stores the version info a device reports, answers time-sync
 * requests with a Base64-encoded UTC timestamp and, when ping is enabled in the config, records
 * each ping's arrival time in shared data before replying. registerBuiltInHandlers wires these
 * handlers to the Device and must run before mapDevice, because only the ping branch creates the
 * undeploy timer object. When a device's timer fires, its last ping time is read back from shared
 * data; the device is unmapped through ClipAgentBase if that time is missing, stale or unreadable,
 * and the timer is restarted otherwise. The timer maps are static, so all instances share them.
 */
package com.lge.clip.api;

import com.lge.clip.mq.DeviceMessage;
import com.lge.clip.router.FeatureRouter;
import com.lge.clip.sharedData.api.message.SharedDataGetMessage;
import com.lge.clip.sharedData.api.message.SharedDataPutMessage;
import com.lge.clip.util.indexlogger.IndexLogger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers of builtin event such as ping, TTL, get version related message from the Agent after mapping service.
 *
 */
public class BuiltInEventHandler {
    private static final String EVENT_VERSION_INFO = "builtInVersionInfo";
    private static final String EVENT_CLOUD_PING = "BuiltInPing";
    private static final String EVENT_TIMESYNC_REQ = "req_timesync";
    /**
     * Shared-data map name under which each device's last ping time, in epoch milliseconds, is
     * stored; it is public so tests can check requests against it.
     */
    public static final String MAP_DEVICE_ID_LAST_PING_TIME = "duid_lastPingTime";

    private static final String EVENT_TIMESYNC_RESP = "resp_timesync";

    private static final String CONF_PING_ENABLE = "BuiltInPingEnable";

    /**
     * Static two-way index between Vert.x timer ids and device ids. refreshTimer and cancelTimer
     * update both sides, so the undeploy handler can find the device from the timer id alone.
     */
    private static ConcurrentHashMap<Long, String> sMapTimerToDeviceId = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Long> sMapDeviceIdToTimer = new ConcurrentHashMap<>();

    private Vertx vertx = null;
    private ClipAgentBase clipAgent = null;
    private FeatureRouter featureRouter = null;
    private IndexLogger logger = null;
    private JsonObject config = null;
    private ClipBus clipBus = null;

    protected Device device = null;
    protected Storage storage = null;
    protected ClipAgentUndeployTimer undeployTimer = null;

    private Handler<DeviceMessage> versionInfoHandler = (DeviceMessage req) -> {
        String deviceId = req.getDeviceId();
        JsonObject versionInfoJson = (JsonObject) req.getData();
        // The whole payload is stored per device, with the event name as its key.
        storage.put(deviceId, EVENT_VERSION_INFO , versionInfoJson);
    };

    private Handler<DeviceMessage> timeSyncReqHandler = (DeviceMessage req) -> {
        String deviceId = req.getDeviceId();
        ZonedDateTime dt = ZonedDateTime.now(ZoneId.of("UTC"));

        // Seven bytes: two-digit year, zero-based month, day, hour, minute, second, and weekday.
        // Sunday becomes 0 because its ISO value 7 modulo 7 is 0, while Monday stays 1.
        byte[] bytes = new byte[7];
        bytes[0] = (byte) (dt.getYear() % 100);
        bytes[1] = (byte) (dt.getMonthValue() - 1);
        bytes[2] = (byte) dt.getDayOfMonth();
        bytes[3] = (byte) dt.getHour();
        bytes[4] = (byte) dt.getMinute();
        bytes[5] = (byte) dt.getSecond();
        bytes[6] = (byte) (dt.getDayOfWeek().getValue() % 7);

        device.send(deviceId, EVENT_TIMESYNC_RESP, Base64.getEncoder().encodeToString(bytes));
    };

    private Handler<DeviceMessage> cloudPingHandler = (DeviceMessage req) -> {
        String cloudPing = (String)req.getData();
        String deviceId = req.getDeviceId();

        // Any payload other than "req" is only logged; the ping time is still recorded and
        // answered.
        if (cloudPing.compareTo("req") != 0) {
            logger.error("undeployHandler: ping param is invalid - " + cloudPing);
        }

        SharedDataPutMessage sdReq = new SharedDataPutMessage(MAP_DEVICE_ID_LAST_PING_TIME, deviceId, System.currentTimeMillis());

        // The reply is sent only after the shared-data write succeeds, so a device that gets
        // "resp" already has its ping time visible to the undeploy check; on failure nothing is
        // sent.
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataPut"), sdReq, result -> {
            if (result.succeeded()) {
                device.send(deviceId, EVENT_CLOUD_PING, "resp");
            }
        });
    };

    BuiltInEventHandler(Vertx vertx, ClipAgentBase clipAgent, ClipBus clipBus, FeatureRouter featureRouter, Device device, Storage storage, IndexLogger logger, JsonObject config) {
        this.vertx = vertx;
        this.logger = logger;
        this.config = config;
        this.clipAgent = clipAgent;
        this.featureRouter = featureRouter;
        this.device = device;
        this.storage = storage;
        this.clipBus = clipBus;
    }

    protected void registerBuiltInHandlers() {
        device.on(EVENT_VERSION_INFO, versionInfoHandler);
        device.on(EVENT_TIMESYNC_REQ, timeSyncReqHandler);

        // Ping support defaults to off; without it undeployTimer stays null and mapDevice and
        // unmapDevice do nothing.
        if (config.getBoolean(CONF_PING_ENABLE, false)) {
            undeployTimer = new ClipAgentUndeployTimer(vertx);
            device.on(EVENT_CLOUD_PING, cloudPingHandler);
        }
    }

    /**
     * Starts or refreshes the undeploy timer of a mapped device.
     *
     * @param deviceId target deviceId to be mapped
     */
    public void mapDevice(String deviceId) {
        if (undeployTimer != null) {
            undeployTimer.refreshTimer(deviceId);
        }
    }

    /**
     * Cancels the undeploy timer of a removed device.
     *
     * @param deviceId device id to be unmapped.
     */
    public void unmapDevice(String deviceId) {
        if (undeployTimer != null) {
            undeployTimer.cancelTimer(deviceId);
        }
    }

    private class ClipAgentUndeployTimer {
        private static final String CONF_TTL = "BuiltInPingTTL";
        private static final String CONF_RETRY = "BuiltInPingRetry";
        private static final int DEFAULT_TTL = 100000;
        private static final int DEFAULT_RETRY = 3;

        final Vertx vertx;
        int ttl;
        int retry;

        private ClipAgentUndeployTimer(Vertx vertx) {
            this.vertx = vertx;

            // Both values come from the agent config; with the defaults a device may go 100000 × 3
            // = 300000 ms without a ping before it is unmapped.
            ttl = config.getInteger(CONF_TTL, DEFAULT_TTL);
            retry = config.getInteger(CONF_RETRY, DEFAULT_RETRY);

            logger.info("undeployHandler: TTL = " + ttl + ", retry = " + retry);
        }

        public void refreshTimer(String deviceId) {
            // Cancelling first keeps at most one pending timer per device in the static maps.
            cancelTimer(deviceId);
            // The long cast happens before the multiplication, so large TTL and retry values do
            // not overflow int.
            Long timerId = vertx.setTimer((long) ttl * retry, undeployHandler);

            sMapDeviceIdToTimer.put(deviceId, timerId);
            sMapTimerToDeviceId.put(timerId, deviceId);

            logger.info("undeployHandler: timer refreshed");
        }

        /**
         * Unknown device ids are ignored because remove returns null for them.
         */
        public void cancelTimer(String deviceId) {
            Long timer = sMapDeviceIdToTimer.remove(deviceId);
            if (timer != null) {
                sMapTimerToDeviceId.remove(timer);
                vertx.cancelTimer(timer);
            }
        }

        Handler<Long> undeployHandler = (Long timer) -> {
            logger.info("undeployHandler: TTL time is expired, undepoly service " + timer);
            // Finds the device through the static map, then asks shared data for its last ping
            // time as a Long.
            String deviceId = sMapTimerToDeviceId.get(timer);
            SharedDataGetMessage sdReq = SharedDataGetMessage.ofLongTypeValue(MAP_DEVICE_ID_LAST_PING_TIME, deviceId);
            featureRouter.route(clipBus.getLocalEventBusAddress("eventbusSharedDataGet"), sdReq, result -> {
                if (result.succeeded()) {
                    Long lastAliveTime = (Long) result.result();
                    // Unmaps when no ping was ever recorded or the last one is at least ttl ×
                    // retry old. With the defaults, a ping 250000 ms ago restarts a full 300000 ms
                    // timer, while a ping 300000 ms ago unmaps the device.
                    if (lastAliveTime == null ||
                            System.currentTimeMillis() - lastAliveTime >= (long) ttl * retry) {
                        clipAgent.unmap(deviceId);
                    } else {
                        refreshTimer(deviceId);
                    }
                } else {
                    // A failed shared-data read is treated the same as an expired device.
                    clipAgent.unmap(deviceId);
                }
            });
        };
    }

}

package stub.mapservice;

import com.lge.clip.ClipVerticle;
import com.lge.clip.Constants;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the map service, the server of the wider system that decides which machine hosts a
 * device's cloudlet. It is not a rebuild: every map request is answered with the host from this
 * verticle's config entry, and every unmap request with success.
 */
public class MapServiceVerticle extends ClipVerticle {

    @Override
    public void start() {
        super.start();
        registerClipEventBusHandler(getEventBusAddress(Constants.CONF_EVENTBUS_MAP_SERVICE),
                message -> message.reply(new JsonObject().put("host", config.getString("host"))));
        registerClipEventBusHandler(getEventBusAddress(Constants.CONF_EVENTBUS_UNMAP_SERVICE),
                message -> message.reply(new JsonObject().put("success", true)));
    }
}

/*
 * Handles provisioning requests on the event bus. Each ProvisioningMessage is validated first. A
 * deploy prepares an empty per-device directory under the deploy repository, forwards the message
 * through the feature router to the map service, and replies with a result code and the host from
 * the map service's reply. If the forward fails, the directory is removed again. Undeploy passes
 * validation but gets an empty reply. On start the verticle reads the built-ins and deploy paths
 * from config and creates the deploy directory if it is absent.
 */
package com.lge.clip.provisioning;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.ClipVerticle;
import com.lge.clip.Error;
import com.lge.clip.provisioning.message.ProvisioningMessage;
import com.lge.clip.util.FileUtil;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ProvisioningVerticle extends ClipVerticle {

    public static final String CONF_EVENTBUS_PROVISIONING = "eventbusProvisioning";

    private static final String BUILT_INS_PATH = "builtInsPath";
    private static final String JSON_RESULT = "result";

    public static final String CMD_PROVISIONING_DEPLOY = "deploy";
    private static final String CMD_PROVISIONING_UNDEPLOY = "undeploy";

    public static final String JSON_PROVISIONING_TYPE = "provisioningType";

    private String builtInsRepository = null;
    private String deployRepository = null;

    @Override
    public void start() {
        super.start();

        builtInsRepository = config.getString(BUILT_INS_PATH);
        // A missing built-ins path is only logged; startup continues.
        if (!FileUtil.exists(builtInsRepository)) {
            logger.error("repository:" + builtInsRepository + " does not exist");
        }

        deployRepository = config.getString("deployPath");
        if (!FileUtil.exists(deployRepository)) {
            logger.info("repository:" + deployRepository + " does not exist, create");
            try {
                FileUtil.mkdirs(deployRepository);
            } catch (IOException e) {
                // Startup is not aborted if the directory cannot be created; the handler is still
                // registered below.
                logger.error("cannot create directory:" + deployRepository + ", message:" 
                                + ClipExceptionUtil.getMessageAndStackTrace(e));
            }
        }

        // The handler is registered last, so every request sees deployRepository already resolved.
        registerClipEventBusHandler(getEventBusAddress(CONF_EVENTBUS_PROVISIONING), provisioningHandler);
    }

    /**
     * Holds a deploy outcome for the reply; the one-argument constructor leaves host null, which
     * is used when the private space could not be prepared.
     */
    private class DeployResult {
        private int code;
        private String host;

        DeployResult(int code) {
            this.code = code;
        }

        DeployResult(int code, String host) {
            this.code = code;
            this.host = host;
        }

        public int getCode() {
            return code;
        }

        public String getHost() {
            return host;
        }
    }

    /**
     * Invalid messages get only {"result": code}; deploys get the result code plus "host", which
     * may be null.
     */
    private Handler<Message<ProvisioningMessage>> provisioningHandler = message -> {
        ProvisioningMessage provisioningMessage = message.body();

        // check message
        int rc = validateMessage(provisioningMessage);

        if (Error.CODE_SUCCESS != rc) {
            provisioningResultLog(provisioningMessage, rc);

            message.reply(new JsonObject().put(JSON_RESULT, rc));
            return;
        }

        String command = provisioningMessage.getCmd();

        // Validation lets through only the two known commands and never null, which matters
        // because switching on a null String throws NullPointerException.
        switch (command) {
        case CMD_PROVISIONING_DEPLOY:
            deploy(provisioningMessage, result -> {
                provisioningResultLog(provisioningMessage, result.getCode());

                message.reply(new JsonObject().put(JSON_RESULT, result.getCode()).put("host", result.getHost()));
            });
            break;
        case CMD_PROVISIONING_UNDEPLOY:
            // undeploy is not implemented; reply with an empty body
            message.reply(null);
            break;
        }
    };

    /**
     * The private space is cleared before routing, so a failure there reports its code without
     * contacting the map service.
     */
    private void deploy(ProvisioningMessage provisioningMessage, Handler<DeployResult> resultHandler) {
        // create private deploy space
        int rc = createDeployResource(provisioningMessage.getDeviceId(), provisioningMessage.getTxId());
        if (Error.CODE_SUCCESS != rc) {
            resultHandler.handle(new DeployResult(rc));
            return;
        }

        // send to map verticle
        featureRouter.route(getEventBusAddress("eventbusMapService"), provisioningMessage, res -> {
            // The host is read from any JSON reply body regardless of outcome; on a failed result
            // the body is normally null and host stays null.
            JsonObject resJson = (JsonObject) res.result();
            String host = null;

            if (Objects.nonNull(resJson)) {
                host = resJson.getString("host");
            }

            if (res.succeeded()) {
                resultHandler.handle(new DeployResult(Error.CODE_SUCCESS, host));
            } else {
                // destroy deploy resource
                destroyDeployResource(provisioningMessage.getDeviceId(), provisioningMessage.getTxId());
                resultHandler.handle(new DeployResult(Error.CODE_PROVISIONING_DEPLOY_FAILED, host));
            }
        });
    }

    /**
     * Returns CODE_CANNOT_CLEAN_CLOUDLET_PRIVATE_SPACE both when the path falls outside the deploy
     * repository and when deletion or creation fails.
     */
    private int createDeployResource(String deviceId, String txId) {
        String privateSpace = getPrivateSpace(deployRepository, deviceId);
        if (!isInDeployRepository(privateSpace)) {
            logger.error("invalid cloudlet private space, deviceId: " + deviceId + ", txId:" + txId);
            return Error.CODE_CANNOT_CLEAN_CLOUDLET_PRIVATE_SPACE;
        }

        try {
            // Deleting and then recreating means every deploy starts with an empty directory, even
            // if one was left from an earlier deploy of the same device.
            FileUtil.rmdirs(privateSpace);
            FileUtil.mkdirs(privateSpace);
        } catch (IOException e) {
            logger.error("cannot clean cloudlet private space, message: " + e.getMessage() + ", txId:" + txId);
            return Error.CODE_CANNOT_CLEAN_CLOUDLET_PRIVATE_SPACE;
        }

        return Error.CODE_SUCCESS;
    }

    private void destroyDeployResource(String deviceId, String txId) {
        String privateSpace = getPrivateSpace(deployRepository, deviceId);
        if (!isInDeployRepository(privateSpace)) {
            logger.error("invalid cloudlet private space, deviceId: " + deviceId + ", txId:" + txId);
            return;
        }
        // Removal goes through the inherited rmdirs helper with this verticle's address and the
        // txId, not through FileUtil.rmdirs as in createDeployResource.
        rmdirs(privateSpace, getEventBusAddress(CONF_EVENTBUS_PROVISIONING), txId);
    }

    private boolean isInDeployRepository(String path) {
        try {
            Path base = Paths.get(deployRepository).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparing. For example, with a
            // repository of "/deploy", "/deploy/dev1" passes, "/deploy/../etc" becomes "/etc" and
            // fails, and "/deploy" itself fails, so the repository root is never wiped. startsWith
            // compares whole name elements, so "/deploy2/x" does not match "/deploy".
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path is treated as outside the repository.
            return false;
        }
    }

    /**
     * Returns CODE_SUCCESS when valid, CODE_INVALID_PROVISIONING_COMMAND for a null or unknown
     * command, and CODE_INSUFFICIENT_PROVISIONING_DATA for a missing or empty kind.
     */
    private int validateMessage(ProvisioningMessage provisioningMessage) {
        String txId = provisioningMessage.getTxId();
        String command = provisioningMessage.getCmd();
        // StringUtils.equals is null-safe, so a null command is rejected here instead of throwing.
        if (!StringUtils.equals(command, CMD_PROVISIONING_DEPLOY) && !StringUtils.equals(command, CMD_PROVISIONING_UNDEPLOY)) {
            return Error.CODE_INVALID_PROVISIONING_COMMAND;
        }

        if (StringUtils.isEmpty(provisioningMessage.getKind())) {
            logger.error("insufficient provisioning data, message: no \"kind\", txId:" + txId);
            return Error.CODE_INSUFFICIENT_PROVISIONING_DATA;
        }

        return Error.CODE_SUCCESS;
    }

    private void provisioningResultLog(ProvisioningMessage provisioningMessage, int code) {
        // Success is logged only at debug level, and the message is built only when debug is
        // enabled; failures are always logged as errors with their code.
        if (code == Error.CODE_SUCCESS) {
            if (logger.isDebugEnabled()) {
                logger.debug("provisionig " + provisioningMessage.getCmd() + " succeed, "
                                + "deviceId: " + provisioningMessage.getDeviceId() + ", txId: "
                                + provisioningMessage.getTxId());
            }
        } else {
            logger.error("provisioning " + provisioningMessage.getCmd() + " failed, errCode: " + code + ", deviceId: " 
                            + provisioningMessage.getDeviceId() + ", txId: " + provisioningMessage.getTxId());
        }
    }
}

package com.lge.clip.deployer;

import com.lge.clip.ClipExceptionUtil;
import com.lge.clip.ClipVerticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

/**
 *  A base class for deploying verticles.
 *
 */
public class ClipDeployerVerticle extends ClipVerticle
{
	
	/*
	 * @see io.vertx.core.AbstractVerticle#start()
	 */
	@Override
    public void start()
    {
		super.start();
	}

    /**
     * Deploys config.verticlePath with config as its configuration and config.verticleInstances
     * instances. verticleInstances must be present, since a null Integer cannot be unboxed for
     * setInstances. The caller's config is changed: this verticle's commonConfig overwrites any it
     * had.
     */
    protected void deployClipVerticle(final JsonObject config, final Handler<AsyncResult<String>> doneHandler)
    {

        // Put common config into config
        config.put("commonConfig", super.config.getJsonObject("commonConfig"));

        // Build deployment options
        DeploymentOptions options = new DeploymentOptions()
                .setConfig(config)
                .setInstances(config.getInteger("verticleInstances"));


        // Deploy this verticle
        vertx.deployVerticle(config.getString("verticlePath"), options, asyncResult -> {
            // doneHandler receives the result after logging, on both success and failure.
            if(asyncResult.succeeded())
            {
                // If verticle successfully deployed, log deployment id
                logger.info(config.getString("verticlePath") + " verticle has been deployed, deployment ID is " + asyncResult.result());
            }
            else
            {
                // If verticle fails to create, log the exception
                logger.error(config.getString("verticlePath")
                             + " verticle cannot be deployed, error message: " + ClipExceptionUtil.getMessageAndStackTrace(asyncResult.cause()));
            }

            // Call done handler
            doneHandler.handle(asyncResult);
        });
    }

    /**
     * Same rules as deployClipVerticle, but deployed as a worker. verticleMultiThreaded defaults
     * to false when absent.
     */
    protected void deployClipWorkerVerticle(final JsonObject config, final Handler<AsyncResult<String>> doneHandler)
    {

        // Put common config into config
        config.put("commonConfig", super.config.getJsonObject("commonConfig"));

        // Build deployment options
        DeploymentOptions options = new DeploymentOptions()
                .setConfig(config)
                .setMultiThreaded(config.getBoolean("verticleMultiThreaded", false))
                .setWorker(true)
                .setInstances(config.getInteger("verticleInstances"));

        // Deploy this verticle
        vertx.deployVerticle(config.getString("verticlePath"), options, asyncResult -> {
            if(asyncResult.succeeded())
            {
                // If verticle successfully deployed, log deployment id
                logger.info(config.getString("verticlePath") + " verticle has been deployed, deployment ID is " + asyncResult.result());
            }
            else
            {
                // If verticle fails to create, log the exception
                logger.error(config.getString("verticlePath")
                             + " verticle cannot be deployed, error message: " + ClipExceptionUtil.getMessageAndStackTrace(asyncResult.cause()));
            }

            // Call done handler
            doneHandler.handle(asyncResult);
        });
    }


	/**
	 * Unlike the two-argument overload, this does not add commonConfig, and the instance count
	 * stays at the DeploymentOptions default.
	 */
	protected void deployClipVerticle(final String verticlePath, final JsonObject config, final Handler<AsyncResult<String>> doneHandler)
	{

		// Build deployment options
		DeploymentOptions options = new DeploymentOptions()
				.setConfig(config);

		// Deploy this verticle
		vertx.deployVerticle(verticlePath, options, asyncResult -> {
			if (asyncResult.succeeded()) {
				// If verticle successfully deployed, log deployment id
				logger.info(verticlePath + "verticle has been deployed, deployment ID is " + asyncResult.result());
			} else {
				// If verticle fails to create, log the exception
				logger.error(verticlePath  + "verticle cannot be deployed, error message: " + ClipExceptionUtil.getMessageAndStackTrace(asyncResult.cause()));
			}

			// Call done handler
			doneHandler.handle(asyncResult);
		});
	}

	/**
	 * Uses default DeploymentOptions, so this gives the verticle no configuration.
	 */
	protected void deployClipVerticle(final String verticlePath, final Handler<AsyncResult<String>> doneHandler)
	{
		vertx.deployVerticle(verticlePath, asyncResult -> {
			if (asyncResult.succeeded()) {
				logger.info(verticlePath + " verticle has been deployed, deployment ID is " + asyncResult.result());
			} else {
				logger.error(verticlePath + " verticle cannot be deployed, error message: " + ClipExceptionUtil.getMessageAndStackTrace(asyncResult.cause()));
			}

			// Call done handler
			doneHandler.handle(asyncResult);
		});
	}
	
	/*
	 * @see io.vertx.core.AbstractVerticle#stop()
	 */
	@Override
    public void stop()
    {
		super.stop();
    }
	
}

/*
 * Deploy-time check verticle that only prints a line when Vert.x starts it and another when it
 * stops.
 */
package com.lge.clip.eventbus.testVerticle;

import io.vertx.core.AbstractVerticle;

public class TestVerticle extends AbstractVerticle {
  @Override
  public void start() {
    System.out.println("TestVerticle is deployed");
  }
  
  @Override
  public void stop() {
    System.out.println("TestVerticle is undeployed");
  }
}

package com.lge.clip.http.request;

/**
 * Connection settings for one HttpClient. On the event bus they are carried by
 * HttpRequestConnOptionsCodec, which must list every field. Defaults: localhost:80, no SSL or SNI,
 * pool of 5, no keep-alive, pipelining off with limit 10.
 */
public class HttpRequestConnOptions implements Cloneable {
  private String host = "localhost";
  private int port = 80;
  private String uri = null;
  private boolean useSni = false;
  private boolean useSsl = false;
  private int maxPoolSize = 5;
  private boolean useKeepAlive = false;
  private boolean usePipeLine = false;
  private int pipelineLimit = 10;
  private SslProperties sslProperties = null;
  /**
   * Zero means the connection never closes for being idle.
   */
  private int idleTimeout = 0;


  /**
   * @return the host
   */
  public String getHost() {
    return host;
  }

  /**
   * @param host the host to set
   */
  public void setHost(String host) {
    this.host = host;
  }

  /**
   * @return the port
   */
  public int getPort() {
    return port;
  }

  /**
   * @param port the port to set
   */
  public void setPort(int port) {
    this.port = port;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public boolean isUseKeepAlive() {
    return useKeepAlive;
  }

  public void setUseKeepAlive(boolean useKeepAlive) {
    this.useKeepAlive = useKeepAlive;
  }

  public boolean isUsePipeLine() {
    return usePipeLine;
  }

  public void setUsePipeLine(boolean usePipeLine) {
    this.usePipeLine = usePipeLine;
  }

  public int getPipelineLimit() {
    return pipelineLimit;
  }

  public void setPipelineLimit(int pipelineLimit) {
    this.pipelineLimit = pipelineLimit;
  }

  /**
   * @return the uri
   */
  public String getUri() {
    return uri;
  }

  /**
   * @param uri the uri to set
   */
  public void setUri(String uri) {
    this.uri = uri;
  }

  /**
   * @return the useSni
   */
  public boolean isUseSni() {
    return useSni;
  }

  /**
   * @param useSni the useSni to set
   */
  public void setUseSni(boolean useSni) {
    this.useSni = useSni;
  }

  /**
   * @return the useSsl
   */
  public boolean isUseSsl() {
    return useSsl;
  }

  /**
   * @param usSsl the useSsl to set
   */
  public void setUseSsl(boolean usSsl) {
    this.useSsl = usSsl;
  }

  /**
   * IdleTimeout
   *
   * @return the IdleTimeout value
   */
  public int getIdleTimeout() {
    return idleTimeout;
  }

  /**
   * When a connection remains unused for a given exceeds this length of time the connection is
   * eligible for closing. Default value is {@code 0}.
   */
  public void setIdleTimeout(int idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  public void setSslProperties(final String path, final String password) {
    sslProperties = new SslProperties(path, password);
  }

  /**
   * Package-private so the codec can restore an already built SslProperties.
   */
  void setSslProperties(SslProperties sslProperties) {
    this.sslProperties = sslProperties;
  }

  /**
   * @return the sslProperties
   */
  public SslProperties getSslProperties() {
    return sslProperties;
  }

  @Override
  public String toString() {
    return "HttpRequestConnOptions [host=" + host + ", port=" + port + ", uri=" + uri + ", useSni="
        + useSni + ", useSsl=" + useSsl + ", maxPoolSize=" + maxPoolSize + ", useKeepAlive="
        + useKeepAlive + ", usePipeLine=" + usePipeLine + ", pipelineLimit=" + pipelineLimit
        + ", sslProperties=" + sslProperties + ", idleTimeout=" + idleTimeout + "]";
  }


}

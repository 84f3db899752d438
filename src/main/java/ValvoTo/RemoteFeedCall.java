/*
 * Fetches a remote feed over HTTP and hands the response to a FeedResponse; any error code that
 * FeedResponse reports is rethrown as a SqlException. fetch joins the base URL and query, picks
 * the per-path FeedConfig (falling back to the entry under the empty key) and applies its
 * connection and authentication options. It then applies the request's settings either as proxy or
 * as direct HTTP settings, and sends the path as a form post or a GET. The connection also calls
 * back into this object; most callbacks do nothing, while putNamedEntry stores the status code
 * that the not-modified handling reads.
 */
package ValvoTo;

public class RemoteFeedCall implements DataWriter, FeedHandler {
   private HttpConnection httpClient;
   private int responseCode;
   private String query = "";
   private FeedResponse responseHandler = null;
   private String baseUrl = "";

   public RemoteFeedCall(String base) {
      this.baseUrl = base;
   }

   private void setRequestBody(RowGroup group) throws HttpException, SqlException {
      this.httpClient.setRequestBody(TextCodec.encode(StringUtil.rowGroupToText(group)));
   }

   private void applyHttpSettings(ConnectionSettings settings, HttpConnection conn) throws HttpException {
      // When ssl holds any value other than "false", only SSL is switched on and the credential,
      // port and auth settings below are skipped.
      if (settings.ssl != null && !settings.ssl.equals("false")) {
         conn.setSsl(true);
      } else {
         if (settings.user != null) {
            conn.setUser(settings.user);
         }

         if (settings.password != null) {
            conn.setPassword(settings.password);
         }

         if (settings.domain != null) {
            conn.setDomain(settings.domain);
         }

         if (settings.port != null) {
            // A port that converts to 0 leaves the connection's port unchanged.
            int port = StringUtil.toIntOrZero(settings.port);
            if (port != 0) {
               conn.setPort(port);
            }
         }

         if (settings.authScheme != null) {
            // Scheme names match ignoring case and numeric codes match exactly: basic or 0 gives
            // 0, digest or 1 gives 1, ntlm or 4 gives 4, so "Digest" selects 1. Any other value
            // sets nothing.
            if (!settings.authScheme.toLowerCase().equals("basic") && !settings.authScheme.equals("0")) {
               if (!settings.authScheme.toLowerCase().equals("digest") && !settings.authScheme.equals("1")) {
                  if (settings.authScheme.toLowerCase().equals("ntlm") || settings.authScheme.equals("4")) {
                     conn.setAuthScheme(4);
                  }
               } else {
                  conn.setAuthScheme(1);
               }
            } else {
               conn.setAuthScheme(0);
            }
         }

         if (settings.authMode != null) {
            // Mode auto matches by prefix, so "automatic" also gives 0; always, never and tunnel
            // map to 1, 2 and 3, as do their digits, and other values set nothing.
            if (!settings.authMode.toLowerCase().startsWith("auto") && !settings.authMode.equals("0")) {
               if (!settings.authMode.toLowerCase().equals("always") && !settings.authMode.equals("1")) {
                  if (!settings.authMode.toLowerCase().equals("never") && !settings.authMode.equals("2")) {
                     if (settings.authMode.toLowerCase().equals("tunnel") || settings.authMode.equals("3")) {
                        conn.setAuthMode(3);
                     }
                  } else {
                     conn.setAuthMode(2);
                  }
               } else {
                  conn.setAuthMode(1);
               }
            } else {
               conn.setAuthMode(0);
            }
         }
      }

   }

   private void applyProxySettings(ConnectionSettings settings, HttpConnection conn) throws HttpException {
      // When ssl holds any value other than "false", only proxy use is switched on and the
      // settings below are skipped.
      if (settings.ssl != null && !settings.ssl.equals("false")) {
         this.httpClient.setProxyEnabled(true);
      } else {
         // Credentials and port go to the proxy setters of httpClient while the proxy type goes to
         // conn; fetch passes httpClient as conn, so both reach the same connection.
         if (settings.user != null) {
            this.httpClient.setProxyUser(settings.user);
         }

         if (settings.password != null) {
            this.httpClient.setProxyPassword(settings.password);
         }

         if (settings.domain != null) {
            this.httpClient.setProxyDomain(settings.domain);
         }

         if (settings.port != null) {
            int port = StringUtil.toIntOrZero(settings.port);
            if (port != 0) {
               this.httpClient.setProxyPort(port);
            }
         }

         if (settings.proxyType != null) {
            // tunnel or 1 gives proxy type 1, socks4 or 2 gives 2, socks5 or 3 gives 3; names
            // match ignoring case, and unknown values set nothing.
            if (!settings.proxyType.toLowerCase().equals("tunnel") && !settings.proxyType.equals("1")) {
               if (!settings.proxyType.toLowerCase().equals("socks4") && !settings.proxyType.equals("2")) {
                  if (settings.proxyType.toLowerCase().equals("socks5") || settings.proxyType.equals("3")) {
                     conn.setProxyType(3);
                  }
               } else {
                  conn.setProxyType(2);
               }
            } else {
               conn.setProxyType(1);
            }
         }
      }

   }

   @Override
   public void setQuery(String q) {
      this.query = q;
   }

   @Override
   public void fetch(FeedRequest request, boolean isPreferred) throws SqlException {
      String path = this.baseUrl + this.query;
      FeedConfig config = null;

      try {
         // Configs are looked up by normalized path first; the empty key acts as a default for
         // paths without their own entry.
         config = request.feedConfigs.get(StringUtil.normalize(path));
         if (config == null) {
            config = request.feedConfigs.get("");
         }

         this.httpClient = new HttpConnection(this);
         // A timeout of -1 is the starting value; a config timeout other than -1 replaces it.
         this.httpClient.setTimeout(-1L);
         this.httpClient.option("SSLEnabledProtocols=4032");
         if (config != null) {
            String authToken = "";
            if (config.authToken != null) {
               authToken = AuthKeys.authTokenKey + ": " + config.authToken;
            }

            if (config.authToken != null) {
               authToken = AuthKeys.secondaryHeaderAuthTokenKey + ": " + config.authToken;
            }

            if (config.authToken != null) {
               authToken = AuthKeys.tertiaryHeaderAuthTokenKey + ": " + config.authToken;
            }

            if (config.certificate != null) {
               this.httpClient.setCertificate(config.certificate);
            }

            if (config.proxyServer != null) {
               this.httpClient.setProxyServer(config.proxyServer);
            }

            if (config.timeout != -1) {
               this.httpClient.setTimeout(config.timeout);
            }

            if (config.method != null) {
               this.httpClient.setMethod(config.method);
            }

            // extraInfo is appended to the auth header text, and the header is set even when that
            // text is empty.
            if (config.extraInfo != null) {
               authToken = authToken + config.extraInfo;
            }

            this.httpClient.setAuthHeader(authToken);
            if (config.maxRedirects > -1) {
               this.httpClient.setMaxRedirects(config.maxRedirects);
            }

            // User credentials apply only when a user is configured. An authScheme of -1 selects
            // scheme 3 and leaves password and domain unset; any other scheme is used as given,
            // together with password and domain.
            if (config.user != null) {
               this.httpClient.setUser(config.user);
               this.httpClient.setPrivateKey(config.privateKey);
               if (config.authScheme == -1) {
                  this.httpClient.setAuthScheme(3);
               } else {
                  this.httpClient.setAuthScheme(config.authScheme);
                  this.httpClient.setPassword(config.password);
                  this.httpClient.setDomain(config.domain);
               }

               this.httpClient.setAuthMode(config.authMode);
            }

            // An sslProtocols value other than -1 replaces the protocol option set above.
            if (config.sslProtocols != -1) {
               this.httpClient.option("SSLEnabledProtocols=" + config.sslProtocols);
            }
         }

         this.httpClient.option("useragent=FeedHub - http://www.feedhub.example");
         this.httpClient.setFollowMode(1);
         String proxy = request.settings.proxyType;
         // A null proxy type, or "http" in any case, uses the direct HTTP settings; any other type
         // goes through the proxy settings.
         if (proxy != null && !proxy.equalsIgnoreCase("http")) {
            this.applyProxySettings(request.settings, this.httpClient);
         } else {
            this.applyHttpSettings(request.settings, this.httpClient);
         }

         this.responseHandler = new FeedResponse(request);
         RowGroup body = request.getBody();
         // A method other than get, compared ignoring case, sends the request body encoded from
         // the row group as a form post with the path; a missing config or method sends a GET.
         if (config != null && config.method != null && !"get".equals(config.method.toLowerCase())) {
            this.setRequestBody(body);
            this.httpClient.setMethod(config.method);
            this.httpClient.setContentType("application/x-www-form-urlencoded");
            this.httpClient.setPostBody(path);
         } else {
            this.httpClient.setGetQuery(path);
         }

         this.httpClient.option("encoding=UTF-8/");
         // If the encoding option reads back non-empty, the response is decoded to text; otherwise
         // the raw bytes are passed on.
         if (!this.httpClient.option("encoding").equals("")) {
            this.responseHandler.setText(TextCodec.decode(this.httpClient.getResponseBytes()));
         } else {
            this.responseHandler.setBytes(this.httpClient.getResponseBytes());
         }

         if (this.responseHandler.getErrorCode() != null) {
            throw new SqlException(this.responseHandler.getErrorCode(), this.responseHandler.getErrorMessage());
         }
      } catch (HttpClientException cause) {
         // A "not modified" answer is accepted when the feed is configured for it
         if (config != null && config.retryOnNotModified && !StringUtil.isBlank(this.httpClient.getErrorBody()) && 304 == this.responseCode) {
            return;
         }

         // Other HTTP client failures are rethrown with the feed path in the message; a
         // SqlException raised above passes through unchanged.
         throw new SqlException("rsb:remote_feed_call", "Failed to get the feed '" + path + "' because of the following error. " + cause.getMessage());
      }
   }

   @Override
   public FeedInfo getInfo(FeedRequest request) throws SqlException {
      // Always throws; remote calls offer no feed info.
      throw new SqlException("info_not_available", "Info is not available for remote calls.");
   }

   /**
    * Ignores the reported text, as most of the callbacks below ignore their input.
    */
   @Override
   public void reportText(String value) {
   }

   @Override
   public void setInt(int value) {
   }

   @Override
   public void setLabel(int formatterIndex, String value) {
   }

   @Override
   public void setString(int elementIndex, String value) {
   }

   @Override
   public void putBinary(int ns, long depth, int stripeId, byte[] data) {
   }

   @Override
   public void putPair(String name, String value) {
   }

   @Override
   public void putTriple(int stripeId, String name, String value) {
   }

   @Override
   public void putTypedValue(String typeName, int digestId, String value) {
   }

   @Override
   public void putFlags(String url, boolean[] slotsUsed) {
   }

   @Override
   public void putRecord(String systemId, String publicId, String submissionDate, String blobIdHex, String label, boolean isSubmission) {
   }

   @Override
   public void putBlobRecord(byte[] objId, String schemaId, String createdAt, String modifiedAt, boolean[] isPartial) {
      // Marks the record as partial through the first element of the caller's array.
      isPartial[0] = true;
   }

   // Keeps the status code reported by the connection
   @Override
   public void putNamedEntry(String prefix, int statusCode, String localName) {
      this.responseCode = statusCode;
   }

   @Override
   public void putCount(int count) {
   }

   @Override
   public void putString(int elementIndex, String value) {
   }
}

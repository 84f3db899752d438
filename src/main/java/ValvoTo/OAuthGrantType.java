/*
 * Two OAuth grant states: an authorization grant, or a received access token.
 */
package ValvoTo;

/**
 * OAuth 授权类型。
 */
public enum OAuthGrantType {
	
    AUTHORIZATION_GRANT, 

    ACCESS_TOKEN_RECEIVED
}

/*
 * Stand-in for the Facebook Graph API's response.
 */
package com.facebook;

public class GraphResponse {
}

// Stand-in for the Facebook Android SDK's GraphResponse (sign-in service).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}

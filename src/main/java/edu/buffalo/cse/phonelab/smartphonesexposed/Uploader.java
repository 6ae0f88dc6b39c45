/*
 * Sends a value's toString() as a JSON-typed HTTP body using Resty. The target is either a host
 * and endpoint fixed at construction or one given per call.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import us.monoid.web.Resty;

public class Uploader {
    private String host;
    private String endpoint;

    public Uploader(String host, String endpoint) {
        this.host = host;
        this.endpoint = endpoint;
    }

    public void upload(Object o) throws Exception {
        upload(host, endpoint, o);
    }

    public static void upload(String host, String endpoint, Object o) throws Exception {
        String url = String.format("%s/%s", host, endpoint);
        upload(url, o);
    }

    public static void upload(String url, Object o) throws Exception {
        Resty resty = new Resty();
        resty.withHeader("Content-Type", "application/json");
        // Giving Resty content makes it send a POST. The response text is discarded and failures
        // are thrown to the caller.
        resty.text(url, Resty.content(o.toString()));
    }
}
